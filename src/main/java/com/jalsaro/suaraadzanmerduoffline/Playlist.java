package com.jalsaro.suaraadzanmerduoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current index and play modes. A playlist is known by its id, the
 * folder its bundled tracks come from.
 */
public class Playlist {

    /**
     * SEQUENTIAL plays items in list order; SHUFFLE plays them in shuffleOrder.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum LoadMode {AUTOMATIC}

    /** Why the playlist moves on: the user asked, or the track ended. */
    public enum AdvanceReason {MANUAL, TRACK_COMPLETED}

    public List<AudioItem> items = new ArrayList<>();
    /**
     * Each item index appears once, in play order. move() draws a fresh order whenever its size
     * differs from items.
     */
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

    /**
     * -1 means there is no current item. setCurrentIndex stores only -1 or an index valid at that
     * moment.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /** The playlist a file has read. */
    public Playlist(PlaylistFile file, Context context) {
        // The read playlist's lists are assigned, not copied, so a change through either playlist
        // shows in both. playerState is not taken over and stays Stopped.
        Playlist read = file.playlist;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        playlistId = read.playlistId;
        playlistName = read.playlistName;
        sourcePath = read.sourcePath;
        folder = read.folder;
        expansionType = read.expansionType;
        ownerClassName = read.ownerClassName;
        sourceName = read.sourceName;
        tag = read.tag;
        format = read.format;
        language = read.language;
        currentIndex = read.currentIndex;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current one; an index out of range leaves no current item (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 check, asking about index -1 would report a current item when there is
        // none.
        return currentIndex != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A fresh random order of the item indices in shuffleOrder. */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves the current index on, in the shuffled order when shuffling. A track that ended is played
     * again with ONE_TRACK; past the last track the playlist wraps only with ALL_TRACKS. False when
     * there is no next track, and the index then stays.
     */
    public boolean moveToNext(AdvanceReason reason) {
        // Only a track that ended is repeated. A manual next with ONE_TRACK moves on, and it stops
        // at the last track as with OFF.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /** Moves the current index back; before the first track it wraps only with ALL_TRACKS. */
    public boolean moveToPrevious() {
        return move(-1);
    }

    private boolean move(int step) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Items added or removed since the last shuffle leave the order the wrong size. A new
        // order is drawn, and the old one is lost.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() != count) {
            shuffle();
        }
        // position is the place in play order. With no current item, a step forward lands on the
        // first place (-1 + 1 = 0) and a step back on the last (count - 1). In SHUFFLE, an index
        // missing from shuffleOrder gives -1, so a step forward restarts the order.
        int position = currentIndex == -1 ? (step > 0 ? -1 : count) : orderPosition(currentIndex);
        position += step;
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // With 5 items, 4 + 1 = 5 wraps to (5 + 5) % 5 = 0, and 0 - 1 = -1 wraps to (-1 + 5) %
            // 5 = 4. Adding count first keeps the result of % from being negative.
            position = (position + count) % count;
        }
        // Turns the play position back into an item index.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
        return true;
    }

