/*
 * Keeps one app open ad loaded and shows it whenever the whole app comes to the foreground. The
 * constructor registers the instance for both per-activity callbacks and process lifecycle events.
 * The activity callbacks track which activity is current, and the ad is shown on that activity.
 * When the process starts, showAdIfAvailable shows the ad if one is loaded and less than four
 * hours old; otherwise it calls fetchAd. Once an ad is dismissed or fails to show, it is dropped
 * and a new one is fetched, so there is normally one ready for the next foreground.
 */
package com.almefen.editor.helpers.admob;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.solmerel.voice.nw.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.almefen.editor.VCApplication;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Static, so it is shared by every instance. It becomes true once an ad is on screen and false
     * again on dismissal; while it is true, no second ad is shown.
     */
    private static boolean isShowingAd = false;

    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;

    private final VCApplication myUIApplication;
    private Activity currentActivity;
    /**
     * Epoch milliseconds of the last successful load. Before any load it is 0, but appOpenAd is
     * then null, so isAdAvailable is still false.
     */
    private long loadTime = 0;

    public AppOpenManager(VCApplication myUIApplication) {
        this.myUIApplication = myUIApplication;
        this.myUIApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * The listener is told on dismissal or failure to show. When nothing can be shown it is never
     * called, and only a fetch is started.
     */
    public void showAdIfAvailable(AppOpenInterface mAppOpenInterface) {
        if (!isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            if (mAppOpenInterface != null) {
                                mAppOpenInterface.appOpenDismissed();
                            }
                            // Clearing the ad before fetchAd matters, because fetchAd returns at
                            // once while an ad still counts as available.
                            appOpenAd = null;
                            isShowingAd = false;
                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            if (mAppOpenInterface != null) {
                                mAppOpenInterface.appOpenDismissed();
                            }
                            // An ad that failed to show is dropped as well, and a new one fetched.
                            appOpenAd = null;
                            fetchAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);
        } else {
            fetchAd();
        }
    }

    /**
     * LifecycleObserver method that shows the app open ad when the app moves to foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The listener is empty, so a foreground ad notifies nobody when it closes.
        showAdIfAvailable(() -> {

        });
    }

    /**
     * Destroy the current loaded app open ad.
     */
    public void destroyAd() {
        appOpenAd = null;
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    public boolean isAdAvailable() {
        // Four hours is 14,400,000 ms. An ad loaded five hours ago is treated as missing, and
        // fetchAd will replace it.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    public void fetchAd() {
        if (isAdAvailable()) {
            return;
        }

        // On success the ad and its load time are stored. Failures are ignored, so the next
        // foreground or dismissal simply tries again.
        this.loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            /**
             * Called when an app open ad has loaded.
             *
             * @param ad the loaded app open ad.
             */
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                loadTime = (new Date()).getTime();
            }

            /**
             * Called when an app open ad has failed to load.
             *
             * @param loadAdError the error.
             */
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {}
        };
        AdRequest request = getAdRequest();
        // The load uses the application context, the ad unit id from a string resource, and
        // portrait orientation.
        AppOpenAd.load(
                this.myUIApplication, this.myUIApplication.getString(R.string.ad_mob_app_open_id), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, this.loadCallback);
    }

    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Example: loaded at time t and checked at t + 3,600,000 gives a difference of one hour,
        // which is below 4 × 3,600,000, so the ad is still valid.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }


    /** ActivityLifecycleCallback methods. */
    @Override
    public void onActivityStarted(Activity activity) {
        // The activity that was started or resumed last is the one show() receives.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // When any activity is destroyed, both the loaded ad and the current activity are dropped,
        // not only the ones tied to that activity.
        appOpenAd = null;
        currentActivity = null;
    }

    public interface AppOpenInterface {
        void appOpenDismissed();
    }
}
