// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the app calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Loads blank native ads, in the forms asked for, on the main looper.
 */
public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * The request is ignored and every load succeeds with blank ads posted to the main looper,
     * unlike the Mobile Ads SDK, which fetches over the network and can report a load failure.
     */
    public void loadAd(AdRequest request) {
        BlankAd.deliver(() -> {
            AdListener listener = builder.adListener != null ? builder.adListener : new AdListener() {
            };
            if (builder.nativeListener != null)
                builder.nativeListener.onNativeAdLoaded(new NativeAd(listener));
            if (builder.unifiedListener != null)
                builder.unifiedListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd(listener));
            listener.onAdLoaded();
        });
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener unifiedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            unifiedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
