/*
 * Holds one effect entry: the drawable resource name, an effect id and a selection flag that
 * always starts false.
 */
package com.almefen.editor.models;

public class Effect {

    //resource name
    private String resName;
    /**
     * -1 is only the field's default; the constructor always overwrites it.
     */
    private int effectId = -1;
    private boolean selected;


    public Effect(String resName, int effectId) {
        this.effectId = effectId;
        this.resName = resName;
        selected = false;
    }

    public String getResName() {
        return resName;
    }


    public void setResName(String resName) {
        this.resName = resName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getEffectId() {
        return effectId;
    }

    public void setEffectId(int effectId) {
        this.effectId = effectId;
    }
}
