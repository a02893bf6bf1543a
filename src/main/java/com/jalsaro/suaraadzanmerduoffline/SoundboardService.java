/*
 * A concrete AudioService for short sound clips, driven by start intents whose action picks the
 * operation. Progress, track-change and playback-event callbacks are left empty, so nothing extra
 * happens here on those events. Replaying while already playing seeks back to the start before
 * handing off to the base play, and audio focus is requested whenever state is updated without it.
 * Once the player is prepared, the state becomes Playing and the notification text is rebuilt from
 * the track title.
 */
package com.jalsaro.suaraadzanmerduoffline;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	protected final void onProgress(String url, long progress) {}

	@Override
	protected final void onTrackChanged(String url) {}

	@Override
	final int getNotificationId() {
		return 1;
	}

	@Override
	final int getServiceType() {
		return 2;
	}
	
	@Override
	protected final void onPlaybackResumed() {}

	@Override
	protected final void onPlaybackPaused() {}

	@Override
	protected final void onPlaybackStopped() {}

	@Override
	protected final void onPlaybackCompleted() {}
	
	@Override
	final void updateState() {
		// Asks for focus only when it is not already held and a helper exists; a refused request
		// leaves audioFocus unchanged.
		if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null) {
			if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
				audioFocus = AudioService.AudioFocus.Focused;
		}
	}
	
	@Override
	final void play(Intent data) {
		// Pressing play on a clip that is already sounding restarts it from position 0, provided
		// the wrapper reports that seeking is allowed.
		if (state == AudioService.State.Playing && playerWrapper != null) {
			if (playerWrapper.canPerform(PlayerWrapper.Operation.SEEK_TO))
				playerWrapper.seekTo(0);
		}
		super.play(data);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		// Playing is set before the notification is refreshed, so the update follows the new
		// state.
		setState(AudioService.State.Playing);
        
        // The text is the track title followed by the localized playing label in parentheses.
        final String notificationText = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        
        setNotificationText(notificationText);
        updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an action matching none of the branches does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.example.audioapp.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.example.audioapp.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.example.audioapp.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.example.audioapp.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.example.audioapp.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.example.audioapp.soundboard.action.URL".equals(action)) {
				openUrl(intent);
			} else if ("com.example.audioapp.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.example.audioapp.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		
		// With START_NOT_STICKY, if the process is killed the system does not recreate the service
		// unless new start intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * These getters return the same action strings onStartCommand matches, so intents built from
	 * them are dispatched there.
	 */
	@Override
	public final String getPlayAction()
	{
		return "com.example.audioapp.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.example.audioapp.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.example.audioapp.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.example.audioapp.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.example.audioapp.soundboard.action.REWIND";
	}
}
