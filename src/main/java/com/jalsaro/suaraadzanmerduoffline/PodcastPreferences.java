/*
 * Reads the playback mode stored by name under one key in the app's private shared preferences.
 */
package com.jalsaro.suaraadzanmerduoffline;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.jalsaro.suaraadzanmerduoffline.PodcastPreferences";
    private static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    /**
     * The stored playback mode, STREAM when none was stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored text must match a PlaybackMode constant name exactly; any other text makes
        // valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
