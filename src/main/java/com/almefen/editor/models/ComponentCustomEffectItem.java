/*
 * Keeps an effect component's value as a percent of its [minValue, maxValue] range and maps it
 * back for output with the same linear formula; for min 0 and max 2, a value of 1 is stored as 50,
 * and getValueForFmod returns 1 again.
 */
package com.almefen.editor.models;

public class ComponentCustomEffectItem extends CustomEffectItem {

    // in percent
    float value;
    float maxValue;
    float minValue;
    int filterPropertyIndex;

    public ComponentCustomEffectItem(String name, float maxValue, float minValue, float value, int filterPropertyIndex) {
        super(name);
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.value = scaleConvert(maxValue, minValue, value, 100, 0); //to percents
        this.filterPropertyIndex = filterPropertyIndex;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = scaleConvert(maxValue, minValue, value, 100, 0);
    }

    public void setValuePercent(float value) {
        this.value = value;
    }

    public float getValueForFmod() {
        return scaleConvert(100, 0, value, maxValue, minValue);
    }

    public int getFilterPropertyIndex() {
        return filterPropertyIndex;
    }

    /**
     * Maps linearly between ranges; minValue must differ from maxValue, or the float division
     * gives NaN or infinity.
     */
    private float scaleConvert(float current_max, float current_min, float value_to_convert, float new_max, float new_min) {
        return ((value_to_convert - current_min) * (new_max - new_min)) / (current_max - current_min) + new_min;
    }
}
