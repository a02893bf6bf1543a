package com.jalsaro.suaraadzanmerduoffline;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus and gives it back; focus changes go to the listener.
 */
public class AudioFocusHelper {

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /** Asks for lasting focus on the stream; true when it was granted. */
    public boolean requestFocus(int streamType) {
        // The system ties the request to this listener; abandonFocus passes the same one so the
        // release matches it.
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Gives the focus back; true when the system took it. */
    public boolean abandonFocus() {
        // Focus changes stop reaching the listener once this succeeds.
        return audioManager.abandonAudioFocus(listener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
