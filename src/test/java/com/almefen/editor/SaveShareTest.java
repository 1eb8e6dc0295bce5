/*
 * Robolectric tests that drive the effect screen through the host by view id and check saving,
 * overwriting, sharing, setting a ringtone and leaving an unsaved recording. Each flow is judged
 * by what it leaves behind: dialogs and toasts, the screen on top, the stored record, files, and
 * the intents collected in host.outside. Steps that render or save are followed by host.run so
 * posted work has finished before the assertions.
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
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;

import com.almefen.editor.activity.HomeActivity;
import com.almefen.editor.activity.RecordedActivity;
import com.almefen.editor.helpers.FileHelper;
import com.almefen.editor.helpers.SaveEffectHelper;
import com.almefen.editor.helpers.ShareManager;
import com.solmerel.voice.nw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;

/** Save, share, set as ringtone, and back from an unsaved recording. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {
    private final AppHost host = new AppHost();

    @After
    public void endProcess() {
        host.close();
    }

    /**
     * Opens the save dialog, enters the name, confirms, and runs 500 ms for the save to finish.
     */
    private void saveAs(String name) {
        host.tap("saveI");
        ((EditText) host.find("nameET")).setText(name);
        host.tap("okI");
        host.run(500);
    }

    @Test
    public void saveRefusesEmptyNameThenKeepsEffectAndOpensRecordings() {
        Activity effect = host.recordEffect(1000);
        // Effect 4, the id the saved record reports below.
        host.tap("effectI#4");
        host.run(300);
        host.tap("saveI");
        // The name field starts filled with New recording.
        assertEquals("New recording", ((EditText) host.find("nameET")).getText().toString());
        ((EditText) host.find("nameET")).setText("");
        // An empty name only toasts once; the dialog stays, since the name field is still found.
        host.tap("okI");
        assertEquals(1, host.toasts(host.app.getString(R.string.enterName)));
        assertNotNull(host.find("nameET"));
        ((EditText) host.find("nameET")).setText("First take");
        host.tap("okI");
        host.run(500);
        // After this save, with no earlier records, the recordings screen opens and the effect
        // screen finishes.
        assertTrue(host.top() instanceof RecordedActivity);
        assertTrue(effect.isFinishing());
        SaveEffectHelper saved = SaveEffectHelper.getInstance(host.app);
        assertEquals(4, saved.getEffectIdForRecordName("First take"));
        assertEquals(44100, saved.getSampleRateForRecordName("First take"));
        assertFalse(saved.getAmpPointsForRecordName("First take").isEmpty());
        assertTrue(new File(saved.getSoundPathForRecordName(host.app, "First take")).exists());
        // Effect parameters go in the vcefrec preferences under the record name followed by
        // vceffparams.
        assertTrue(host.app.getSharedPreferences("vcefrec", 0).getString("First takevceffparams", "").length() > 0);
    }

    @Test
    public void savingUnderAnExistingNameAsksBeforeOverwriting() throws Exception {
        host.saveRecording("Mine", 2, 1000);
        Activity effect = host.recordEffect(1000);
        // No effect was tapped, so this save carries the effect screen's starting effect, 1.
        saveAs("Mine");
        assertEquals(host.app.getString(R.string.fileExists), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // Cancel keeps the old record with effect 2 and leaves the name dialog open, as the next
        // OK tap shows.
        host.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, SaveEffectHelper.getInstance(host.app).getEffectIdForRecordName("Mine"));
        host.tap("okI");
        // Confirming replaces the record in place: still one name, now effect 1, the effect screen
        // stays on top and Saved! is toasted.
        host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.run(500);
        assertEquals(1, SaveEffectHelper.getInstance(host.app).getEffectIdForRecordName("Mine"));
        assertEquals(1, SaveEffectHelper.getInstance(host.app).loadRecordNames().size());
        assertTrue(host.top() == effect);
        assertEquals(1, host.toasts("Saved!"));
    }

    @Test
    public void shareRendersTheEffectAndSendsItThroughTheFileProvider() throws Exception {
        Activity effect = host.recordEffect(1500);
        host.tap("shareI");
        host.run(1500);
        // The last intent sent outside the app is the share.
        Intent send = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider authority plus share/ maps to the cache Share folder where the rendered
        // file is written.
        assertEquals("content://com.solmerel.voice.nw.provider/share/CoolEffect.wav", stream.toString());
        File rendered = new File(FileHelper.filePathForSaveExternal(effect));
        try (InputStream in = host.app.getContentResolver().openInputStream(stream)) {
            byte[] riff = new byte[4];
            assertEquals(4, in.read(riff));
            // The shared stream starts with RIFF, the tag that opens a WAV file.
            assertEquals("RIFF", new String(riff));
        }
        // The rendered file may differ from the recording by at most 4096 bytes (2048 * 2).
        assertEquals(new File(effect.getIntent().getStringExtra("mRecordFilePath")).length(), rendered.length(), 2048 * 2);
    }

    @Test
    public void shareWithoutStoragePermissionExplainsWhy() {
        host.recordEffect(1000);
        // With the host not granting and the permission denied, share shows the settings
        // explanation and sends nothing.
        host.grantPermissions = false;
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.tap("shareI");
        host.run(200);
        assertEquals(host.app.getString(R.string.permission_storage_settings),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(host.outside.isEmpty());
    }

    @Test
    public void shareToAMissingAppFromAScreenWithoutStatusListenerDoesNotCrash() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A bare Activity, none of the app's screens, hosts the share.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        ShareManager share = ShareManager.getInstance();
        share.initShareManagerForSharingAudioFromExternalStorage(plain, Uri.parse("content://x/a.wav"), "link", "message", "title");
        // No app for the chosen network is installed; the test passes if nothing is sent and
        // nothing is thrown.
        share.shareViaSocialNetworks(share.FACEBOOK);
        assertTrue(host.outside.isEmpty());
    }

    /** The user's answer on the system screen that allows changing system settings. */
    private void writeSettings(int mode) {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void ringtoneAsksForSettingsAccessThenSetsTheRenderedFile() {
        host.recordEffect(1000);
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Without the write-settings permission, confirming the dialog opens the system screen for
        // granting it.
        host.tap("ringToneI");
        host.run(200);
        host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Once allowed, the tap renders the effect and offers three targets; item 1 sets the
        // notification sound only, leaving the alarm default unset.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        host.tap("ringToneI");
        host.run(1500);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(1);
        host.run(200);
        assertEquals(1, host.toasts(host.app.getString(R.string.infoSetNotification)));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(set);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // The notification now points at a media row for the rendered CoolEffect.wav.
        try (android.database.Cursor row = host.app.getContentResolver().query(set, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("CoolEffect.wav", row.getString(row.getColumnIndexOrThrow("_display_name")));
        }
    }

    @Test
    public void backFromUnsavedRecordingAsksAndDeletesItsFile() {
        Activity effect = host.recordEffect(1000);
        File recording = new File(effect.getIntent().getStringExtra("mRecordFilePath"));
        host.tap("backI");
        // Leaving an unsaved recording asks first; cancel keeps the effect screen.
        assertEquals(host.app.getString(R.string.notSaveDialogTitle), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        host.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.top() == effect);
        host.tap("backI");
        // Confirming returns home and deletes the recording's file.
        host.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.run(200);
        assertTrue(host.top() instanceof HomeActivity);
        assertFalse(recording.exists());
    }
}
