/*
 * Checks the home screen from launch through recording, permissions and ads, using the AppHost
 * harness. The harness moves time forward with run, taps views by id name, keeps intents sent
 * outside the app in its outside list, and counts toasts by their text. App-open and interstitial
 * ads are counted through toasts with those names. The recording test opens the WAV whose path is
 * passed to the effect screen and checks its RIFF header little-endian. Permission tests set
 * grantPermissions before launch so that the app's denial dialogs appear.
 */
package com.almefen.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almefen.editor.activity.HomeActivity;
import com.almefen.editor.activity.RecordedActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.solmerel.voice.nw.EffectActivity;
import com.solmerel.voice.nw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

/** Home: the start with its loading overlay, recording, the recordings button, the privacy link, and the banner, native and app-open ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    private final AppHost host = new AppHost();

    @After
    public void endProcess() {
        host.close();
    }

    @Test
    public void startShowsHomeBehindLoadingOverlayThatClosesOnAppOpenAd() {
        Activity home = host.launch();
        assertTrue(home instanceof HomeActivity);
        // The application's static app-open manager must exist right after launch, and the progres
        // overlay covers home.
        assertNotNull(VCApplication.appOpenManager);
        assertNotNull(host.find("progres"));
        // Within 3.5 s the app-open ad closes the overlay and is shown exactly once.
        host.run(3500);
        assertNull(host.find("progres"));
        assertEquals(1, host.toasts("App open ad"));
        assertEquals("Tap to record", ((TextView) host.find("tapToRecordingT")).getText().toString());
        assertEquals("Privacy policy", ((TextView) host.find("privacyPolicyTextView")).getText().toString());
    }

    @Test
    public void loadingOverlayClosesWhenWaitRunsOutWithoutAd() {
        host.launch();
        host.run(2500);
        // Destroying the ad at 2.5 s leaves only the wait to close the overlay by 3.5 s, and no
        // app-open toast appears.
        VCApplication.appOpenManager.destroyAd();
        host.run(1000);
        assertNull(host.find("progres"));
        assertEquals(0, host.toasts("App open ad"));
    }

    @Test
    public void privacyPolicyTextOpensItsUrl() {
        host.launch();
        host.run(3500);
        host.tap("privacyPolicyTextView");
        // The browser intent is the last one sent outside, and its data must equal the
        // privacyPolicyUrl string.
        Intent browser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(host.app.getString(R.string.privacyPolicyUrl), browser.getDataString());
    }

    @Test
    public void recordingCountsAnimatesAndOpensEffectScreenWithWav() throws Exception {
        host.launch();
        host.run(3500);
        host.tap("recordI");
        // After 2.6 s of recording the tap label reads 00:02, and the button shows the stop
        // drawable.
        host.run(2600);
        assertEquals("00:02", ((TextView) host.find("tapToRecordingT")).getText().toString());
        assertEquals(R.drawable.stop_btn, shadowOf(((ImageView) host.find("recordI")).getDrawable()).getCreatedFromResId());
        assertTrue(host.find("animOneI").getAnimation().hasStarted());
        // Amplitude points collect in a static list on HomeActivity; there must be at least 40
        // after 2.6 s.
        int points = HomeActivity.mPointsAmplitude.size();
        assertTrue(points >= 40);
        host.tap("recordI");
        host.run(300);
        assertTrue(host.top() instanceof EffectActivity);
        File wav = new File(host.top().getIntent().getStringExtra("mRecordFilePath"));
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            byte[] riff = new byte[4];
            file.readFully(riff);
            assertEquals("RIFF", new String(riff));
            // The RIFF size field counts everything after its own 8 bytes, so it must equal the
            // file length minus 8.
            assertEquals(wav.length() - 8, Integer.reverseBytes(file.readInt()));
            file.seek(24);
            assertEquals(44100, Integer.reverseBytes(file.readInt()));
            file.seek(40);
            // The data size is turned into tenths of a second at 88200 bytes/s. About 2.6 s of
            // recording gives 26, and the range 25 to 28 allows for start and stop delay.
            long seconds10 = Integer.reverseBytes(file.readInt()) * 10L / 88200;
            assertTrue("length " + seconds10, seconds10 >= 25 && seconds10 <= 28);
        }
        // The effect screen shows the same 00:02 length.
        assertEquals("00:02", ((TextView) host.find("timeT")).getText().toString());
    }

    @Test
    public void deniedMicrophoneShowsRationaleThatAsksAgain() {
        host.grantPermissions = false;
        host.launch();
        host.run(3500);
        // With rationale turned on, the record tap shows the permission_mic dialog. Allowing the
        // grant before tapping the positive button lets the new request succeed, and recording
        // reaches 00:01 within 1.2 s.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        host.tap("recordI");
        host.run(100);
        ShadowAlertDialog dialog = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(host.app.getString(R.string.permission_mic), dialog.getMessage().toString());
        host.grantPermissions = true;
        host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.run(1200);
        assertEquals("00:01", ((TextView) host.find("tapToRecordingT")).getText().toString());
    }

    @Test
    public void microphoneDeniedForGoodOffersAppSettings() {
        host.grantPermissions = false;
        host.launch();
        host.run(3500);
        host.tap("recordI");
        host.run(100);
        // With no rationale, the dialog offers settings instead, and its positive button sends the
        // app-details settings intent for this package.
        ShadowAlertDialog dialog = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(host.app.getString(R.string.permission_mic_settings), dialog.getMessage().toString());
        host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
    }

    @Test
    public void myRecordingsButtonShowsOnlyWithSavedRecordingsAndOpensList() throws Exception {
        host.launch();
        host.run(3500);
        // Without saved recordings myR is absent; after saving one, it appears once home is left
        // and shown again.
        assertNull(host.find("myR"));
        host.saveRecording("Hello", 3, 1000);
        host.leaveAndReturn(200);
        host.tap("myR");
        host.run(200);
        assertTrue(host.top() instanceof RecordedActivity);
    }

    @Test
    public void bannerFillsTheBannerSlotOfEachScreen() throws Exception {
        // Saving before launch makes myR available at once; the banner slot of home, the list and
        // the effect screen must each hold an AdView as its first child.
        host.saveRecording("Hello", 3, 1000);
        host.launch();
        host.run(3500);
        assertTrue(((ViewGroup) host.find("bannerR")).getChildAt(0) instanceof AdView);
        host.tap("myR");
        host.run(300);
        assertTrue(((ViewGroup) host.find("bannerR")).getChildAt(0) instanceof AdView);
        host.tap("myRecContainerR");
        host.run(300);
        assertTrue(host.top() instanceof EffectActivity);
        assertTrue(((ViewGroup) host.find("bannerR")).getChildAt(0) instanceof AdView);
    }

    @Test
    public void nativeAdFillsHomeSlotAndGivesWayToLogoWhenClicked() {
        host.launch();
        host.run(3500);
        View ad = ((ViewGroup) host.find("nativeAd")).getChildAt(0);
        assertTrue(ad instanceof NativeAdView);
        assertNull(host.find("logo"));
        // Clicking the native ad swaps it for the logo view.
        ad.performClick();
        host.run(100);
        assertNotNull(host.find("logo"));
    }

    @Test
    public void homeNativeAdGivesWayToLogoWhenHomeStops() {
        host.launch();
        host.run(3500);
        assertNull(host.find("logo"));
        // Home stopping also swaps the native ad for the logo.
        host.leaveAndReturn(200);
        assertNotNull(host.find("logo"));
    }

    @Test
    public void appOpenAdShowsWhenAppComesBackToForeground() {
        host.launch();
        host.run(3500);
        assertEquals(1, host.toasts("App open ad"));
        // Coming back after 1.5 s away shows a second app-open ad, and the activity on top is not
        // finishing.
        host.leaveAndReturn(1500);
        host.run(200);
        assertEquals(2, host.toasts("App open ad"));
        assertFalse(host.top().isFinishing());
    }
}
