/*
 * Tests the audio cache service end to end through AppHost: each test starts the service with an
 * intent, lets the host settle, then checks the cache's state, the files on disk and the
 * broadcasts seen. A receiver registered before each test records every cache broadcast into
 * events in arrival order. A local HttpServer stands in for remote tracks, counting requests and
 * keeping the last Accept header.
 */
package com.jalsaro.suaraadzanmerduoffline;

import static com.jalsaro.suaraadzanmerduoffline.CacheItem.CacheStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions and extras use both prefixes: DOWNLOAD, DELETE, CANCEL and FROM_URI take J, while
     * save, load, the broadcasts and the other extras take X.
     */
    static final String X = "com.example.suaraadzanmerduoffline.", J = "com.jalsaro.suaraadzanmerduoffline.";
    /**
     * SCREEN_FILE is the map file the screen loads at launch, as the screen test asserts.
     */
    static final String FROM = J + "extra.FROM_URI", FILE = X + "extra.FILENAME", SCREEN_FILE = "Audio213002_cache.dat";
    static final byte[] DATA = "ID3 track bytes".getBytes();

    AppHost host;
    AudioCacheService cache;
    final List<String> events = new ArrayList<>();
    HttpServer server;
    int requests;
    String accept;

    @Before
    public void listen() {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR STATUS_CHANGE SAVED LOADED DELETED".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + a);
        }
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // A broadcast with a STATUS extra is recorded as "=" plus the status, e.g.
                // "=QUEUED"; any other is recorded as its action's last segment, e.g.
                // "DOWNLOADED".
                String status = i.getStringExtra(X + "extra.STATUS");
                events.add(status != null ? "=" + status : i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port; one server per test serves every path,
            // each path added as its own context.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, int code, String type, byte[] body) throws IOException {
        return serve(path, ex -> {
            requests++;
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", type);
            // The body's length is sent as a fixed content length, so the 404 case still sends the
            // track bytes and only the status code tells it apart.
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    void start(String action, String key, String value) {
        // startService only queues the intent; idle() delivers it and runs the service's tasks
        // until nothing is left, so the asserts that follow see the finished result.
        host.app.startService(new Intent(action).setClass(host.app, AudioCacheService.class).putExtra(key, value));
        host.idle();
    }

    void download(String uri) {
        start(J + "AudioCache.action.DOWNLOAD", FROM, uri);
    }

    void saveFile(String name, String uri) {
        // Writes a map file with one downloaded entry by handing it straight to AudioCacheSaver,
        // then clears events so only what follows is seen.
        AudioCacheMap map = new AudioCacheMap();
        map.setItemPath(uri, "/x/a.mp3");
        map.setItemDownloaded(uri, true);
        host.deliver(new Intent(host.app, AudioCacheSaver.class).putExtra(X + "extra.AUDIO_CACHE", map).putExtra(FILE, name));
        host.idle();
        events.clear();
    }

    @Test
    public void downloadsTrackIntoCacheFolderOnce() throws Exception {
        String uri = serve("/a.mp3", 200, "audio/mpeg", DATA);
        download(uri);
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertEquals(asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED"), events);
        assertTrue(cache.isInCache(uri));

        events.clear();
        // A second download of a cached track is answered from the cache, and no new request
        // reaches the server.
        download(uri);
        assertEquals(asList("=READY", "ALREADY_IN_CACHE"), events);
        assertEquals(1, requests);
    }

    @Test
    public void refusedDownloadsEndInErrorWithoutFile() throws Exception {
        // Two refusals: a page served as HTML, and a 404 that carries an audio content type.
        for (String uri : new String[] {serve("/page", 200, "text/html; charset=utf-8", DATA), serve("/gone.mp3", 404, "audio/mpeg", DATA)}) {
            download(uri);
            assertEquals(ERROR, cache.getStatus(uri));
            assertFalse(cache.isInCache(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        assertEquals("ERROR", events.get(events.size() - 1));
        // Neither refusal leaves a partial file in the cache folder.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download is not even recorded, and requests stays at the two
        // made by the refused downloads.
        shadowOf(cm).setActiveNetworkInfo(null);
        String uri = serve("/a.mp3", 200, "audio/mpeg", DATA);
        download(uri);
        assertFalse(cache.hasItem(uri));
        assertEquals(2, requests);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        FileDownloader downloader = host.service(FileDownloader.class);
        // An array, so the handler can read the URL that serve returns only after the handler is
        // built.
        String[] uri = new String[1];
        uri[0] = serve("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Promises 100000 bytes and sends 1000, then cancels through FileDownloader from the
            // handler's own thread while the transfer is still open.
            ex.sendResponseHeaders(200, 100000);
            OutputStream out = ex.getResponseBody();
            try {
                out.write(new byte[1000]);
                out.flush();
                downloader.onStartCommand(new Intent(J + "FileDownloader.action.CANCEL").putExtra(FROM, uri[0]), 0, 99);
                // Once the cancel has closed the connection this write can fail; the catch lets
                // the handler still close the exchange.
                out.write(new byte[99000]);
            } catch (IOException closedByCancel) {
            }
            ex.close();
        });
        download(uri[0]);
        assertEquals(CANCELLED, cache.getStatus(uri[0]));
        assertFalse(cache.isInCache(uri[0]));
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void savedCacheLoadsBack() {
        String uri = "http://h/a.mp3";
        cache.setItemPath(uri, "/x/a.mp3");
        cache.setItemDownloaded(uri, true);
        // A null name on save and an empty name on load both resolve to the same default file, as
        // the lastLoadedFile assertion shows.
        start(X + "AudioCache.action.SAVE_CACHE", FILE, null);
        // Swaps in an empty map so only the load can bring the entry back.
        cache.cache = new AudioCacheMap();
        start(X + "AudioCache.action.LOAD_CACHE", FILE, "");
        assertEquals(asList("SAVED", "LOADED"), events);
        assertEquals("com.example.suaraadzanmerduoffline_cache.dat", cache.lastLoadedFile);
        assertTrue(cache.isInCache(uri));
        assertEquals("/x/a.mp3", cache.getFilePath(uri));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable((AudioCacheMap) cache.cache, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        assertEquals("/x/a.mp3", copy.getFilePath(uri));
        assertTrue(copy.isInCache(uri));

        // A missing file ends in ERROR and leaves lastLoadedFile at the last good load.
        start(X + "AudioCache.action.LOAD_CACHE", FILE, "missing.dat");
        assertEquals("ERROR", events.get(2));
        assertEquals("com.example.suaraadzanmerduoffline_cache.dat", cache.lastLoadedFile);
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = "http://h/d.mp3";
        File file = new File(cache.generatePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), DATA);
        cache.setItemPath(uri, file.getPath());
        cache.setItemDownloaded(uri, true);
        start(J + "AudioCache.action.DELETE", FROM, uri);
        assertFalse(file.exists());
        // Deleting resets the item to READY rather than dropping it.
        assertEquals(READY, cache.getStatus(uri));
        assertFalse(cache.isInCache(uri));
        assertEquals(asList("=READY", "DELETED"), events);
    }

    @Test
    public void screenLoadsItsCacheFileOnStartAndMarksThePlayingTrack() {
        saveFile(SCREEN_FILE, "http://h/a.mp3");
        ActivityController<Audio213002> screen = host.launch();
        assertEquals(SCREEN_FILE, cache.lastLoadedFile);
        assertTrue(cache.isInCache("http://h/a.mp3"));

        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        // 100 ms covers the 10 ms prepare time AppHost sets.
        host.advance(100);
        // A full stop and restart of the screen keeps the playing mark on the tapped track, which
        // the cache keys by its asset name.
        screen.pause().stop().restart().resume();
        host.idle();
        assertEquals(PLAYING, cache.getStatus("adzan_madinah.wav"));
    }

    @Test
    public void receiversIgnoreOtherResultsAndLoadAfterSave() {
        // A download result for a URI the cache never queued and a load for a file it never asked
        // for are both ignored.
        host.app.sendBroadcast(new Intent(X + "FileDownloader.broadcast.DOWNLOADED").putExtra(FROM, "http://h/b.mp3"));
        host.app.sendBroadcast(new Intent(X + "AudioCacheLoader.broadcast.LOADED").putExtra(FILE, "other.dat")
                .putExtra(X + "extra.AUDIO_CACHE", new AudioCacheMap()));
        host.idle();
        assertFalse(cache.hasItem("http://h/b.mp3"));
        assertEquals("", cache.lastLoadedFile);
        assertEquals(asList(), events);

        saveFile(SCREEN_FILE, "http://h/a.mp3");
        // Marks another file as last loaded; the events and the existing other.dat show launch
        // saves under that name before loading the screen's file.
        cache.lastLoadedFile = "other.dat";
        host.launch();
        assertEquals(asList("SAVED", "LOADED"), events);
        assertEquals(SCREEN_FILE, cache.lastLoadedFile);
        assertTrue(host.app.getFileStreamPath("other.dat").exists());

        // A load asked for during a save starts only once the save has ended.
        events.clear();
        cache.saveCache("other.dat");
        cache.loadCache(SCREEN_FILE);
        // Only the save has been started; the load waits in the service until the save ends.
        Intent save = shadowOf(host.app).getNextStartedService();
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.deliver(save);
        host.idle();
        assertEquals(asList("SAVED", "LOADED"), events);
    }
}
