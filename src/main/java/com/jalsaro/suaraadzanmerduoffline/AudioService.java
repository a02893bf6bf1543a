package com.jalsaro.suaraadzanmerduoffline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays a playlist's tracks for the audio screen. SKELETON: to be completed (issue 3).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum State {Stopped, Preparing, Playing, Paused}

    public enum AudioFocus {NoFocusNoDuck, NoFocusCanDuck, Focused}

    State state = State.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    PlayerWrapper playerWrapper;
    int resumePosition;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
    }

    void play(Intent intent) {
    }

    void pause(boolean fromUser) {
    }

    void skip() {
    }

    void stop() {
    }

    void rewind() {
    }

    void openUrl(Intent intent) {
    }

    void pauseIfPlaying() {
    }

    void playIfPaused(Intent intent) {
    }

    void setState(State newState) {
        state = newState;
    }

    String getTrackTitle() {
        return "";
    }

    void setNotificationText(String text) {
    }

    void updateNotification() {
    }

    void updateState() {
    }

    int getNotificationId() {
        return 0;
    }

    int getServiceType() {
        return 0;
    }

    protected void onProgress(String url, long progress) {
    }

    protected void onTrackChanged(String url) {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    public String getPlayAction() {
        return "com.jalsaro.suaraadzanmerduoffline.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.jalsaro.suaraadzanmerduoffline.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.jalsaro.suaraadzanmerduoffline.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.jalsaro.suaraadzanmerduoffline.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.jalsaro.suaraadzanmerduoffline.audio.action.REWIND";
    }

    public String getPreviousAction() {
        return "com.jalsaro.suaraadzanmerduoffline.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.jalsaro.suaraadzanmerduoffline.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return null;
    }

    public void setPlaylist(Playlist playlist) {
    }

    public void setAutoResume(boolean autoResume) {
    }

    public State getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isTrackLoaded() {
        return false;
    }

    public int getDuration() {
        return -1;
    }

    public int getPosition() {
        return -1;
    }

    public void seekTo(int position) {
    }

    public String getNowPlayingText() {
        return "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }
}
