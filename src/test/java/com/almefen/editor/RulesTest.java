/*
 * Robolectric tests, drawn with native graphics, of rules the screens depend on: drawable lookup
 * by name prefix with its dialog for missing selected-state partners, when that check is skipped,
 * per-id interstitial frequency, list view types, time formatting, file locations, and when a
 * shared sound file is deleted. Each test gets its own host, launches the app through it when it
 * needs an activity, and closes it afterwards.
 */
package com.almefen.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import androidx.recyclerview.widget.RecyclerView;

import com.almefen.editor.activity.BasicActivity;
import com.almefen.editor.adapters.CustomEffectAdapter;
import com.almefen.editor.adapters.MyRecordingsAdapter;
import com.almefen.editor.adapters.NativeAdAdapter;
import com.almefen.editor.helpers.FileHelper;
import com.almefen.editor.helpers.SaveEffectHelper;
import com.almefen.editor.helpers.TimeConvertorHelper;
import com.almefen.editor.helpers.resources.ResourceLoader;
import com.almefen.editor.models.HeaderCustomEffectItem;
import com.almefen.editor.models.MyRecord;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The missing-graphics check, and the rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    private final AppHost host = new AppHost();

    @After
    public void endProcess() {
        host.close();
    }

    /**
     * Runs the host 3500 ms after launch so work the launch posts or delays is done before the
     * test looks.
     */
    private Activity home() {
        Activity home = host.launch();
        host.run(3500);
        return home;
    }

    @Test
    public void missingSelectedPartnerIsListedInDialogWhoseOkFinishes() {
        Activity home = home();
        // With no installer set and a connected network the check runs, and btn_back has no
        // btn_back_sel partner, so this lookup raises the dialog.
        ArrayList<String> names = ResourceLoader.getResourcesByPrefixName(home, "btn_");
        assertTrue(names.contains("btn_back"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String missing = shadowOf(dialog).getMessage().toString();
        // Matching the trailing newline stops a longer name that merely starts with btn_back_sel
        // from passing.
        assertTrue(missing.contains("btn_back_sel\n"));
        assertFalse(ResourceLoader.getResourcesByPrefixName(home, "effect_icon_").isEmpty());
        host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void graphicsAreCheckedOnlyWhenOnlineAndNotFromTheStore() {
        Activity home = home();
        ArrayList<String> names = ResourceLoader.getResourcesByPrefixName(home, "effect_icon_");
        // Ten icons and no _sel name: partner names are left out of the result.
        assertEquals(10, names.size());
        assertFalse(names.contains("effect_icon_1_sel"));
        assertFalse(ResourceLoader.checkFromGooglePlay(home));

        // Installed by the Play Store package the check is skipped, so the btn_ lookup that raised
        // a dialog in the first test shows none.
        host.app.getPackageManager().setInstallerPackageName(host.app.getPackageName(), "com.android.vending");
        assertTrue(ResourceLoader.checkFromGooglePlay(home));
        ResourceLoader.getResourcesByPrefixName(home, "btn_");
        assertEquals(null, ShadowDialog.getLatestDialog());

        host.app.getPackageManager().setInstallerPackageName(host.app.getPackageName(), "org.other.store");
        assertFalse(ResourceLoader.checkFromGooglePlay(home));
        // Another installer turns the check back on, but no active network skips it too.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(ResourceLoader.checkFromGooglePlay(home));
        // extractNumber gives the number in a name, and -1 when there is none.
        assertEquals(7, ResourceLoader.extractNumber("effect_icon_7_sel"));
        assertEquals(-1, ResourceLoader.extractNumber("normal_icon"));
    }

    @Test
    public void interstitialShowsOnEveryFrequencyThActionOfItsOwnId() {
        BasicActivity home = (BasicActivity) home();
        // Made before any ad has loaded, this still counts as action 1 of early, so with frequency
        // 3 the shows fall on overall actions 3 and 6, loop passes 2 and 5.
        home.showInterstitialForAction("early", 1);
        home.initInterstitial("early");
        home.initInterstitial("other");
        host.run(100);
        int[] shownAfter = new int[7];
        for (int action = 1; action <= 6; action++) {
            home.showInterstitialForAction("early", 3);
            host.run(100);
            shownAfter[action] = host.toasts("Interstitial ad");
        }
        assertEquals("[0, 0, 1, 1, 1, 2, 2]", Arrays.toString(shownAfter));
        // other keeps its own counter: at frequency 2 its first call shows nothing and its second
        // shows.
        home.showInterstitialForAction("other", 2);
        host.run(100);
        assertEquals(2, host.toasts("Interstitial ad"));
        home.showInterstitialForAction("other", 2);
        host.run(100);
        assertEquals(3, host.toasts("Interstitial ad"));
    }

    @Test
    public void listRowsTakeViewTypesThatNeverCollide() {
        Activity home = home();
        ArrayList<Object> rows = new ArrayList<>(Arrays.asList(new MyRecord(0, "a", "00:01"),
                new NativeAdAdapter.NativeAdItem(), new NativeAdAdapter.EmptyItem(), null));
        MyRecordingsAdapter recordings = new MyRecordingsAdapter(home, rows);
        assertEquals(NativeAdAdapter.ITEM, recordings.getItemViewType(0));
        assertEquals(NativeAdAdapter.AD, recordings.getItemViewType(1));
        assertEquals(NativeAdAdapter.EMPTY, recordings.getItemViewType(2));
        assertEquals(NativeAdAdapter.EMPTY, recordings.getItemViewType(3));

        ArrayList<Object> custom = new ArrayList<>(Arrays.asList(new HeaderCustomEffectItem("PITCH"),
                new NativeAdAdapter.NativeAdItem(), new NativeAdAdapter.EmptyItem(), null));
        CustomEffectAdapter adapter = new CustomEffectAdapter(home, custom, position -> { });
        // The header type has to differ from the three shared types, or a recycled view could be
        // bound to the wrong kind of row.
        int header = adapter.getItemViewType(0);
        for (int type : new int[]{NativeAdAdapter.ITEM, NativeAdAdapter.AD, NativeAdAdapter.EMPTY})
            assertNotEquals(type, header);
        assertEquals(NativeAdAdapter.AD, adapter.getItemViewType(1));

        RecyclerView list = new RecyclerView(home);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(home));
        list.setAdapter(recordings);
        // Layout binds the rows; binding the ad placeholder loads a native ad that replaces it in
        // the caller's own list once the looper runs.
        list.layout(0, 0, 400, 2000);
        host.run(200);
        assertTrue(rows.get(1) instanceof UnifiedNativeAd);
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        // convert maps milliseconds to mm:ss: 999 truncates to 00:00, 75000 is 1 min 15 s, and
        // 3675000 (61 min 15 s) also gives 01:15, so hours are dropped.
        assertEquals("00:00", TimeConvertorHelper.convert(999));
        assertEquals("01:15", TimeConvertorHelper.convert(75000));
        assertEquals("01:15", TimeConvertorHelper.convert(3675000));
    }

    @Test
    public void filesGoWhereTheProviderAndTheListLookForThem() throws Exception {
        Activity home = home();
        // The share file lives in cache/Share, which the provider serves as share/, and exists
        // once its path is asked for.
        File share = new File(FileHelper.filePathForSaveExternal(home));
        assertEquals(new File(new File(host.app.getCacheDir(), "Share"), "CoolEffect.wav"), share);
        assertTrue(share.exists());
        File record = FileHelper.newRecordFile(home);
        assertEquals(new File(host.app.getFilesDir(), "rec"), record.getParentFile());
        // Record files are named by a year-month-day-hour-minute-second stamp.
        assertTrue(record.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.wav"));
        assertEquals(0, FileHelper.getStringDuration(record.getPath()));
    }

    @Test
    public void deletingANameKeepsAFileThatAnotherNameStillUses() throws Exception {
        host.saveRecording("One", 3, 500);
        SaveEffectHelper saved = SaveEffectHelper.getInstance(host.app);
        // Copy reuses One's sound file with effect 5 and rate 22050, so two names now share one
        // file.
        saved.saveRecord("Copy", "One.wav", new ArrayList<>(Arrays.asList(1, 2)), 5, 22050);
        File file = new File(saved.getSoundPathForRecordName(host.app, "One"));
        // The file survives while any name still refers to it; deleting the last name removes it,
        // and lookups on a deleted name give -1.
        saved.deleteRecord(host.app, "One");
        assertTrue(file.exists());
        assertEquals(Arrays.asList("Copy"), saved.loadRecordNames());
        assertEquals(22050, saved.getSampleRateForRecordName("Copy"));
        saved.deleteRecord(host.app, "Copy");
        assertFalse(file.exists());
        assertFalse(saved.checkIfMyRecordingExsists());
        assertEquals(-1, saved.getEffectIdForRecordName("Copy"));
    }
}
