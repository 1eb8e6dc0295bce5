/*
 * Covers the saved-recordings list through AppHost. Recordings are written with saveRecording, the
 * list is opened from home, and rows are read by id name with a #n suffix for the row. Icons are
 * compared by the resource id their drawable came from. The myRecords field mixes recordings with
 * one native-ad slot, which holds either an ad or an EmptyItem. Later tests delete a row, reopen a
 * saved custom effect and its rate, and count interstitial toasts across back taps.
 */
package com.almefen.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almefen.editor.activity.HomeActivity;
import com.almefen.editor.activity.RecordedActivity;
import com.almefen.editor.adapters.NativeAdAdapter;
import com.almefen.editor.helpers.SaveEffectHelper;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.solmerel.voice.nw.EffectActivity;
import com.solmerel.voice.nw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The recordings screen: the list with its ad slot, opening and deleting a recording, and its interstitial. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsTest {
    private final AppHost host = new AppHost();

    @After
    public void endProcess() {
        host.close();
    }

    /**
     * Needs at least one saved recording, because home shows myR only then. Waits out the 3.5 s
     * start and returns the list activity.
     */
    private Activity openList() {
        host.launch();
        host.run(3500);
        host.tap("myR");
        host.run(300);
        return host.top();
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * Works only for drawables loaded from a resource, since the shadow records the resource id
     * they were made from.
     */
    private int icon(String id) {
        return shadowOf(((ImageView) host.find(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsIconNameDurationAdRowAndSwipeHint() throws Exception {
        // The second argument picks the icon and the third the length: Two at 2000 ms shows 00:02,
        // id 100 gets normal_icon, 200 gets custom_icon and 3 gets effect_icon_3.
        host.saveRecording("One", 3, 1000);
        host.saveRecording("Two", 100, 2000);
        host.saveRecording("Three", 200, 1000);
        Activity list = openList();
        assertTrue(list instanceof RecordedActivity);
        assertEquals(1, host.toasts(host.app.getString(R.string.swipelefttodelete)));
        // Rows are listed newest first.
        assertEquals("Three", text("recordNameT#0"));
        assertEquals("Two", text("recordNameT#1"));
        assertEquals("One", text("recordNameT#2"));
        assertEquals("00:02", text("recordDurationT#1"));
        assertEquals(R.drawable.custom_icon, icon("effectI#0"));
        assertEquals(R.drawable.normal_icon, icon("effectI#1"));
        assertEquals(R.drawable.effect_icon_3, icon("effectI#2"));
        @SuppressWarnings("unchecked") List<Object> rows = (List<Object>) AppHost.read(list, "myRecords");
        // With three recordings the ad takes row 1, and its headline sits inside a
        // UnifiedNativeAdView.
        assertTrue(rows.get(1) instanceof UnifiedNativeAd);
        assertTrue(host.find("adHeadline").getParent() instanceof UnifiedNativeAdView);

        host.leave();
        // Leaving replaces the ad with an EmptyItem inside the same list object that was read
        // above.
        assertTrue(rows.get(1) instanceof NativeAdAdapter.EmptyItem);
        host.comeBack();
        host.tap("backI");
        host.run(300);
        host.tap("myR");
        host.run(300);
        // The count stays at 1 after reopening, so the swipe hint shows only once for this host.
        assertEquals(1, host.toasts(host.app.getString(R.string.swipelefttodelete)));
    }

    @Test
    public void twoRecordingsGetNoAdRow() throws Exception {
        host.saveRecording("One", 3, 1000);
        host.saveRecording("Two", 4, 1000);
        Activity list = openList();
        @SuppressWarnings("unchecked") List<Object> rows = (List<Object>) AppHost.read(list, "myRecords");
        // Two recordings plus the slot at the end, an EmptyItem when there is no ad, make 3 rows.
        assertEquals(3, rows.size());
        assertTrue(rows.get(2) instanceof NativeAdAdapter.EmptyItem);
    }

    @Test
    public void unreadableRecordingIsListedWithZeroDuration() throws Exception {
        host.saveRecording("One", 3, 1000);
        // Empties the saved sound file; the row stays, with a duration of 00:00.
        new java.io.FileOutputStream(SaveEffectHelper.getInstance(host.app).getSoundPathForRecordName(host.app, "One")).close();
        openList();
        assertEquals("One", text("recordNameT#0"));
        assertEquals("00:00", text("recordDurationT#0"));
    }

    @Test
    public void swipingARowOpenAndTappingDeleteRemovesTheRecordingAndItsFile() throws Exception {
        host.saveRecording("One", 3, 1000);
        host.saveRecording("Two", 4, 1000);
        String file = SaveEffectHelper.getInstance(host.app).getSoundPathForRecordName(host.app, "One");
        openList();
        View row = (View) host.find("myRecContainerR#1").getParent();
        // Drags the row's parent from 90% to 30% of its width, a leftward swipe that moves the
        // content row to a negative translation.
        host.drag(row, row.getWidth() * 0.9f, row.getWidth() * 0.3f);
        assertTrue(host.find("myRecContainerR#1").getTranslationX() < 0);
        host.tap("deleteI#1");
        host.run(500);
        // Row 1 is One, the older recording, so deleting it leaves Two alone, removes its file and
        // drops its name from storage.
        assertEquals("Two", text("recordNameT#0"));
        assertEquals(null, host.find("recordNameT#1"));
        assertFalse(new File(file).exists());
        assertEquals(1, SaveEffectHelper.getInstance(host.app).loadRecordNames().size());
    }

    @Test
    public void openingASavedRecordingBringsBackItsEffectValuesWaveformAndRate() {
        // Builds a custom effect from preset index 11 at multiplier 3, confirms it, and saves it
        // as Mine, which leads to the list.
        host.recordEffect(1500);
        host.run(1500);
        host.tap("effectI#11");
        host.run(1000);
        SeekBar multiply = (SeekBar) host.find("seekBar");
        host.drag(multiply, multiply.getWidth() * 0.5f, multiply.getWidth());
        host.tap("customCheckI");
        host.run(800);
        host.tap("saveI");
        ((EditText) host.find("nameET")).setText("Mine");
        host.tap("okI");
        host.run(800);
        assertTrue(host.top() instanceof RecordedActivity);
        // Setting a different static rate shows, at the check below, that opening the recording
        // sets it back to 44100.
        HomeActivity.mSampleRate = 8000;

        host.tap("myRecContainerR");
        host.run(1500);
        EffectActivity effect = (EffectActivity) host.top();
        assertEquals("Mine", text("titleT"));
        // The saved recording restores custom id 200, property 41 at 3, a drawn waveform and its
        // points.
        assertEquals(200, AppHost.read(effect, "currentEffectID"));
        assertEquals(3f, effect.fmodGetPropertyValue(41), 0.01f);
        assertEquals(44100, HomeActivity.mSampleRate);
        ImageView wave = (ImageView) ((ViewGroup) host.find("amplitudeContainerR")).getChildAt(0);
        assertTrue(((BitmapDrawable) wave.getDrawable()).getBitmap().getWidth() > 0);
        assertFalse(((List<?>) AppHost.read(effect, "mWaveformPoints")).isEmpty());
    }

    @Test
    public void interstitialShowsOnEveryBackFrequencyThBack() throws Exception {
        host.saveRecording("One", 3, 1000);
        host.launch();
        host.run(3500);
        // back_frequency sets the period. With a value of 3, backs 1 to 6 give 0, 0, 1, 1, 1 and 2
        // interstitial toasts by integer division.
        int frequency = host.app.getResources().getInteger(R.integer.back_frequency);
        for (int back = 1; back <= 2 * frequency; back++) {
            host.tap("myR");
            host.run(300);
            host.tap("backI");
            host.run(300);
            assertEquals(back / frequency, host.toasts("Interstitial ad"));
        }
    }
}
