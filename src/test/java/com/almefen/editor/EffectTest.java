/*
 * Drives the effect screen through the AppHost harness: each test records audio with recordEffect,
 * moves the clock forward with run, taps or drags views found by id name, and reads private fields
 * of the activity and its amplitude view by reflection through AppHost.read. Play range, loop and
 * rate are checked on screen and also in the WAV files the share button writes, whose header
 * fields are read little-endian at their standard offsets. Every test gets its own host, which the
 * @After hook closes.
 */
package com.almefen.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almefen.editor.customView.RangeSeekBar;
import com.almefen.editor.helpers.FileHelper;
import com.almefen.editor.models.Effect;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.solmerel.voice.nw.EffectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The effect screen: waveform, effects, play, trim and the custom panel, and the engine's rules for play range, loop and rate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @After
    public void endProcess() {
        host.close();
    }

    /**
     * Reads the activity's private playing flag by reflection and unboxes it, so the field must
     * hold a Boolean.
     */
    private boolean playing(Activity effect) {
        return (Boolean) AppHost.read(effect, "isSoundIsPlaying");
    }

    /**
     * The play head lives in the progress field of the activity's amplitude view, not in the
     * activity; tests compare two readings taken some time apart to see it move.
     */
    private float playHead(Activity effect) {
        return (Float) AppHost.read(AppHost.read(effect, "mAmpSurfaceView"), "progress");
    }

    /**
     * Bytes 40 to 43 of the header hold the data chunk size in little-endian order, so
     * reverseBytes undoes the big-endian readInt, and the mask keeps sizes over 2 GiB positive in
     * the long.
     */
    private static long wavDataBytes(String path) throws Exception {
        try (java.io.RandomAccessFile wav = new java.io.RandomAccessFile(path, "r")) {
            wav.seek(40);
            return Integer.reverseBytes(wav.readInt()) & 0xffffffffL;
        }
    }

    @Test
    public void effectScreenDrawsWaveformListsEffectsAndPlaysFirstPreset() {
        // The first preset starts playing without a tap, which the last assertion checks.
        Activity effect = host.recordEffect(1500);
        ImageView wave = (ImageView) ((ViewGroup) host.find("amplitudeContainerR")).getChildAt(0);
        android.graphics.Bitmap waveform = ((BitmapDrawable) wave.getDrawable()).getBitmap();
        // Counts the columns that are drawn one eighth of the way down; a flat trace gives 0 and a
        // clipped one gives every column, so a count between 1 and three quarters of the width (1
        // to 299 for 400 px) shows that loud and quiet parts differ.
        int filledNearTop = 0;
        for (int x = 0; x < waveform.getWidth(); x++)
            if (android.graphics.Color.alpha(waveform.getPixel(x, waveform.getHeight() / 8)) > 0) filledNearTop++;
        assertTrue("loud and quiet parts differ", filledNearTop > 0 && filledNearTop < waveform.getWidth() * 3 / 4);
        // Thirteen rows: index 0 is id 100, indices 1 to 7 are ids 1 to 7, index 8 is the native
        // ad, and the last two are ids 10 and 200.
        @SuppressWarnings("unchecked") List<Object> effects = (List<Object>) AppHost.read(effect, "mEffects");
        assertEquals(13, effects.size());
        assertEquals(100, ((Effect) effects.get(0)).getEffectId());
        for (int i = 1; i <= 7; i++) assertEquals(i, ((Effect) effects.get(i)).getEffectId());
        assertTrue(effects.get(8) instanceof UnifiedNativeAd);
        assertEquals(10, ((Effect) effects.get(11)).getEffectId());
        assertEquals(200, ((Effect) effects.get(12)).getEffectId());
        // The preset selected at start is index 1 (id 1), not index 0.
        assertTrue(((Effect) effects.get(1)).isSelected());
        GridLayoutManager grid = (GridLayoutManager) ((RecyclerView) host.find("my_recycler_view")).getLayoutManager();
        // The ad row spans 4 grid columns, while the effect cell after it spans 1.
        assertEquals(4, grid.getSpanSizeLookup().getSpanSize(8));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(9));
        assertTrue(playing(effect));
    }

    @Test
    public void chosenEffectPlaysWithMovingPlayHeadUntilItEndsOrIsStopped() {
        Activity effect = host.recordEffect(1000);
        // One more second after a 1 s recording lets the preset that started by itself finish, so
        // nothing is playing before the tap.
        host.run(1000);
        assertFalse(playing(effect));
        host.tap("effectI#3");
        host.run(300);
        assertTrue(playing(effect));
        assertEquals(3, AppHost.read(effect, "currentEffectID"));
        float head = playHead(effect);
        host.run(300);
        assertTrue(playHead(effect) > head);
        // This passes the end of the 1 s clip, so playback stops without a tap.
        host.run(1000);
        assertFalse(playing(effect));

        host.tap("effectI#5");
        host.run(300);
        assertTrue(playing(effect));
        // Leaving the screen stops playback, and coming back after 100 ms does not start it again.
        host.leaveAndReturn(100);
        assertFalse(playing(effect));
    }

    @Test
    public void rangeBarTrimsWhatIsPlayedAndSaved() throws Exception {
        Activity effect = host.recordEffect(2000);
        // The data size of the raw recording, read from the path passed in the intent, is the
        // baseline for the trimmed save.
        long recorded = wavDataBytes(effect.getIntent().getStringExtra("mRecordFilePath"));
        RangeSeekBar<?> bar = (RangeSeekBar<?>) host.find("rangeSekkBarR");
        // The left thumb moves from 0 to a quarter of the width, so the start percent becomes 25.
        host.drag(bar, 0, bar.getWidth() * 0.25f);
        assertEquals(25, AppHost.read(effect, "minRangePercant"));
        assertEquals("00:00", ((TextView) host.find("timeT")).getText().toString());
        host.drag(bar, bar.getWidth(), bar.getWidth() * 0.75f);
        assertEquals(75, AppHost.read(effect, "maxRangePercant"));
        assertEquals("00:01", ((TextView) host.find("timeT")).getText().toString());
        host.tap("shareI");
        host.run(1000);
        long saved = wavDataBytes(FileHelper.filePathForSaveExternal(effect));
        // The 25% to 75% range keeps half the data. A 2 s clip at 88200 bytes/s is 176400 bytes,
        // so about 88200 should be saved, with a tolerance of 2% of the recording (3528 bytes).
        assertEquals(recorded / 2, saved, recorded / 50);
    }

    @Test
    public void playbackEndsAtTheEndPercentUnlessLooping() {
        Activity effect = host.recordEffect(3000);
        // Waits until the preset that started by itself has ended. The right thumb then moves to
        // 30%, so the next effect should stop about 0.9 s into the 3 s clip, well inside the 1.8 s
        // wait.
        host.run(3200);
        RangeSeekBar<?> bar = (RangeSeekBar<?>) host.find("rangeSekkBarR");
        host.drag(bar, bar.getWidth(), bar.getWidth() * 0.3f);
        host.tap("effectI#2");
        host.run(1800);
        assertFalse(playing(effect));

        host.tap("editI");
        host.run(1500);
        // Turning loop on does not start playback by itself.
        host.tap("customLoopC");
        assertFalse(playing(effect));
        host.tap("customPlayI");
        host.run(2500);
        // With loop on, sound is still playing 2.5 s later, well past the 0.9 s end, and the
        // amplitude view's loop flag is set.
        assertTrue(playing(effect));
        assertTrue((Boolean) AppHost.read(AppHost.read(effect, "mAmpSurfaceView"), "isLoop"));
    }

    @Test
    public void customPanelSectionsAndSlidersReachTheEngineAndCheckSelectsCustom() throws Exception {
        // The cast allows direct calls to the activity's engine query methods.
        EffectActivity effect = (EffectActivity) host.recordEffect(3000);
        host.run(3000);
        host.tap("editI");
        host.run(1000);
        assertEquals("Custom", ((TextView) host.find("titleT")).getText().toString());
        assertEquals("PITCH", ((TextView) host.find("nameT")).getText().toString());
        ((RecyclerView) host.find("my_recycler_view")).scrollToPosition(0);
        host.run(100);
        assertEquals("FREQUENCY", ((TextView) host.find("nameT")).getText().toString());
        assertTrue(playing(effect));
        CheckBox frequency = (CheckBox) host.find("checkedBoxC");
        // performClick runs the checkbox listener at once, so the engine effect at index 0 must
        // already be active on the next line.
        frequency.performClick();
        assertTrue(effect.fmodEffectActive(0));
        SeekBar multiply = (SeekBar) host.find("seekBar");
        // Dragging the bar from its middle to its right end sets engine property 41 to 3.
        host.drag(multiply, multiply.getWidth() * 0.5f, multiply.getWidth());
        assertEquals(3f, effect.fmodGetPropertyValue(41), 0.01f);
        host.run(400);
        int whole = (Integer) AppHost.read(effect, "soundDuration");
        // soundDuration is the whole clip in ms, and the amplitude view's duration becomes a third
        // of it, within 20 ms; a 3000 ms clip gives about 1000.
        assertEquals(whole / 3f, (Integer) AppHost.read(AppHost.read(effect, "mAmpSurfaceView"), "duration"), 20);

        host.tap("customPlayI");
        host.run(200);
        // The panel's play button stops the sound that was already playing.
        assertFalse(playing(effect));

        // Confirming the panel selects id 200 at index 12 and clears index 1, then restores the
        // normal title and the save button.
        host.tap("customCheckI");
        host.run(1000);
        assertEquals(200, AppHost.read(effect, "currentEffectID"));
        @SuppressWarnings("unchecked") List<Object> effects = (List<Object>) AppHost.read(effect, "mEffects");
        assertTrue(((Effect) effects.get(12)).isSelected());
        assertFalse(((Effect) effects.get(1)).isSelected());
        assertEquals("New recording", ((TextView) host.find("titleT")).getText().toString());
        assertNotNull(host.find("saveI"));

        // Picking index 11 (id 10) keeps property 41 at 3, so the custom value outlasts this
        // preset choice.
        host.tap("effectI#11");
        host.run(300);
        assertEquals(3f, effect.fmodGetPropertyValue(41), 0.01f);
        host.tap("shareI");
        host.run(1000);
        String rendered = FileHelper.filePathForSaveExternal(effect);
        try (java.io.RandomAccessFile wav = new java.io.RandomAccessFile(rendered, "r")) {
            // Offset 28 holds the byte rate, which must be three times 88200. Data bytes times
            // 1000 divided by that rate gives the played length in ms: a third of the clip, within
            // 30.
            wav.seek(28);
            long byteRate = Integer.reverseBytes(wav.readInt());
            assertEquals(3 * 88200, byteRate, 100);
            assertEquals(whole / 3f, wavDataBytes(rendered) * 1000f / byteRate, 30);
        }
    }

    @Test
    public void backClosesTheCustomPanel() {
        Activity effect = host.recordEffect(1000);
        host.tap("editI");
        host.run(1500);
        host.tap("backI");
        host.run(1000);
        // Back with the panel open closes only the panel. The open flag clears, saving is offered
        // again, and the same activity stays on top.
        assertFalse((Boolean) AppHost.read(effect, "customEfectOpen"));
        assertNotNull(host.find("saveI"));
        assertTrue(host.top() == effect);
    }
}
