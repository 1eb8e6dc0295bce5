/*
 * Loads font.ttf from the app assets once and hands the same Typeface to every caller.
 */
package com.almefen.editor.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

public class FontsManager {
    @NonNull
    private final Typeface mTypeface;
    @SuppressLint("StaticFieldLeak")
    private static FontsManager sInstance;

    private FontsManager(@NonNull Context context) {
        mTypeface = Typeface.createFromAsset(context.getAssets(), "font.ttf");
    }

    @NonNull
    public static synchronized FontsManager getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new FontsManager(context);
        }

        return sInstance;
    }

    @NonNull
    public Typeface getTypeface() {
        return mTypeface;
    }
}
