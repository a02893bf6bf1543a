/*
 * Opens Track info from a row's long-press menu and checks the dialogs that follow. A progress
 * dialog shows while the lookup task is queued. Then comes an info dialog built from a bundled
 * track's tags, from a live stream's status page served by a local HttpServer, or from the item
 * alone when nothing answers. Cancelling and recreating are also covered. trackInfo() idles only
 * the main looper, so the task is still pending when it returns, and host.idle() then runs it. The
 * last test calls StreamInfoTask.parse and RemoteTrackInfoTask.doInBackground directly to pin down
 * their parsing rules.
 */
package com.jalsaro.suaraadzanmerduoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final AppHost host = new AppHost();

    /** Long-presses a row and picks Track info; returns the progress dialog, the task still queued. */
    private static Dialog trackInfo(Audio213002 activity, int row) {
        AlertDialog menu = AppHost.longPress(activity, row);
        // Track info is the first entry of the long-press menu.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // Idling only the main looper shows the progress dialog while leaving the lookup
        // unfinished.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view yields null, so a section the dialog omits compares as null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The screen with a live stream first in its playlist, as a saved playlist file can hold one. */
    private Audio213002 withStream(String uri) {
        Audio213002 activity = host.launch().get();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // Inserts the stream at row 0 of the adapter's own playlist. Notifying and advancing 100
        // ms let the list lay it out before it is long-pressed.
        adapter.playlist.items.add(0, new AudioItem(uri, "Radio", "Live", AudioItem.Type.LIVE_STREAM));
        adapter.notifyDataSetChanged();
        host.advance(100);
        return activity;
    }

    @Test
    public void bundledTrackInfo() throws Exception {
        Audio213002 activity = host.launch().get();
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        long offset;
        // The start offset is where this track begins inside the packaged asset data.
        try (android.content.res.AssetFileDescriptor fd = activity.getAssets().openFd(playlist.folder + "/" + playlist.getItem(0).uri)) {
            offset = fd.getStartOffset();
        }
        // Makes Robolectric name every descriptor source "asset@" plus its start offset. The
        // metadata registered under that key then reaches a retriever opened on the asset's
        // descriptor.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, METADATA_KEY_TITLE, "Tagged");
        trackInfo(activity, 0);
        host.idle();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String nl = System.lineSeparator();
        // The item's title, a blank line, then the tagged title.
        assertEquals("Adzan Makkah" + nl + nl + "Tagged", text(info, R.id.title_text));
        assertEquals("Call to prayer in the style of Makkah", text(info, R.id.description_text));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(info.isShowing());
    }

    @Test
    public void liveStreamInfo() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Answers 200 only when the User-Agent begins with "Mozilla/", and 403 otherwise. The
            // expected info therefore also shows that the request carries such a header.
            boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/");
            // Seven comma-separated fields, the title last and keeping its own commas. From the
            // expected text below: 12 listeners, status 1 (Online), peak 30, max 100, 9 unique,
            // bitrate 128, then the song title.
            byte[] page = "<html><body>12,1,30,100,9,128,Song, with commas</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(browser ? 200 : 403, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Audio213002 activity = withStream("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            trackInfo(activity, 0);
            host.idle();
            Dialog info = ShadowDialog.getLatestDialog();
            String nl = System.lineSeparator();
            assertEquals("Radio" + nl + nl + "Song, with commas", text(info, R.id.title_text));
            assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void streamServerNotAnswering() throws Exception {
        int port;
        // Binds a free port and closes it at once, so connecting to it finds no listener.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        Audio213002 activity = withStream("http://127.0.0.1:" + port + "/");
        trackInfo(activity, 0);
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio", text(info, R.id.title_text));
        // With no answer, the status section is hidden, and the title and description come from
        // the item.
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("Live", text(info, R.id.description_text));
    }

    @Test
    public void cancelThenRotate() {
        ActivityController<Audio213002> controller = host.launch();
        Dialog progress = trackInfo(controller.get(), 1);
        // Cancelling the progress dialog must stop any info dialog from following it.
        progress.cancel();
        host.idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());

        trackInfo(controller.get(), 1);
        host.idle();
        Dialog before = ShadowDialog.getLatestDialog();
        // Recreated while the info dialog for row 1 is showing.
        controller.recreate();
        host.idle();
        // Robolectric's showDialog keeps no managed dialogs, so the test reopens the one that was
        // showing, as Android's restoreManagedDialogs does (onCreateDialog, onPrepareDialog, show).
        controller.get().showDialog(2);
        Dialog after = ShadowDialog.getLatestDialog();
        // A new dialog instance, but with the same content for row 1.
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals("Adzan Madinah", text(after, R.id.title_text));
    }

    @Test
    public void statusPageAndTagRules() {
        // Status 0 still parses. The title keeps its spaces and commas: "A, B,C".
        StreamMetadata page = StreamInfoTask.parse("<html><body>3,0,5,50,2,64,A, B,C</body></html>");
        assertEquals("A, B,C", page.getSongTitle());
        assertEquals(0, page.streamStatus);
        assertEquals(64, page.bitrate);
        // Plain text with no markup is accepted, along with a leading space and a trailing
        // newline.
        assertEquals("Plain", StreamInfoTask.parse(" 1,1,1,1,1,1,Plain\n").getSongTitle());
        // Fewer than seven fields, an empty body, an empty string or a non-numeric first field all
        // return the shared empty instance.
        for (String bad : new String[]{"<body>3,1,5,50</body>", "<body></body>", "", "x,1,5,50,2,64,T"}) {
            assertSame(bad, StreamMetadata.empty(), StreamInfoTask.parse(bad));
        }

        String url = "http://127.0.0.1/a.mp3";
        // Called directly on the test thread. With no metadata for the URL, the result is the
        // empty instance.
        assertSame(StreamMetadata.empty(), new RemoteTrackInfoTask(null).doInBackground(url));
        // The tag gives 128000 bits per second, which the task reports as 128, and the missing
        // title tag gives an empty title.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_BITRATE, "128000");
        StreamMetadata tags = new RemoteTrackInfoTask(null).doInBackground(url);
        assertEquals(128, tags.bitrate);
        assertEquals("", tags.getSongTitle());
    }
}
