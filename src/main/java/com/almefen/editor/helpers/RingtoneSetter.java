/*
 * Makes an audio file the device's default ringtone, notification or alarm sound, chosen by type
 * 0, 1 or 2, and reports the result in a toast. From Android 10 it inserts a new pending
 * MediaStore row, copies the file's bytes into it, clears the pending flag and makes that row the
 * default. On earlier versions it registers the file by path: rows whose title equals the file
 * name are updated, or else a new row is inserted. The row's URI, taken from the insert or found
 * by scanning for the title, becomes the default. Toasts need a thread with a Looper, so this is
 * called from the main thread.
 */
package com.almefen.editor.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.solmerel.voice.nw.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RingtoneSetter {
    public static void setRingtoneFromExternalStorage(Context context, int type, File file) {

        String path = file.getPath();
        String songName = file.getName();

        // Any other type returns at once, with no toast.
        if (type < 0 || type > 2) return;
        String message;
        int fileType;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = new ContentValues();
            // Title and display name are both the full file name, extension included; the older
            // branch matches rows on this title.
            values.put(MediaStore.MediaColumns.TITLE, songName);
            values.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, songName);
            values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/x-wav");
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.Audio.AudioColumns.ARTIST, context.getString(R.string.app_name));

            if (type == 0) {
                message = context.getString(R.string.infoSetRingtone);
                fileType = RingtoneManager.TYPE_RINGTONE;
            } else if (type == 1) {
                message = context.getString(R.string.infoSetNotification);
                fileType = RingtoneManager.TYPE_NOTIFICATION;
            } else {
                message = context.getString(R.string.infoSetAlarm);
                fileType = RingtoneManager.TYPE_ALARM;
            }

            // All three flags are set whatever the type, so the row can show up in each sound
            // picker; only fileType decides which default changes.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
            // IS_PENDING 1 keeps the row hidden from other apps while its bytes are still being
            // written.
            values.put(MediaStore.Audio.AudioColumns.IS_PENDING, 1);


            Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

            // A failed insert returns silently, without a toast.
            if (uri == null) return;

            try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                // With a null stream nothing is copied, yet the code below still unpends the row
                // and makes it the default.
                if (outputStream != null) {

                    try (FileInputStream fileInputStream = new FileInputStream(new File(path))) {
                        int buff;
                        byte[] byteBuffer = new byte[1024];
                        // read returns -1 at end of file, which ends the loop; bytes move in 1 KB
                        // chunks.
                        while ((buff = fileInputStream.read(byteBuffer)) > 0) {
                            outputStream.write(byteBuffer, 0, buff);
                        }
                    }
                }
            } catch (IOException e) {
                Log.i("TAGTEST", e.toString());
                Toast.makeText(context, context.getString(R.string.errorWhileSettingRingtone), Toast.LENGTH_SHORT).show();
                // On failure the row is deleted, so the partly written entry does not stay behind.
                context.getContentResolver().delete(uri, null, null);
                return;
            }

            // Clears the flag and sets the default once the copy is done.
            values.clear();
            values.put(MediaStore.Audio.AudioColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
            RingtoneManager.setActualDefaultRingtoneUri(context, fileType, uri);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();


        } else {

            ContentValues values = new ContentValues();


            // Before Android 10 the row points at the file on disk through DATA instead of
            // receiving a copy.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, songName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.Audio.AudioColumns.ARTIST, context.getString(R.string.app_name));

            if (type == 0) {
                message = context.getString(R.string.infoSetRingtone);
                fileType = RingtoneManager.TYPE_RINGTONE;
            } else if (type == 1) {
                message = context.getString(R.string.infoSetNotification);
                fileType = RingtoneManager.TYPE_NOTIFICATION;
            } else {
                message = context.getString(R.string.infoSetAlarm);
                fileType = RingtoneManager.TYPE_ALARM;
            }

            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);


            ContentResolver resolver = context.getContentResolver();
            // Each update returns how many rows have a title equal to the file name; those rows
            // take this file's values, including its path.
            int ext = resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{songName});
            int internal = resolver.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{songName});
            if (ext <= 0 && internal <= 0) {

                // getContentUriForPath picks the internal or external table from the path; if that
                // insert fails, internal and then external are tried.
                Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);

                if (uri == null) {
                    uri = resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
                }
                if (uri == null) {
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }

                if (uri == null) {
                    Toast.makeText(context, context.getString(R.string.errorWhileSettingRingtone), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Any failure while changing the default, including an exception from the settings
                // write, ends in the error toast.
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(context, fileType, uri);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                } catch (Throwable t) {
                    Toast.makeText(context, context.getString(R.string.errorWhileSettingRingtone), Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    String[] projection;
                    Cursor cursor;
                    Uri base;
                    // Only exactly one matched row counts: ext 2 with internal 0 falls to the else
                    // branch and shows the error toast.
                    if (ext == 1) {

                        projection = null;
                        // The whole table is queried with no filter and all columns, then scanned
                        // for the title.
                        cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
                        base = Uri.parse("content://media/external/audio/media");
                    } else {

                        if (internal != 1) {
                            Toast.makeText(context, context.getString(R.string.errorWhileSettingRingtone), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        projection = null;
                        cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection, null, null, null);
                        base = Uri.parse("content://media/internal/audio/media");
                    }

                    // Rows are walked in order and the first whose title equals songName, ignoring
                    // case, has its _ID appended to the base URI; an empty cursor or no match
                    // leaves base null.
                    cursor.moveToFirst();

                    while (true) {
                        if (!cursor.isAfterLast()) {

                            if (songName.compareToIgnoreCase(
                                    cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE))) == 0) {

                                base = Uri.withAppendedPath(base, "" + cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                                break;
                            }
                            cursor.moveToNext();
                            continue;
                        }
                        base = null;
                        break;
                    }
                    cursor.close();

                    if (base != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(context, fileType, base);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.errorWhileSettingRingtone), Toast.LENGTH_SHORT).show();
                        return;
                    }

                } catch (Throwable t) {
                    // Exceptions from the query, the scan or setting the default all end in this
                    // error toast.
                    Toast.makeText(context, context.getString(R.string.errorWhileSettingRingtone), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
