// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the app calls.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

/**
 * A blank native ad of the older API: no assets, and a click on its view reaches the listener.
 */
public class UnifiedNativeAd {
    private final AdListener listener;

    public UnifiedNativeAd(AdListener listener) {
        this.listener = listener;
    }

    public String getHeadline() {
        // Always null, unlike served ads.
        return null;
    }

    void click() {
        listener.onAdClicked();
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
