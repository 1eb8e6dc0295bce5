package com.almefen.editor;

import android.app.Application;

import com.almefen.editor.helpers.admob.AppOpenManager;

/**
 * The app's Application: it owns the app-open ad manager that the loading screen and the
 * foreground events use.
 */
public class VCApplication extends Application {

    public static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static and set in onCreate, so it is null until the Application has been created.
        appOpenManager = new AppOpenManager(this);
    }
}
