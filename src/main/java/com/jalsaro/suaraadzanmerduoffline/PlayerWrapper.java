package com.jalsaro.suaraadzanmerduoffline;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer with the state it is in, so that only the operations that state allows reach it.
 * One player serves track after track; release() frees it and the next open() makes a new one.
 */
public class PlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * The operations canPerform checks against the current state.
     */
    public enum Operation {START, PAUSE, SEEK_TO, GET_POSITION, GET_DURATION, RELEASE}

    /** The states of MediaPlayer's state diagram that the wrapper reaches; END while there is no player. */
    enum PlayerState {IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, END}

    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;
    private final MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer player;
    /**
     * END with a null player is both the start state and the state after release().
     */
    private PlayerState playerState = PlayerState.END;
    /**
     * Kept from open until onPrepared, which seeks there; 0 or less leaves playback at the start.
     */
    private int startPosition;

    /** The listeners hear of the player's events after the wrapper has noted the new state. */
    public PlayerWrapper(MediaPlayer.OnPreparedListener preparedListener,
                         MediaPlayer.OnCompletionListener completionListener,
                         MediaPlayer.OnErrorListener errorListener) {
        this.preparedListener = preparedListener;
        this.completionListener = completionListener;
        this.errorListener = errorListener;
    }

    /** Starts preparing a bundled track; it is ready, at startPosition, when onPrepared comes. */
    public void open(AssetFileDescriptor file, int startPosition) throws IOException {
        // If setDataSource throws, the state stays IDLE, and only RELEASE is allowed until the
        // next open.
        MediaPlayer mp = idlePlayer();
        mp.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        prepare(startPosition);
    }

    /** Starts preparing a track from a URL or a file path (streaming when the URL is remote). */
    public void open(String url, int startPosition) throws IOException {
        MediaPlayer mp = idlePlayer();
        mp.setDataSource(url);
        prepare(startPosition);
    }

    private MediaPlayer idlePlayer() {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset() returns the player to Idle from any state, ERROR included, and keeps its
            // listeners.
            player.reset();
        }
        playerState = PlayerState.IDLE;
        return player;
    }

    private void prepare(int position) {
        startPosition = position;
        // prepareAsync returns at once; PREPARING lasts until onPrepared or onError.
        player.prepareAsync();
        playerState = PlayerState.PREPARING;
    }

    /** True when the player's current state allows the operation. */
    public boolean canPerform(Operation operation) {
        switch (operation) {
            case START:
            case SEEK_TO:
                // START from COMPLETED plays the track again from its beginning.
                return is(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.COMPLETED);
            case PAUSE:
                // A pause while already PAUSED is allowed and changes nothing.
                return is(PlayerState.STARTED, PlayerState.PAUSED);
            case GET_POSITION:
            case GET_DURATION:
                return is(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.COMPLETED);
            case RELEASE:
                // IDLE, PREPARING and ERROR still hold a player that has to be released.
                return playerState != PlayerState.END;
            default:
                return false;
        }
    }

    private boolean is(PlayerState... states) {
        for (PlayerState s : states) {
            if (playerState == s) {
                return true;
            }
        }
        return false;
    }

    /** True while a track is prepared (playing, paused or at its end). */
    public boolean isLoaded() {
        return canPerform(Operation.SEEK_TO);
    }

    public boolean isPreparing() {
        return playerState == PlayerState.PREPARING;
    }

    public void start() {
        if (canPerform(Operation.START)) {
            player.start();
            playerState = PlayerState.STARTED;
        }
    }

    public void pause() {
        if (canPerform(Operation.PAUSE)) {
            player.pause();
            playerState = PlayerState.PAUSED;
        }
    }

    public void seekTo(int position) {
        if (canPerform(Operation.SEEK_TO)) {
            // The state is unchanged, so a playing track keeps playing and a paused one stays
            // paused.
            player.seekTo(position);
        }
    }

    /** The position in milliseconds, -1 when no track is loaded. */
    public int getPosition() {
        // -1 cannot be confused with a real position of 0.
        return canPerform(Operation.GET_POSITION) ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when no track is loaded. */
    public int getDuration() {
        return canPerform(Operation.GET_DURATION) ? player.getDuration() : -1;
    }

    public void setVolume(float volume) {
        // setVolume is valid in every MediaPlayer state but Error, so it works before prepare as
        // well.
        if (player != null && playerState != PlayerState.ERROR) {
            player.setVolume(volume, volume);
        }
    }

    /** Frees the player; the wrapper then holds none until the next open. */
    public void release() {
        if (canPerform(Operation.RELEASE)) {
            player.release();
        }
        // This runs even when nothing was released, so the wrapper is always END afterwards.
        player = null;
        playerState = PlayerState.END;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playerState = PlayerState.PREPARED;
        if (startPosition > 0) {
            // The seek is issued before the listener is told, so a start() from the listener plays
            // from startPosition.
            mp.seekTo(startPosition);
        }
        preparedListener.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playerState = PlayerState.COMPLETED;
        completionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // If the listener returns false, MediaPlayer then calls onCompletion, which moves the
        // state from ERROR to COMPLETED.
        playerState = PlayerState.ERROR;
        return errorListener.onError(mp, what, extra);
    }
}
