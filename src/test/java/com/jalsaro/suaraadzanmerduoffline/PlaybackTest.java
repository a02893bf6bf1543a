/*
 * Tests playback from the user's side: each test opens the screen through AppHost, taps rows,
 * buttons and menu items, lets time pass, and checks both AudioService and what the screen shows.
 * AppHost gives every track 1500 ms of audio and a 10 ms prepare, so each acting helper settles
 * the host and advances 100 ms past preparing, and advancing 1600 ms runs a track to its end. The
 * soundboard service is driven separately by its own intents.
 */
package com.jalsaro.suaraadzanmerduoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final AppHost host = new AppHost();
    /**
     * Fetched from the host, so it is the same instance the screen binds to.
     */
    private final AudioService service = host.service(AudioService.class);
    private Audio213002 activity;

    private void open() {
        activity = host.launch().get();
    }

    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out the list at a fixed size makes its rows exist as view holders,
        // so a row can be found by adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Taps a row and lets the track prepare. */
    private void tap(int index) {
        row(index).performClick();
        // idle() delivers the service intents; the 100 ms then covers the 10 ms prepare.
        host.idle();
        host.advance(100);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
        host.advance(100);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private String title() {
        return service.getCurrentItem().title;
    }

    @Test
    public void tappedRowPlays() {
        open();
        tap(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Adzan Madinah", title());
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals("Adzan Madinah", text(R.id.track_title));
        // 1100 ms into the 1500 ms track the position passes 1000 and the clock shows 0:01, since
        // seconds are cut, not rounded.
        host.advance(1100);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Focus is asked for on the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertEquals("Adzan Madinah",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());
        assertEquals(1, notifications());
    }

    @Test
    public void pauseResumesWhereItWasAndNeighboursAndSeek() {
        open();
        tap(0);
        host.advance(500);
        click(R.id.pause);
        // at is where the pause left the track; it must not move while paused.
        int at = service.getPosition();
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, shown(R.id.play));
        // While paused the elapsed time blinks: hidden after the next 500 ms, shown again 500 ms
        // later.
        host.advance(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        host.advance(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        assertEquals(at, service.getPosition());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        host.advance(200);
        // Play resumes from at, not from zero: 300 ms later the position lies between at and at +
        // 500.
        assertTrue(service.getPosition() > at && service.getPosition() < at + 500);
        assertEquals(View.VISIBLE, shown(R.id.pause));

        // Next from row 0 moves to row 1, and prev comes back to row 0.
        click(R.id.next);
        assertEquals("Adzan Madinah", title());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Adzan Makkah", title());
        assertEquals("Adzan Makkah", text(R.id.track_title));

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 1200 ms; the clock then reads 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
        host.idle();
        assertEquals(1200, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void trackEndMovesOnByRepeatAndShuffle() {
        open();
        // With repeat off, the last row ending leaves playback stopped.
        menu(R.id.repeat_mode_off);
        tap(2);
        host.advance(1600);
        assertEquals(AudioService.State.Stopped, service.getState());

        // Repeat single replays the same track.
        menu(R.id.repeat_mode_single);
        tap(1);
        host.advance(1600);
        assertTrue(service.isPlaying());
        assertEquals("Adzan Madinah", title());

        // Repeat all wraps from the last row to the first.
        menu(R.id.repeat_mode_all);
        tap(2);
        host.advance(1600);
        assertTrue(service.isPlaying());
        assertEquals("Adzan Makkah", title());

        menu(R.id.repeat_mode_off);
        List<Integer> order;
        // A shuffle can come out in row order, which would not tell shuffle from plain order, so
        // shuffle is asked for again until it does not.
        do {
            menu(R.id.shuffle_mode_on);
            order = service.getPlaylist().shuffleOrder;
        } while (order.equals(Arrays.asList(0, 1, 2)));
        // A track whose successor in the shuffled order is not the next row.
        int p = order.get(1) != order.get(0) + 1 ? 0 : 1;
        // p picks a track whose shuffled successor is not the next row: for [1, 2, 0], order[1] is
        // order[0] + 1, so p is 1, row 2 is tapped and row 0 should follow.
        tap(order.get(p));
        host.advance(1600);
        // After the track ends, the index and the current item follow the shuffled order.
        assertEquals(order.get(p + 1).intValue(), service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(order.get(p + 1)), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopFromMenuClearsControls() {
        open();
        tap(0);
        host.advance(1100);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // A stopped service reports position -1, while the screen shows 0:00.
        assertEquals(-1, service.getPosition());
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        // Stopping also leaves the foreground state and removes the notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, notifications());
    }

    private void board(String action, Uri data) {
        // Soundboard actions take their own prefix and may carry the track URI as intent data.
        host.app.startService(new Intent("com.example.audioapp.soundboard.action." + action, data,
                host.app, SoundboardService.class));
        host.idle();
        host.advance(100);
    }

    @Test
    public void soundboardWorksOnItsOwnIntents() {
        SoundboardService board = host.service(SoundboardService.class);
        // A one-track playlist built by the expander from parallel arrays.
        Playlist.PlaylistExpander tracks = new Playlist.PlaylistExpander("Audio213002/playlist_689862_245788_213002", "");
        tracks.setTracks(new String[] {"adzan_subuh.wav"}, new String[] {"Adzan Subuh"}, new String[] {""},
                new String[] {"file"});
        board.setPlaylist(tracks.build());
        board("PLAY", null);
        assertTrue(board.isPlaying());
        // Its notification adds the play state to the title.
        assertEquals("Adzan Subuh (playing)",
                shadowOf(shadowOf(board).getLastForegroundNotification()).getContentText().toString());
        host.advance(600);
        assertTrue(board.getPosition() >= 600);
        // PLAY during playback restarts the track from the start rather than going on.
        board("PLAY", null);
        assertTrue(board.isPlaying());
        assertTrue(board.getPosition() <= 100);

        board("PAUSE", null);
        assertTrue(board.isPaused());
        board("PLAY_IF_PAUSED", null);
        assertTrue(board.isPlaying());
        host.advance(500);
        board("REWIND", null);
        assertTrue(board.getPosition() <= 100);
        board("STOP", null);
        assertTrue(board.isStopped());
        assertFalse(board.isTrackLoaded());

        String url = "http://127.0.0.1/adzan.mp3";
        // URL plays the intent's data as a stream and makes it the current item.
        board("URL", Uri.parse(url));
        assertTrue(board.isPlaying());
        assertTrue(board.isStreaming());
        assertEquals(url, board.getCurrentItem().uri);
    }

    @Test
    public void stateRules() {
        open();
        // PAUSE while stopped does nothing and says nothing.
        int sent = shadowOf(host.app).getBroadcastIntents().size();
        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        host.idle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(sent, shadowOf(host.app).getBroadcastIntents().size());
        assertEquals(-1, service.getDuration());

        // A track that fails to prepare stops playback and shows the error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, -1));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Keeps the shadow of the player the service creates, so the error can be raised on it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        tap(0);
        assertEquals(AudioService.State.Preparing, service.getState());
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.idle();
        assertEquals(AudioService.State.Stopped, service.getState());
        // The error message takes the track title's place, and no notification stays.
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(0, notifications());
    }
}
