package com.solmerel.voice.nw;

public final class BuildConfig {
    public static final boolean DEBUG     = Boolean.parseBoolean("false");
    public static final String  APPLICATION_ID = "com.LiveVoiceChanger.LiveWallpapersGallery";
    public static final String  BUILD_TYPE = "release";
    public static final String  FLAVOR    = "comLiveVoiceChangerLiveWallpapersGallery";
    public static final int     VERSION_CODE = 13;
    public static final String  VERSION_NAME = "1.12";
}
