// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the app calls.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The SDK registers this view; ignored here.
     */
    public void setHeadlineView(View view) {
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        setOnClickListener(v -> nativeAd.click());
    }
}
