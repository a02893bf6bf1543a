package com.jalsaro.suaraadzanmerduoffline;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with its current index and play modes. SKELETON: to be completed (issue 4).
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum LoadMode {AUTOMATIC, MANUAL}

    /** Why the playlist moves on: the user asked, or the track ended. */
    public enum AdvanceReason {MANUAL, TRACK_COMPLETED}

    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String playlistId = "";
    public String playlistName = "";
    public String sourcePath = "";
    public String folder = "";
    public String expansionType = "";
    public String ownerClassName = "";
    public AudioService.State playerState = AudioService.State.Stopped;
    public String sourceName = "";
    public String tag = "";
    public String format = "";
    public String language = "";

    public Playlist() {
    }

    public Playlist(PlaylistFile file, Context context) {
    }

    public int size() {
        return items.size();
    }

    /** The item at index, null when the index is out of range. */
    public AudioItem getItem(int index) {
        return null;
    }

    public String getItemUri(int index) {
        return null;
    }

    public int getCurrentIndex() {
        return -1;
    }

    public void setCurrentIndex(int index) {
    }

    public boolean isCurrentIndex(int index) {
        return false;
    }

    public boolean isValidIndex(int index) {
        return false;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    /** A fresh random permutation of the item indices in shuffleOrder. */
    public void shuffle() {
    }

    /**
     * Moves the current index on by the shuffle and repeat modes; false when there is no next
     * track (repeat OFF past the last one).
     */
    public boolean moveToNext(AdvanceReason reason) {
        return false;
    }

    public boolean moveToPrevious() {
        return false;
    }

    /** Same playlist: same id and same source. */
    public boolean isSameAs(Playlist other) {
        return false;
    }

    public static void checkConsistency() {
    }

    /** True while a network is up, so the manager can refresh the playlist from its sources. */
    public static boolean isExpandable(Context context) {
        return false;
    }

    /**
     * Builds playlists from the four track arrays.
     */
    public static class PlaylistExpander {

        public enum ExpandState {NOT_EXPANDABLE, PENDING, RUNNING, DONE, CANCELLED}

        public String path = "";
        public volatile ExpandState state = ExpandState.PENDING;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName = "";
        public String sourceName = "";
        public String tag = "";
        public String format = "";
        public String language = "";

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String playlistName) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            return this;
        }

        public Playlist build() {
            return new Playlist();
        }

        public void cancel() {
        }

        public boolean isActive() {
            return false;
        }
    }

    /**
     * Reads and writes a playlist as JSON.
     */
    public static class PlaylistFile {

        public enum FileState {READING, WRITING, CANCELLED, DONE, FAILED}

        public volatile FileState state = FileState.DONE;
        public long lastModified;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
        }

        public void load(Context context, String filename) throws IOException {
        }

        public void write(DataOutputStream out) throws IOException {
        }

        public boolean isActive() {
            return false;
        }
    }
}
