// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the app calls.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * What the stand-in ads share: every load completes on the main looper with a blank ad, which
 * shows as a plain grey "Ad" box and serves no content.
 */
public final class BlankAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BlankAd() {
    }

    public static void deliver(Runnable loaded) {
        MAIN.post(loaded);
    }

    public static TextView placeholder(android.content.Context context, String label) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * A full-screen ad: a short "Ad" notice stands for it; it reports shown, then dismissed.
     */
    public static void showFullScreen(Activity activity, String label, FullScreenContentCallback callback) {
        Toast.makeText(activity.getApplicationContext(), label, Toast.LENGTH_SHORT).show();
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            // Dismissed on the next main-loop turn, not when a user closes it.
            MAIN.post(callback::onAdDismissedFullScreenContent);
        }
    }
}
