package com.almefen.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs the app under Robolectric the way Android does: a fresh process, the launcher activity from
 * the launcher intent, each activity the app starts on top of the stack and each finished one off
 * it, the main looper paced to real time, the microphone fed by a swelling 440 Hz tone, permission prompts
 * answered, and the media retriever told the length of the app's WAV files.
 */
public class AppHost {
    /**
     * The looper is advanced in steps of at least this many milliseconds.
     */
    private static final long STEP_MILLIS = 20;

    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app sent outside itself: browser, settings, share. */
    public final List<Intent> outside = new ArrayList<>();
    public boolean grantPermissions = true;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;

    public AppHost() {
        // Static state is cleared before the providers start, as a new process would have it.
        resetProcess();
        installProviders();
        // Frames come every 16 ms of the clock, as on a screen, so endless animations don't hold
        // the looper.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The provider is asked on every read, so each recorder keeps its own tone going.
        java.util.Map<android.media.AudioRecord, Tone> tones = new java.util.WeakHashMap<>();
        // The map's keys are weak, so a recorder that is gone frees its tone.
        ShadowAudioRecord.setSourceProvider(record -> tones.computeIfAbsent(record, r -> new Tone(r.getSampleRate())));
    }

    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app for millis of real time; the looper's clock keeps up with the real one. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // last starts one step back, so the first idle is one step long.
        long last = System.currentTimeMillis() - STEP_MILLIS;
        // The loop runs at least once, even for zero millis.
        do {
            long now = System.currentTimeMillis();
            // A step that took longer than 20 ms idles the looper for all the time it took, so the
            // looper's clock never falls behind.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(STEP_MILLIS, now - last)));
            last = now;
            follow();
            long rest = now + STEP_MILLIS - System.currentTimeMillis();
            if (rest > 0) sleep(rest);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * As Android does at process start, the manifest's content providers are created; the process-wide
     * lifecycle starts afresh with the application's observer in it, as the application's onCreate left it.
     */
    private void installProviders() {
        try {
            androidx.lifecycle.ProcessLifecycleOwner owner = (androidx.lifecycle.ProcessLifecycleOwner) androidx.lifecycle.ProcessLifecycleOwner.get();
            // These are private fields of the androidx lifecycle classes, and a missing one fails
            // here with IllegalStateException. Zero counters with both sent flags true are the
            // state of a process whose activities haven't started yet.
            for (String counter : new String[]{"mStartedCounter", "mResumedCounter"}) setField(owner, counter, 0);
            for (String sent : new String[]{"mPauseSent", "mStopSent"}) setField(owner, sent, true);
            // A fresh registry drops the observers of the last test. The dispatcher flag is
            // cleared so the lifecycle's startup provider can install itself again below.
            setField(owner, "mRegistry", new androidx.lifecycle.LifecycleRegistry(owner));
            ((java.util.concurrent.atomic.AtomicBoolean) field("androidx.lifecycle.LifecycleDispatcher", "sInitialized").get(null)).set(false);
            // The new registry starts empty, so the app-open manager is observed again.
            owner.getLifecycle().addObserver(VCApplication.appOpenManager);
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            for (android.content.pm.ProviderInfo provider : info.providers)
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Starts the app, waits out the loading overlay, records for millis and waits for the effect screen. */
    public Activity recordEffect(long millis) {
        launch();
        run(3500);
        tap("recordI");
        run(millis);
        tap("recordI");
        run(1500);
        return top();
    }

    /** The app goes to the background, as on the home key. */
    public void leave() {
        // Focus is lost before the pause and the stop, in Android's order.
        stack.get(stack.size() - 1).windowFocusChanged(false).pause().stop();
    }

    /** The app comes back to the foreground. */
    public void comeBack() {
        // WAV files written while the app was away get their lengths before the screen resumes.
        knowWavFiles();
        stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
        run(STEP_MILLIS);
    }

    /** Away for millis, then back. */
    public void leaveAndReturn(long millis) {
        leave();
        run(millis);
        comeBack();
    }

    /** The process ends: every activity is stopped and destroyed, so no recording or playback outlives the test. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isDestroyed()) {
                // Only the top activity was resumed, so only it is paused. The ones below were
                // already paused and stopped by start.
                if (i == stack.size() - 1) stack.get(i).pause();
                stack.get(i).stop().destroy();
            }
        }
        stack.clear();
        sleep(100);
    }

    /** The n-th shown view with that id name, in the newest shown dialog first; null when none is shown. */
    public View find(String name) {
        // "effectI#3" is the fourth match, and a name without # means the first.
        String[] parts = name.split("#");
        int id = app.getResources().getIdentifier(parts[0], "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are searched newest first, and the first one with a match wins. The activity is
        // searched only when no dialog has a match.
        for (int i = dialogs.size() - 1; i >= 0 && found.isEmpty(); i--)
            if (dialogs.get(i).isShowing()) collect(dialogs.get(i).getWindow().getDecorView(), id, found);
        if (found.isEmpty()) collect(top().getWindow().getDecorView(), id, found);
        int index = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        return index < found.size() ? found.get(index) : null;
    }

    /** Drags a finger across the view from one x to another, at half its height. */
    public void drag(View view, float fromX, float toX) {
        long time = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, fromX, y, 0));
        // There are five moves 10 ms apart, then the release at 60 ms. x is in the view's own
        // coordinates.
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + i * 10, android.view.MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 60, android.view.MotionEvent.ACTION_UP, toX, y, 0));
        run(STEP_MILLIS);
    }

