/*
 * Runs the audio screen under Robolectric and checks what the user sees of the playlist against
 * the manager's broadcasts: a first online open, reopening and restarting, offline use, and a
 * manual refresh. broadcasts() is shared with PlaylistManagerTest. It keeps only the last
 * dot-separated word of each manager action and clears the record, so each call reports just what
 * happened since the call before. refreshItem() and rows() read the refresh menu item and the
 * recycler's item count, the two signs of progress the tests compare.
 */
package com.jalsaro.suaraadzanmerduoffline;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

/** The audio screen's playlist as a user meets it: online, again, offline, and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    final AppHost host = new AppHost();

    /** The last words of the manager's broadcasts since the last call. */
    static List<String> broadcasts(AppHost host) {
        List<String> names = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            // Other broadcasts the app sends are skipped, so only the manager's actions are
            // counted.
            if (i.getAction().contains("PlaylistManager")) {
                // Keeps the text after the last dot, e.g. an action ending ".PLAYLIST_SAVED" gives
                // "PLAYLIST_SAVED".
                names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }
        // Clearing here is what makes every call report only the broadcasts since the previous
        // one.
        shadowOf(host.app).clearBroadcastIntents();
        return names;
    }

    static MenuItem refreshItem(Audio213002 screen) {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    static int rows(Audio213002 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void firstOpenOnlineExpandsWithSpinnerAndSaves() {
        Audio213002 screen = Robolectric.buildActivity(Audio213002.class).setup().get();
        Intent expand;
        // Delivers each started service in turn, idling the main looper after each, until it
        // reaches the EXPAND intent, which is held back. String.valueOf turns a null action into
        // "null", so such an intent is delivered rather than crashing the check.
        while (!String.valueOf((expand = shadowOf(host.app).getNextStartedService()).getAction()).endsWith("EXPAND")) {
            host.deliver(expand);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With the EXPAND still undelivered, the refresh item shows an action view, i.e. the
        // spinner.
        assertNotNull(refreshItem(screen).getActionView());
        host.deliver(expand);
        host.idle();
        assertNull(refreshItem(screen).getActionView());
        // The three rows come from the three bundled tracks.
        assertEquals(3, rows(screen));
        // The first broadcast comes from the load that found no saved file, and the expand then
        // saves.
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts(host));
        assertTrue(screen.getFileStreamPath("Audio213002_playlist.json").exists());
    }

    @Test
    public void reopenedLoadsTheFreshFileAndRestartFollowsTheSavedStatus() {
        // The first open writes the playlist file. The broadcasts it caused are dropped so that
        // the reopening is checked on its own.
        host.launch().pause().stop().destroy();
        host.idle();
        broadcasts(host);
        ActivityController<Audio213002> again = host.launch();
        // Reopening finds the fresh file and loads it rather than expanding.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts(host));
        assertEquals(3, rows(again.get()));

        again.pause().stop();
        host.idle();
        again.restart().resume();
        host.idle();
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts(host));

        again.pause().stop();
        host.idle();
        // This unsaved expand leaves the status EXPANDED while the screen is stopped. The list
        // expects a second EXPANDED before the final SAVED, matching the test's claim that a
        // restart follows the saved status.
        host.deliver(PlaylistManagerTest.expand(false));
        again.restart().resume();
        host.idle();
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                broadcasts(host));
    }

    @Test
    public void offlineListsTheBundledTracksWithoutRefresh() {
        // No active network stands for being offline.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Audio213002 screen = host.launch().get();
        assertEquals(3, rows(screen));
        // Offline, there is no refresh item and the manager sends nothing, yet the three bundled
        // tracks still show.
        assertNull(refreshItem(screen));
        assertEquals(asList(), broadcasts(host));
    }

    @Test
    public void refreshExpandsAgainWithSpinner() {
        Audio213002 screen = host.launch().get();
        broadcasts(host);
        // The spinner stays up from the click until idling lets the expand and save finish.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertNotNull(refreshItem(screen).getActionView());
        host.idle();
        assertNull(refreshItem(screen).getActionView());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts(host));
    }
}
