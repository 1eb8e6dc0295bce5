/*
 * Builds file paths for audio: one fixed share file, timestamped recordings and named recordings
 * under the app's rec directory. It also deletes files and reads a duration through
 * MediaMetadataRetriever. Each path method creates its directory when it is missing before
 * returning.
 */
package com.almefen.editor.helpers;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileHelper {
    /**
     * Each call for a given directory returns the same CoolEffect.wav path and creates an empty
     * file if none exists; a failed create is only printed, and the path is still returned.
     */
    private static String fileForShare(File dir) {
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, "CoolEffect.wav");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    public static String filePathForSaveExternal(Context context) {

        // From Android 10 the share file lives in the app cache; earlier versions use
        // Android/data, then the package name, then Share on external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File file = new File(context.getCacheDir(), "Share");
            return fileForShare(file);
        }
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/"
                + context.getPackageName()
                + File.separator
                + "Share");
        return fileForShare(file);
    }


    public static File newRecordFile(Context context) {
        // The yyyy-MM-dd-HH-mm-ss name sorts by time, but two calls within the same second get the
        // same name; only the File object is returned, and the file is not created.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        Date curDate = new Date();
        File dir = new File(context.getFilesDir(), "rec");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, sdf.format(curDate) + ".wav");
    }

    /**
     * Only the directory is created; the named file may not exist.
     */
    public static String filePathForFileName(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), "rec");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }

    public static void deleteRecFIle(String filePath) {
        File file = new File(filePath);
        // A missing file is ignored, and the result of delete() is not checked.
        if (file.exists())
            file.delete();
    }

    /**
     * Returns the duration in milliseconds from the file metadata. Gives 0 when the file is
     * missing or unreadable, or the value can't be parsed.
     */
    public static int getStringDuration(String filepath) {
        File file = new File(filepath);
        if (file.exists()) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try{
            mmr.setDataSource(file.getAbsolutePath());
            String strDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Log.d("durationSSS", String.valueOf(strDuration));
            // A missing duration tag gives null, which parseInt rejects, so that case also ends in
            // the catch and returns 0.
            return Integer.parseInt(strDuration);}catch (Exception e){
            return 0;
            } finally {
                try { mmr.release(); } catch (IOException ignored) { }
            }
        } else {
            return 0;
        }
    }

}