    private int orderPosition(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    /** Same playlist: the same id from the same source. */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId)
                && ObjectUtils.equal(sourcePath, other.sourcePath);
    }

    /** Playlists keep no shared state, so there is nothing to check across them. */
    public static void checkConsistency() {
    }

    /** True while a network is up, so that the manager can refresh the playlist from its sources. */
    public static boolean isExpandable(Context context) {
        return NetworkUtils.isNetworkAvailable();
    }

    /**
     * Builds a playlist from the four track arrays: each index gives a file (or URL), its title,
     * description and type ("file" or "live").
     */
    public static class PlaylistExpander {

        public enum ExpandState {NOT_EXPANDABLE, PENDING, RUNNING, DONE, CANCELLED}

        /** The playlist's folder, which is also its id. */
        public String path = "";
        /**
         * Volatile, because setTracks reads it without a lock while cancel() may set it from
         * another thread.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName = "";
        public String sourceName = "";
        public String tag = "";
        public String format = "";
        public String language = "";

        private String playlistName = "";
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String playlistName) {
            this.path = playlistId;
            this.playlistName = playlistName;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            // files alone sets the count, and missing titles, descriptions or types become "". A
            // cancel stops the loop and keeps the items added so far.
            for (int i = 0; i < files.length && state != ExpandState.CANCELLED; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.fromName(entry(types, i))));
            }
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        /**
         * Builds the items as a job that cancel() stops early; the expander is then still active.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A second call, or a call after cancel, does nothing. After a cancel mid-way, the
            // RUNNING to DONE step fails and CANCELLED stays.
            if (moveState(ExpandState.PENDING, ExpandState.RUNNING)) {
                setTracks(files, titles, descriptions, types);
                moveState(ExpandState.RUNNING, ExpandState.DONE);
            }
            return this;
        }

        /** Moves the state on only from the given one, so that a cancel from another thread is kept. */
        private synchronized boolean moveState(ExpandState from, ExpandState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Copied, so a later setTracks, which clears items, leaves a built playlist unchanged.
            playlist.items = new ArrayList<>(items);
            playlist.playlistId = path;
            playlist.sourcePath = path;
            playlist.folder = path;
            playlist.playlistName = playlistName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = activityClassName;
            playlist.sourceName = sourceName;
            playlist.tag = tag;
            playlist.format = format;
            playlist.language = language;
            // Draws a shuffleOrder the size of items before the first move.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops an expansion that is pending or running; a finished one stays as it is. */
        public synchronized void cancel() {
            if (state == ExpandState.PENDING || state == ExpandState.RUNNING) {
                state = ExpandState.CANCELLED;
            }
        }

        /** True from the start until the expansion is done: still true when it was cancelled. */
        public boolean isActive() {
            return state == ExpandState.PENDING || state == ExpandState.RUNNING || state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistFile {

        public enum FileState {READING, WRITING, CANCELLED, DONE, FAILED}

        public volatile FileState state = FileState.DONE;
        public long lastModified;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file; FileNotFoundException when there is none. A cancel (state set to
         * CANCELLED) while reading leaves the file active and its playlist unread.
         */
        public void load(Context context, String filename) throws IOException {
            // Set first, so a cancel that arrives during the read can be seen by the checks below.
            state = FileState.READING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = FileState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // Checked before parsing and again before DONE, so a cancel set during the read is
                // never overwritten.
                if (state == FileState.READING) {
                    playlist = fromJson(new JSONObject(text));
                }
            } catch (JSONException | IOException e) {
                state = FileState.FAILED;
                // Read and parse errors both reach the caller as IOException, with the state
                // FAILED.
                throw new IOException("unreadable playlist " + filename, e);
            }
            if (state == FileState.READING) {
                state = FileState.DONE;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // The whole playlist goes out as one UTF-8 JSON text. The stream is neither
                // flushed nor closed here.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** True from the start of a read or write until it is done or failed. */
        public boolean isActive() {
            return state == FileState.READING || state == FileState.WRITING || state == FileState.CANCELLED;
        }

        /**
         * fromJson requires every key written here, so a key added to one method must be added to
         * the other. Enums are stored by name, so renaming a constant stops old files from being
         * read.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("uri", item.uri).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("description", item.description)
                        .put("type", item.type.name()));
            }
            return new JSONObject().put("items", items).put("shuffleOrder", new JSONArray(p.shuffleOrder))
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("playlistId", p.playlistId).put("playlistName", p.playlistName)
                    .put("sourcePath", p.sourcePath).put("folder", p.folder).put("expansionType", p.expansionType)
                    .put("ownerClassName", p.ownerClassName).put("sourceName", p.sourceName).put("tag", p.tag)
                    .put("format", p.format).put("language", p.language).put("currentIndex", p.currentIndex);
        }

        /**
         * Any missing key throws JSONException.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"), o.getString("description"),
                        AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.getString("artist");
                item.album = o.getString("album");
                item.year = o.getString("year");
                p.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playlistId = json.getString("playlistId");
            p.playlistName = json.getString("playlistName");
            p.sourcePath = json.getString("sourcePath");
            p.folder = json.getString("folder");
            p.expansionType = json.getString("expansionType");
            p.ownerClassName = json.getString("ownerClassName");
            p.sourceName = json.getString("sourceName");
            p.tag = json.getString("tag");
            p.format = json.getString("format");
            p.language = json.getString("language");
            // Set last, after the items, so the index is checked against them. An index out of
            // range reads back as -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }
}
