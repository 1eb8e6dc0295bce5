package com.almefen.editor.models;

/**
 * A row of the custom effect list, shown under its name.
 */
public class CustomEffectItem {

    /**
     * Fixed at construction, since the item has no setter.
     */
    private final String text;

    public CustomEffectItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
