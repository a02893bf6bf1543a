/*
 * Runs on the IntentService's worker thread. It checks the FILENAME and AUDIO_CACHE extras, writes
 * the map through AudioCacheMap.write into "<name>.tmp", then deletes the old file and renames the
 * temporary one into its place. Any failure on that path deletes the temporary file and sends
 * ERROR with the exception text; SAVED goes out only after the rename succeeds.
 */
package com.jalsaro.suaraadzanmerduoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the audio cache map it is given to a private file and broadcasts SAVED or ERROR, each
 * with the file name (AudioCacheService's receiver names). The map is written to a temporary file
 * first, so a failed save leaves the previous file whole.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.example.suaraadzanmerduoffline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.example.suaraadzanmerduoffline.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE = "com.example.suaraadzanmerduoffline.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.example.suaraadzanmerduoffline.extra.FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.suaraadzanmerduoffline.extra.ERROR_MESSAGE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // A missing name or map sends ERROR at once, before any file is touched; the name on that
        // broadcast may be null.
        if (filename == null || filename.length() == 0 || cache == null) {
            broadcast(BROADCAST_ERROR, filename, "Nothing to save");
            return;
        }
        // E.g. "audio_cache" is first written as "audio_cache.tmp" in the same private directory,
        // so the rename stays within one folder.
        final String tempName = filename + ".tmp";
        try {
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing in finally flushes the buffered stream; the replace below runs only when
                // both write and close succeed.
                out.close();
            }
            final File file = getFileStreamPath(filename);
            // renameTo reports failure by returning false instead of throwing, hence the explicit
            // IOException. The old file is deleted first because rename is not assured to replace
            // an existing target.
            if ((file.exists() && !file.delete()) || !getFileStreamPath(tempName).renameTo(file)) {
                throw new IOException("Cannot replace " + filename);
            }
        } catch (IOException e) {
            deleteFile(tempName);
            broadcast(BROADCAST_ERROR, filename, e.toString());
            return;
        }
        broadcast(BROADCAST_SAVED, filename, null);
    }

    private void broadcast(String action, String filename, String errorMessage) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_FILENAME, filename);
        // Only ERROR carries a message; SAVED goes out with just the file name.
        if (errorMessage != null) intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }
}
