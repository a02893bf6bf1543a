package com.jalsaro.suaraadzanmerduoffline;

/**
 * Asks the system for audio focus. SKELETON: to be completed (issue 3).
 */
public class AudioFocusHelper {

    public boolean requestFocus(int streamType) {
        return false;
    }
}
