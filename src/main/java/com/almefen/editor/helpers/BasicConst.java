/*
 * Holds shared constants: a frame rate, a recording cap in milliseconds, two effect IDs and four
 * string keys.
 */
package com.almefen.editor.helpers;

public class BasicConst {
    /**
     * 20 frames per second is one frame every 50 ms, the period AmpDrawHelper sleeps toward.
     */
    public static final long FPS = 20;
    public static final int MAX_REC_TIME =  300000; // max time is 5 minute

    public static final int NORMAL_EFFECT_ID = 100;
    public static final int CUSTOM_EFFECT_ID = 200;


    public static final String SH_PR_NAME = "vcefrec";
    public static final String SH_PR_EFF_NAMES = "vcefname";
    public static final String SH_PR_CUSTOM_EFF_HEDERINC = "vceffhedinc";
    public static final String SH_PR_CUSTOM_EFF_PARAMS = "vceffparams";
}
