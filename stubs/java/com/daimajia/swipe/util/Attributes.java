// Stand-in for the daimajia swipe library, which no registry here serves: only what the app calls.
package com.daimajia.swipe.util;

public class Attributes {

    /**
     * Single: one row open at a time. Multiple: any number of rows open.
     */
    public enum Mode {
        Single, Multiple
    }
}
