package com.jalsaro.suaraadzanmerduoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm. The track is copied into the
 * public folder for its type on external storage, registered in the MediaStore as a sound of that
 * type and made the default. RINGTONE_SET is broadcast when that is done, ERROR when any step
 * fails; the default is then left as it was.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The broadcast below is always sent. A null intent or a missing item gives ERROR.
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // -1 is no RingtoneManager type, so getDirectory returns null and nothing is set.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            try {
                set = item != null && setAsDefault(item, folder, type);
            } catch (IOException | RuntimeException e) {
                // A failed copy, a refused MediaStore row or a refused settings write (no
                // WRITE_SETTINGS) all end the same way.
                set = false;
            }
        }
        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /** Copies, registers and sets the track; false when the type or the track can't be used. */
    private boolean setAsDefault(AudioItem item, String folder, int type) throws IOException {
        String directory = getDirectory(type);
        // A bundled file is copied from the assets, a remote file from its copy in the audio cache.
        if (directory == null || !(item.isAsset() || item.isCacheable())
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }

        // The file name is the part after the last '/': "sounds/adzan.mp3" gives "adzan.mp3". A
        // uri with no '/' is used whole, since -1 + 1 = 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // Guessed from the extension. A null guess leaves the column unset.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Only one of these three flags is true, the one for the type that getDirectory accepted.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // An asset opens under folder when one is given: folder "adzan" and uri "a.mp3" open
        // "adzan/a.mp3".
        InputStream in = !item.isAsset() ? new FileInputStream(new AudioCacheMap().generatePath(item.uri))
                : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        Uri uri;
        try {
            // From Android 10, scoped storage allows writing to the public folders only through
            // the MediaStore.
            uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? copyToMediaStore(in, name, directory, values)
                    : copyToFolder(in, name, directory, values);
        } finally {
            // Closed on every path, whether or not the copy worked.
            in.close();
        }
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The framework ignores a URI it can't resolve to an audio type without saying so.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /** The public folder for a RingtoneManager type, null for any other type. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Android 10 and later (scoped storage): the MediaStore creates the file in the public folder
     * (under a free name) and the track is written through it. The row stays pending, hidden from
     * other apps, until the copy is complete; a failed copy removes it.
     */
    private Uri copyToMediaStore(InputStream in, String name, String directory, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        boolean done = false;
        try {
            OutputStream out = resolver.openOutputStream(uri);
            // With no stream, done stays false, so the finally block below removes the row.
            if (out == null) {
                return null;
            }
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            ContentValues published = new ContentValues();
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // A row that was not updated stays pending and hidden, so it is removed like a failed
            // copy.
            done = resolver.update(uri, published, null, null) > 0;
        } finally {
            if (!done) {
                // Also runs when copy throws, and the exception still reaches the caller.
                resolver.delete(uri, null, null);
            }
        }
        return done ? uri : null;
    }

    /**
     * Before Android 10: the track is copied into the public folder (WRITE_EXTERNAL_STORAGE) and
     * the copy's path is registered, updating the row the media scanner may already have for it.
     */
    private Uri copyToFolder(InputStream in, String name, String directory, ContentValues values) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs also creates missing parents. It returns false when the folder can't be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, name);
        // A file of the same name in the folder is overwritten.
        OutputStream out = new FileOutputStream(file);
        boolean copied = false;
        try {
            copy(in, out);
            copied = true;
        } finally {
            out.close();
            if (!copied) {
                // Deleting here leaves no partial copy behind.
                file.delete();
            }
        }

        String path = file.getAbsolutePath();
        // The size of the finished copy.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Looked up by file path, so a row made by the scanner or by an earlier call is updated
        // rather than added a second time.
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        long id = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (id != -1) {
            Uri row = ContentUris.withAppendedId(table, id);
            return resolver.update(row, values, null, null) > 0 ? row : null;
        }
        values.put(MediaStore.MediaColumns.DATA, path);
        return resolver.insert(table, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
