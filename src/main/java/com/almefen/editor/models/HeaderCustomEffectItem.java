/*
 * Adds a checked flag, false until set, to a named custom effect item.
 */
package com.almefen.editor.models;

public class HeaderCustomEffectItem extends CustomEffectItem {

    boolean isChecked;

    public HeaderCustomEffectItem(String name) {
        super(name);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
