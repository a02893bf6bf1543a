/*
 * Unit tests of Playlist and AudioItem: moving at the ends under each repeat mode, shuffle order,
 * the JSON file round trip, a cancelled expander, and what each kind of item reports. three()
 * builds a three-item playlist in folder "dir" through PlaylistExpander: two bundled files and one
 * live stream, with empty titles and descriptions. next() asserts what moveToNext returned and
 * then gives back the resulting index.
 */
package com.jalsaro.suaraadzanmerduoffline;

import static com.jalsaro.suaraadzanmerduoffline.Playlist.AdvanceReason.*;
import static com.jalsaro.suaraadzanmerduoffline.Playlist.RepeatMode.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist three(Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("dir", "");
        e.repeatMode = repeat;
        String[] none = {"", "", ""};
        return e.expand(new String[]{"a.wav", "b.wav", "http://h/c"}, none, none,
                new String[]{"file", "file", "live"}).build();
    }

    static int next(Playlist p, Playlist.AdvanceReason reason, boolean moved) {
        assertEquals(moved, p.moveToNext(reason));
        return p.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = three(OFF);
        // The first MANUAL move on a new playlist lands on index 0.
        assertEquals(0, next(off, MANUAL, true));
        off.setCurrentIndex(2);
        // With OFF, a completed last track does not move, and previous from index 0 fails.
        assertEquals(2, next(off, TRACK_COMPLETED, false));
        off.setCurrentIndex(0);
        assertFalse(off.moveToPrevious());
        Playlist all = three(ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
        assertEquals(0, next(all, MANUAL, true));
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());
        Playlist one = three(ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 only on TRACK_COMPLETED. A MANUAL move still advances from 1
        // to 2.
        assertEquals(1, next(one, TRACK_COMPLETED, true));
        assertEquals(2, next(one, MANUAL, true));
    }

    @Test
    public void shufflePlaysEveryTrackOnceInShuffleOrder() {
        Playlist p = three(OFF);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> played = new ArrayList<>();
        // Under OFF, moveToNext returns false after the last track in shuffle order, which ends
        // the loop.
        while (p.moveToNext(MANUAL)) {
            played.add(p.getCurrentIndex());
        }
        // The visiting order must equal shuffleOrder. Sorted, it must be 0, 1, 2, so each track
        // plays exactly once.
        assertEquals(p.shuffleOrder, played);
        played.sort(null);
        assertEquals(asList(0, 1, 2), played);
    }

    @Test
    public void fileRoundTripsThePlaylistAsJson() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = three(ALL_TRACKS);
        // Shuffling and setting index 1 make the round trip carry an order and a position that
        // differ from the defaults.
        p.shuffle();
        p.setCurrentIndex(1);
        // Mode 0 is Context.MODE_PRIVATE.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "p.json");
        Playlist back = new Playlist(file, context);
        assertEquals(p.items, back.items);
        assertEquals(p.shuffleOrder, back.shuffleOrder);
        assertEquals(ALL_TRACKS, back.repeatMode);
        assertTrue(back.getCurrentIndex() == 1 && back.isSameAs(p) && "dir".equals(back.folder));
        // The loaded file records the file's own last-modified time.
        assertEquals(context.getFileStreamPath("p.json").lastModified(), file.lastModified);
        try {
            // Loading a file that does not exist throws FileNotFoundException.
            file.load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void cancelledExpanderStaysActiveAndItemsKnowTheirKind() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("dir", "");
        // Cancelling before expanding leaves expand() returning an active expander, yet build()
        // gives zero items.
        e.cancel();
        assertTrue(e.expand(new String[]{"a.wav"}, new String[0], new String[0], new String[0]).isActive());
        assertEquals(0, e.build().size());
        AudioItem asset = three(OFF).getItem(0), live = three(OFF).getItem(2);
        // An upper-case scheme and a trailing slash. The test expects isSame to match it with the
        // lower-case URI without the slash, even when that item's type is null.
        AudioItem remote = new AudioItem("HTTPS://h/c.mp3/", "", "", AudioItem.Type.FILE);
        // A relative name counts as an asset and is neither shareable nor cacheable. The live
        // stream is shareable but not cacheable. The remote https file is cacheable.
        assertTrue(asset.isAsset() && !asset.hasShareableUri() && !asset.isCacheable());
        assertTrue(live.type.isLiveStream() && live.hasShareableUri() && !live.isCacheable());
        assertTrue(remote.isCacheable() && AudioItem.isSame(remote, new AudioItem("https://h/c.mp3", "", "", null)));
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0);
        assertEquals(live, AudioItem.CREATOR.createFromParcel(parcel));
    }
}
