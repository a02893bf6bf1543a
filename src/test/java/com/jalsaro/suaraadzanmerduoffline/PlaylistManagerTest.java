/*
 * Drives the playlist manager service by delivering LOAD, EXPAND, SAVE and CANCEL intents through
 * AppHost, then checks the status the manager saved and the broadcasts it sent. intent() builds an
 * explicit intent naming the manager class and carrying a FILENAME extra. expand() also resets the
 * manager's current playlist and adds the four track array ids. run() delivers one intent and
 * compares both results. Each test depends on the order of its steps, because every step starts
 * from the file and status the one before it left.
 */
package com.jalsaro.suaraadzanmerduoffline;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The playlist manager on its own intents, and the playlist rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix, with the action word appended by intent(). Unlike EXTRA, it carries an
     * "Audio213002." segment.
     */
    static final String PM = "com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.action.";
    static final String EXTRA = "com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.";
    /**
     * The one file name that loads, saves and saving expands all use in these tests.
     */
    static final String FILE = "Audio213002_playlist.json";

    final AppHost host = new AppHost();

    static Intent intent(String action, String filename) {
        return new Intent(PM + action).setClassName("com.jalsaro.suaraadzanmerduoffline",
                Audio213002_PlaylistManager.class.getName()).putExtra(EXTRA + "FILENAME", filename);
    }

    /** An expand of the screen's (empty) playlist from its four arrays. */
    static Intent expand(boolean save) {
        // Resets the manager's static current playlist to an empty one for folder "Audio213002",
        // so each expand starts from nothing rather than from what an earlier run left behind.
        Audio213002_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio213002", "").build());
        return intent("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio213002_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio213002_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio213002_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio213002_track_types);
    }

    /** Hands the manager the intent; checks the status it ends in and its broadcasts. */
    void run(Intent intent, PlaylistStatus status, String... broadcasts) {
        host.deliver(intent);
        assertEquals(status, Audio213002_PlaylistManager.loadSavedStatus(host.app));
        // broadcasts() clears the recorded intents after reading them, so each run compares only
        // the broadcasts its own intent caused.
        assertEquals(asList(broadcasts), PlaylistScreenTest.broadcasts(host));
    }

    @Test
    public void loadExpandAndSaveEndInTheirStatus() {
        // A LOAD with a null file name fails with ERROR. With FILE it is NOT_FOUND here, because
        // nothing has been saved yet.
        run(intent("LOAD", null), PlaylistStatus.ERROR_LOADING, "ERROR");
        run(intent("LOAD", FILE), PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");
        run(expand(false), PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED");
        // expand(false) must not write the file. Only the SAVE that follows creates it.
        File file = host.app.getFileStreamPath(FILE);
        assertFalse(file.exists());
        run(intent("SAVE", FILE), PlaylistStatus.SAVED, "PLAYLIST_SAVED");
        // Captured after SAVE so the next LOAD can be compared item by item with what was written.
        Playlist saved = Audio213002_PlaylistManager.getCurrentPlaylist();
        run(intent("LOAD", FILE), PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        assertEquals(saved.items, Audio213002_PlaylistManager.getCurrentPlaylist().items);
        // Back-dates the file by two days (2 × 86,400,000 ms), so the next LOAD reports STALE and
        // PLAYLIST_NOT_LOADED instead of loading it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        run(intent("LOAD", FILE), PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
        // A saving expand broadcasts EXPANDED and then SAVED, and rewrites the file with a current
        // time, so the LOAD after it is FRESH again.
        run(expand(true), PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        run(intent("LOAD", FILE), PlaylistStatus.FRESH, "PLAYLIST_LOADED");
    }

    @Test
    public void cancelEndsALoadOrAnExpand() {
        run(expand(true), PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // The CANCEL goes to the service instance's onStartCommand directly. The asserts expect
        // its effect to carry to both the LOAD and the EXPAND that follow, each ending cancelled
        // with ERROR.
        Audio213002_PlaylistManager manager = host.service(Audio213002_PlaylistManager.class);
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        run(intent("LOAD", FILE), PlaylistStatus.CANCELLED_LOADING, "ERROR");
        run(expand(true), PlaylistStatus.CANCELLED_EXPANDING, "ERROR");
    }
}
