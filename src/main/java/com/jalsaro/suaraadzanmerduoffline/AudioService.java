package com.jalsaro.suaraadzanmerduoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays a playlist's tracks for the audio screen: bundled tracks from the assets under the
 * playlist's folder, remote ones streamed from their URL. The screen binds it and starts it with
 * the actions of the get*Action() methods; every change is broadcast (category DEFAULT).
 * States: Stopped -> Preparing -> Playing <-> Paused, and back to Stopped.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Stopped, Preparing, Playing, Paused}

    public enum AudioFocus {NoFocusNoDuck, NoFocusCanDuck, Focused}

    private static final String PREFIX = "com.jalsaro.suaraadzanmerduoffline.";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    private static final String CHANNEL_ID = "playback";
    private static final long PROGRESS_INTERVAL_MILLIS = 1000;
    private static final float DUCK_VOLUME = 0.1f;

    State state = State.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    PlayerWrapper playerWrapper;
    /** Where the next track starts, in milliseconds. */
    int resumePosition;

    private Playlist playlist;
    /** A pause that the user did not ask for ends when the focus comes back. */
    private boolean autoResume;
    /** The track loaded or preparing, null while stopped. */
    private AudioItem currentItem;
    private String currentUrl;
    private boolean playlistTrack;
    private String nowPlayingText = "";
    private String notificationText = "";

    /**
     * The progress task runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The task reschedules itself only while Playing, so any other state ends the loop.
            if (state == State.Playing) {
                onProgress(currentUrl, getPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
            }
        }
    };

    /** Starts a prepared track, unless it was paused while preparing: then the next play starts it. */
    private final MediaPlayer.OnPreparedListener preparedTrack = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            if (state == State.Preparing) {
                playerWrapper.start();
                // The service's onPrepared is reached only from here, because the player gets
                // preparedTrack as its prepared listener.
                AudioService.this.onPrepared(player);
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            // Full volume again; only a pause caused by losing focus (autoResume) resumes, never
            // one the user asked for.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.Focused;
                playerWrapper.setVolume(1.0f);
                if (state == State.Paused && autoResume) {
                    resume();
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Ducking keeps playing at DUCK_VOLUME (0.1) instead of pausing.
                audioFocus = AudioFocus.NoFocusCanDuck;
                playerWrapper.setVolume(DUCK_VOLUME);
            } else {
                // Any other change, a lasting loss included, pauses with fromUser false, so a
                // later gain resumes.
                audioFocus = AudioFocus.NoFocusNoDuck;
                pause(false);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, focusListener);
        // This service handles completion and errors; preparedTrack handles preparation.
        playerWrapper = new PlayerWrapper(preparedTrack, this, this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTask);
        playerWrapper.release();
        // Focus is given back only when it is held.
        if (audioFocus == AudioFocus.Focused) {
            audioFocusHelper.abandonFocus();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The system does not restart the service after killing it; playback then needs a new
        // start command.
        return START_NOT_STICKY;
    }

    /** The track has started: Playing, with the notification, and position updates for the screen. */
    @Override
    public void onPrepared(MediaPlayer player) {
        setState(State.Playing);
        setNotificationText(getTrackTitle());
        updateNotification();
        startProgress();
    }

    /** At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Progress updates stop between tracks; they start again once the next track is prepared.
        handler.removeCallbacks(progressTask);
        onPlaybackCompleted();
        // Only playlist tracks advance; a URL played with openUrl stops at its end.
        if (playlistTrack && playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    /** A track that cannot be played stops playback and is reported. */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail(getString(R.string.error_could_not_get_selected_item));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /**
     * Plays the playlist's track at the intent's TRACK_INDEX. No index (-1) or the loaded track's
     * own index keeps that track: a paused one resumes. Stopped with no index, the current item
     * plays (the first one when there is none).
     */
    void play(Intent intent) {
        int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        // A given index counts as the loaded track when that entry has the same URI; playing or
        // preparing, the call then does nothing.
        if (currentItem != null && (index == -1 || (playlistTrack && playlist != null
                && AudioItem.isSame(playlist.getItem(index), currentItem)))) {
            if (state == State.Paused) {
                // Moves the playlist to the chosen entry, which may not be its current one when
                // two entries share a URI.
                if (playlistTrack && index != -1) {
                    playlist.setCurrentIndex(index);
                }
                resume();
            }
            return;
        }
        // Reached also when a track outside the playlist is loaded and an index is given.
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (index != -1) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        }
        playCurrentItem();
    }

    /** Pauses playing (or preparing) playback; a pause not asked for by the user may auto-resume. */
    void pause(boolean fromUser) {
        // Paused or Stopped: nothing changes.
        if (state == State.Playing || state == State.Preparing) {
            // Set on every pause, so a user pause cancels a pending auto-resume.
            autoResume = !fromUser;
            playerWrapper.pause();
            handler.removeCallbacks(progressTask);
            setState(State.Paused);
            onPlaybackPaused();
            updateNotification();
        }
    }

    /** Plays the playlist's next track. */
    void skip() {
        // With no next track nothing changes and the loaded track plays on.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            playCurrentItem();
        }
    }

    /** Plays the playlist's previous track; at the first one, rewinds. */
    void previous() {
        if (playlist != null && playlist.moveToPrevious()) {
            playCurrentItem();
        } else {
            rewind();
        }
    }

    /** Stops playback, frees the player and the focus and removes the notification. */
    void stop() {
        handler.removeCallbacks(progressTask);
        // The player is freed before the state changes, so a Stopped broadcast never comes with a
        // track still loaded.
        playerWrapper.release();
        currentItem = null;
        currentUrl = null;
        playlistTrack = false;
        nowPlayingText = "";
        autoResume = false;
        // The broadcast, the focus release and onPlaybackStopped happen only when leaving another
        // state, so repeated stops broadcast once; stopSelf runs every time.
        if (state != State.Stopped) {
            setState(State.Stopped);
            // Focus counts as released only when the system accepted the abandon.
            if (audioFocus == AudioFocus.Focused && audioFocusHelper.abandonFocus()) {
                audioFocus = AudioFocus.NoFocusNoDuck;
            }
            stopForeground(true);
            onPlaybackStopped();
        }
        // stopSelf ends the started service; while the screen stays bound it goes on running.
        stopSelf();
    }

    /** Back to the loaded track's start. */
    void rewind() {
        seekTo(0);
    }

    /** Plays the URL the intent carries as its data, outside the playlist. */
    void openUrl(Intent intent) {
        String url = intent != null ? intent.getDataString() : null;
        if (url == null || url.length() == 0) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Played as a FILE outside the playlist: never read from the assets, and it does not
        // advance at its end.
        startTrack(new AudioItem(url, "", "", AudioItem.Type.FILE), false);
    }

    /** Pauses for an outside reason (not the user), so that the pause may end by itself. */
    void pauseIfPlaying() {
        if (state == State.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == State.Paused) {
            play(intent);
        }
    }

    /** Sets the state and broadcasts it with its name and this service's player type. */
    void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so whoever holds the playlist sees it.
            playlist.playerState = newState;
        }
        sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, getServiceType()));
    }

    /** The loaded track's title, or its URI when it has none; "" when no track is loaded. */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or "" title falls back to the URI.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    void setNotificationText(String text) {
        notificationText = text != null ? text : "";
    }

    /** Shows the notification (in the foreground) with its text while a track is loaded. */
    void updateNotification() {
        // No notification while Stopped, so a late update cannot bring back the foreground
        // notification after stop.
        if (state == State.Stopped) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // From Android 8 a notification needs a channel; it is created once and reused.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                // IMPORTANCE_LOW shows the notification without sound.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_track)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notificationText)
                .setOngoing(true);
        // getLaunchIntentForPackage can return null; the notification then has no tap action.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            // Newer platforms require a mutability flag on every PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // From Android 10 the type passed must be one declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(getNotificationId(), builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(getNotificationId(), builder.build());
        }
    }

    /** Asks for audio focus when it is not held, and sets the volume the focus allows. */
    void updateState() {
        // A refused request does not stop playback; the volume then follows the last focus state.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
        // NoFocusCanDuck gives 0.1; Focused and NoFocusNoDuck give 1.0.
        playerWrapper.setVolume(audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f);
    }

    int getNotificationId() {
        // The same id every time, so each update replaces the one notification.
        return 2;
    }

    /** The player type the state broadcasts carry (PLAYER_TYPE): the audio screen's is 0. */
    int getServiceType() {
        return 0;
    }

    /** Called every second while playing: tells the screen the position. */
    protected void onProgress(String url, long progress) {
        // The cast to int holds positions up to about 24 days in milliseconds.
        sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, (int) progress));
    }

    /** Called when another track starts: tells the screen its index. */
    protected void onTrackChanged(String url) {
        // -1 for a track outside the playlist.
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX,
                playlistTrack ? playlist.getCurrentIndex() : -1));
    }

    /** Called when a paused track plays again: position updates go on. */
    protected void onPlaybackResumed() {
        startProgress();
    }

    /** Called on pause: the screen gets the position where it stopped. */
    protected void onPlaybackPaused() {
        onProgress(currentUrl, getPosition());
    }

    /** Called once playback has stopped; nothing more to do here. */
    protected void onPlaybackStopped() {
    }

    /** Called at a track's end, before the playlist moves on; nothing more to do here. */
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
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    /** The track loaded or preparing, null while stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** True while the track comes from the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasShareableUri();
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isTrackLoaded() {
        return playerWrapper.isLoaded();
    }

    /** The track's length in milliseconds, -1 while no track is loaded. */
    public int getDuration() {
        return playerWrapper.getDuration();
    }

    /** The position in milliseconds, -1 while no track is loaded. */
    public int getPosition() {
        return playerWrapper.getPosition();
    }

    /** Seeks the loaded track and tells the screen the new position. */
    public void seekTo(int position) {
        if (playerWrapper.canPerform(PlayerWrapper.Operation.SEEK_TO)) {
            playerWrapper.seekTo(position);
            onProgress(currentUrl, position);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void resume() {
        // Paused before the track was prepared: back to Preparing, and preparedTrack starts it
        // when ready.
        if (playerWrapper.isPreparing()) {
            // Paused while preparing: the track starts once prepared.
            setState(State.Preparing);
            return;
        }
        // Focus and volume are settled before the player starts.
        updateState();
        playerWrapper.start();
        setState(State.Playing);
        onPlaybackResumed();
        updateNotification();
    }

    private void startProgress() {
        // Removed first, so only one progress task is ever pending.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, PROGRESS_INTERVAL_MILLIS);
    }

    private void playCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
        } else {
            startTrack(item, true);
        }
    }

    /** Loads a track and starts preparing it: a bundled playlist track from the assets, any other from its URI. */
    private void startTrack(AudioItem item, boolean fromPlaylist) {
        handler.removeCallbacks(progressTask);
        boolean asset = fromPlaylist && item.isAsset();
        currentItem = item;
        playlistTrack = fromPlaylist;
        // Bundled tracks sit under the playlist's folder: folder "audio" and uri "a.mp3" give
        // "audio/a.mp3".
        currentUrl = asset ? playlist.folder + "/" + item.uri : item.uri;
        nowPlayingText = getTrackTitle();
        updateState();
        try {
            if (asset) {
                // openFd throws IOException for a compressed asset, which is reported like any
                // other failure to open.
                AssetFileDescriptor file = getAssets().openFd(currentUrl);
                try {
                    playerWrapper.open(file, resumePosition);
                } finally {
                    file.close();
                }
            } else {
                playerWrapper.open(currentUrl, resumePosition);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // resumePosition applies to this one track only; later tracks start at 0.
        resumePosition = 0;
        setState(State.Preparing);
        sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        onTrackChanged(currentUrl);
        setNotificationText(nowPlayingText);
    }

    /** Stops and broadcasts the error, after the Stopped state. */
    private void fail(String message) {
        // Stopping first makes the error broadcast arrive after the Stopped state broadcast.
        stop();
        sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private Intent broadcast(String action) {
        // Only this app's receivers get the broadcast, and only those whose filters take category
        // DEFAULT.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }
}
