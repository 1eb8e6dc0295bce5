/*
 * Loads the three ad kinds of the app's screens and passes each one to a screen that overrides the
 * matching hook. Banner and native loads report back only through onBannerLoaded and
 * onNativeLoaded, and a failed load calls neither. Interstitials are kept per screen by id, while
 * action counts live in a static map shared by all screens. As a result, showInterstitialForAction
 * decides on the process-wide count but can only show an ad this screen has loaded.
 */
package com.almefen.editor.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmerel.voice.nw.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.HashMap;

/**
 * Base of the app's screens: loads the banner, the native ad and the interstitials, and hands
 * them to the screen through the on...Loaded hooks.
 */
public abstract class BasicActivity extends Activity {

    /**
     * Actions counted per interstitial id for the whole process, since a screen often finishes
     * right after the action that counts.
     */
    private static final HashMap<String, Integer> actionCounts = new HashMap<>();
    /**
     * Holds at most one loaded, not yet shown interstitial per id; an id is absent while its ad
     * loads, after a failed load and after its ad is shown.
     */
    private final HashMap<String, InterstitialAd> interstitials = new HashMap<>();

    public void initBanner() {
        AdView banner = new AdView(this);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdUnitId(getString(R.string.ad_mob_banner_id));
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner view is handed over only once it has an ad, and the screen decides
                // where to add it.
                onBannerLoaded(banner);
            }
        });
        banner.loadAd(new AdRequest.Builder().build());
    }

    public void onBannerLoaded(AdView banner) {
    }

    public void initNative() {
        new AdLoader.Builder(this, getString(R.string.ad_mob_native_id))
                .forNativeAd(this::onNativeLoaded)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        onNativeAdClicked();
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    public void onNativeLoaded(NativeAd nativeAd) {
    }

    public void onNativeAdClicked() {
    }

    /**
     * The big form also shows the ad's body text.
     */
    public View populateUnifiedNativeAdView(NativeAd nativeAd, boolean big) {
        // Inflated without a parent, so the layout params are set by hand on the next line.
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.native_ad, null);
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView headline = adView.findViewById(R.id.adHeadline);
        headline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headline);
        TextView body = adView.findViewById(R.id.adBody);
        if (big) {
            body.setText(nativeAd.getBody());
            adView.setBodyView(body);
        } else {
            body.setVisibility(View.GONE);
        }
        adView.setNativeAd(nativeAd);
        return adView;
    }

    public void initInterstitial(String id) {
        InterstitialAd.load(this, id, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // Only a successful load stores the ad; after a failure the id stays empty and
                // show calls skip it until initInterstitial runs again.
                interstitials.put(id, ad);
            }
        });
    }

    /**
     * Counts this action of the id and, on every frequency-th one, shows the loaded interstitial
     * and loads the next.
     */
    public void showInterstitialForAction(String id, int frequency) {
        int count = actionCounts.containsKey(id) ? actionCounts.get(id) + 1 : 1;
        actionCounts.put(id, count);
        InterstitialAd ad = interstitials.get(id);
        // The action is counted even when no ad is ready. With frequency 3, actions 1 and 2 are
        // only counted and the third shows the ad if it is loaded; if not, the next chance is the
        // sixth. A frequency of zero throws ArithmeticException here.
        if (ad == null || count % frequency != 0) return;
        // Taken out of the map before showing, so a further action can't show the same ad twice;
        // the next one loads only when this one is dismissed.
        interstitials.remove(id);
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                initInterstitial(id);
            }
        });
        ad.show(this);
    }
}
