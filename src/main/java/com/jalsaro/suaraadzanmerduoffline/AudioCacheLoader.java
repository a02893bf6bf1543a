/*
 * Runs on the IntentService's worker thread, one intent at a time. It takes the file name from the
 * FILENAME extra, opens that private file, lets AudioCacheMap.read parse it, and sends exactly one
 * broadcast whatever the outcome. The reply is limited to this package and carries the DEFAULT
 * category. The file name is put on it before anything can fail, so a receiver can match either
 * LOADED or ERROR to its request.
 */
package com.jalsaro.suaraadzanmerduoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map from a private file written by AudioCacheSaver and broadcasts LOADED
 * with the map, or ERROR (also for a missing file), each with the file name (AudioCacheService's
 * receiver names).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.example.suaraadzanmerduoffline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.example.suaraadzanmerduoffline.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE = "com.example.suaraadzanmerduoffline.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.example.suaraadzanmerduoffline.extra.FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.suaraadzanmerduoffline.extra.ERROR_MESSAGE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_FILENAME, filename);
        try {
            // An absent or empty name takes the same ERROR path as a missing or unreadable file,
            // with this text in ERROR_MESSAGE.
            if (filename == null || filename.length() == 0) throw new IOException("No file name");
            final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                result.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
            } finally {
                // Closing in finally releases the file even when read throws partway; that
                // IOException still reaches the catch below and becomes ERROR.
                in.close();
            }
            result.setAction(BROADCAST_LOADED);
        } catch (IOException e) {
            result.setAction(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        sendBroadcast(result);
    }
}
