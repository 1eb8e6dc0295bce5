/*
 * Read-only accessors over an effect resource id, a name and a duration string set by the
 * constructor.
 */
package com.almefen.editor.models;

public class MyRecord {

    int effectResId = -1;
    String mName = "";
    String mDuration = "";

    public MyRecord(int effectResId, String name, String duration) {
        this.effectResId = effectResId;
        this.mName = name;
        this.mDuration = duration;
    }

    public int getEffectResId() {
        return effectResId;
    }

    public String getName() {
        return mName;
    }

    public String getDuration() {
        return mDuration;
    }
}