    /** A recording saved in an earlier run: a WAV of a 440 Hz tone and its entry, kept by the app's own helper. */
    public void saveRecording(String name, int effectId, int millis) throws IOException {
        String fileName = name.replace(' ', '_') + ".wav";
        // At 44100 Hz, 1000 ms is 44100 samples, 88200 data bytes and a RIFF size of 88236.
        int samples = 44100 * millis / 1000;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 2 * samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples);
        // As the recorder keeps them: the peak of every 50 ms.
        ArrayList<Integer> points = new ArrayList<>();
        int peak = 0;
        for (int i = 0; i < samples; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
            wav.putShort(sample);
            peak = Math.max(peak, Math.abs(sample));
            // 2205 samples are 50 ms at 44100 Hz, the recorder's read size. A trailing part
            // shorter than that adds no point.
            if (i % 2205 == 2204) {
                points.add(peak);
                peak = 0;
            }
        }
        try (FileOutputStream out = new FileOutputStream(com.almefen.editor.helpers.FileHelper.filePathForFileName(app, fileName))) {
            out.write(wav.array());
        }
        com.almefen.editor.helpers.SaveEffectHelper.getInstance(app).saveRecord(name, fileName, points, effectId, 44100);
    }

    /** How many toasts with that text the app has shown. */
    public int toasts(String text) {
        int count = 0;
        // The toast text is read from the shadow's private field.
        for (android.widget.Toast toast : shadowOf(app).getShownToasts())
            if (text.equals(read(org.robolectric.shadow.api.Shadow.extract(toast), "text"))) count++;
        return count;
    }

    /** A field of the app's object, for what the screen keeps to itself. */
    public static Object read(Object owner, String name) {
        // The field is looked up in the object's class, then in each superclass in turn. A name
        // found nowhere throws IllegalArgumentException.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Taps the n-th shown view with that id name ("saveI", "effectI#3"), in a dialog first. */
    public void tap(String name) {
        View view = find(name);
        // The failure carries a description of what was on screen instead.
        if (view == null) throw new IllegalStateException("no shown view " + name + "\n" + describe());
        view.performClick();
        run(STEP_MILLIS);
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the dialog on screen. */
    public void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        run(STEP_MILLIS);
    }

    /** The texts and ids of the views on screen, one a line, the dialog's last. */
    public String describe() {
        StringBuilder out = new StringBuilder(top().getClass().getSimpleName()).append('\n');
        describe(top().getWindow().getDecorView(), out, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog\n");
            describe(dialog.getWindow().getDecorView(), out, "  ");
        }
        return out.toString();
    }

    public void screenshot(File png) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private void start(Intent intent) {
        // A new screen finds the WAV lengths known before it reads them.
        knowWavFiles();
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // This is Android's order: the screen below loses focus and pauses, and the new one is
        // created and resumed. Only then is the one below stopped.
        if (below != null) below.windowFocusChanged(false).pause();
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        controller.windowFocusChanged(true);
        if (below != null) below.stop();
    }

    private void follow() {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        // The last request is still returned after it has been answered, so it is remembered and
        // answered only once.
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++)
                results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Granting to the app as well keeps its later permission checks in line with the
            // answer.
            if (grantPermissions) shadowOf(app).grantPermissions(request.requestedPermissions);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Activities of this package go on the stack. The permission prompt's own intent is
            // dropped, since the prompt is answered above. Anything else is kept in outside.
            if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName()))
                start(started);
            else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction()))
                outside.add(started);
        }
        // A finishing bottom activity stays on the stack. The one below resumes before the
        // finished one is stopped and destroyed, as on Android.
        if (top().isFinishing() && stack.size() > 1) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            finished.windowFocusChanged(false).pause();
            knowWavFiles();
            stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
            finished.stop().destroy();
        }
    }

    /** The media retriever reads each WAV file's length from its header, and fails on a file too short for one. */
    private void knowWavFiles() {
        for (File dir : new File[]{new File(app.getFilesDir(), "rec"), new File(app.getCacheDir(), "Share")}) {
            // A missing directory lists as null and is skipped.
            File[] files = dir.listFiles((d, n) -> n.endsWith(".wav"));
            if (files == null) continue;
            for (File file : files) {
                try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
                    // A file under 44 bytes has no header, and the retriever throws on it.
                    if (wav.length() < 44) {
                        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getAbsolutePath()),
                                new RuntimeException("setDataSource failed: status = 0x80000000"));
                        continue;
                    }
                    // The byte rate is at offset 28 and the data size at 40, both little-endian,
                    // and the size is read unsigned. For example, 88200 bytes at 88200 bytes a
                    // second is 1000 ms.
                    wav.seek(28);
                    int byteRate = Integer.reverseBytes(wav.readInt());
                    wav.seek(40);
                    long dataSize = Integer.reverseBytes(wav.readInt()) & 0xffffffffL;
                    // A zero byte rate gives no duration rather than dividing by zero.
                    if (byteRate > 0)
                        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(dataSize * 1000 / byteRate));
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void collect(View view, int id, List<View> found) {
        // A hidden view hides its whole subtree. The depth-first order sets the #n index.
        if (!view.isShown()) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
    }

    private void describe(View view, StringBuilder out, String indent) {
        if (!view.isShown()) return;
        String id = view.getId() > 0 ? safeName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither an id nor text are left out, but their children are still listed, at
        // the same indent.
        if (!id.isEmpty() || !text.isEmpty())
            out.append(indent).append(id).append(' ').append(view.getClass().getSimpleName()).append(text).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out, indent);
    }

    private String safeName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** The app's static state starts afresh, as in a new process. */
    static void resetProcess() {
        // Each field is a static of the app or of a library, and any one missing fails the whole
        // setup.
        try {
            set("com.almefen.editor.helpers.SaveEffectHelper", "sInstance", null);
            set("com.almefen.editor.helpers.FontsManager", "sInstance", null);
            set("com.almefen.editor.parsers.EffectParamsParser", "sInstance", null);
            set("com.almefen.editor.helpers.admob.AppOpenManager", "isShowingAd", false);
            ((HashMap<?, ?>) field("com.almefen.editor.activity.BasicActivity", "actionCounts").get(null)).clear();
            ((HashMap<?, ?>) field("androidx.core.content.FileProvider", "sCache").get(null)).clear();
            Object share = field("com.almefen.editor.helpers.ShareManager", "shareInstance").get(null);
            for (String name : new String[]{"externalStoragePermissionNeeded", "sharingTaskCompleted"})
                field("com.almefen.editor.helpers.ShareManager", name).set(share, false);
            for (String name : new String[]{"currentShareStatus", "shareStatusListener"})
                field("com.almefen.editor.helpers.ShareManager", name).set(share, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        com.almefen.editor.activity.HomeActivity.mPointsAmplitude.clear();
        // The same rate that saveRecording writes.
        com.almefen.editor.activity.HomeActivity.mSampleRate = 44100;
        com.almefen.editor.activity.HomeActivity.swipeToDeleteTutorialShowed = false;
    }

    private static Field field(String type, String name) throws ReflectiveOperationException {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(String type, String name, Object value) throws ReflectiveOperationException {
        field(type, name).set(null, value);
    }

    /** A 440 Hz tone that swells and fades twice a second, handed out no faster than real time, as a microphone would. */
    private static class Tone implements ShadowAudioRecord.AudioRecordSource {
        private final int sampleRate;
        private final long startNanos = System.nanoTime();
        private long produced;

        Tone(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            // Waits until the last sample of this read is due. From a fresh tone at 44100 Hz, the
            // first 2205 samples come after 50 ms.
            long dueNanos = startNanos + (produced + size) * 1_000_000_000L / sampleRate;
            long waitMillis = (dueNanos - System.nanoTime()) / 1_000_000;
            if (waitMillis > 0) sleep(waitMillis);
            for (int i = 0; i < size; i++) {
                double seconds = (double) (produced + i) / sampleRate;
                // The envelope |sin(2πt)| peaks at 0.25 s and 0.75 s of every second, up to 8000.
                // produced carries the phase across reads.
                data[offset + i] = (short) (8000 * Math.abs(Math.sin(2 * Math.PI * seconds)) * Math.sin(2 * Math.PI * 440 * seconds));
            }
            produced += size;
            // This source always returns the full size and never ends or fails.
            return size;
        }
    }
}
