// Stand-in for the FMOD engine's Java part, which can't be had here. The engine in stubs/fmod plays
// on a clock with no audio device, so there is no device to open or close.
package org.fmod;

import android.content.Context;

public class FMOD {

    public static void init(Context context) {
    }

    public static void close() {
    }
}
