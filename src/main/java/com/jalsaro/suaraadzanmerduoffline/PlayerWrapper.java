package com.jalsaro.suaraadzanmerduoffline;

/**
 * A MediaPlayer with the state it is in. SKELETON: to be completed (issue 3).
 */
public class PlayerWrapper {

    public enum Operation {PREPARE, START, PAUSE, STOP, SEEK_TO, GET_POSITION, GET_DURATION, RESET, RELEASE}

    public boolean canPerform(Operation operation) {
        return false;
    }

    public void seekTo(int position) {
    }
}
