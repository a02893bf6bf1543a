/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. LOAD reads a playlist file through
 * Playlist.PlaylistFile and checks its age. EXPAND builds a larger playlist from the current one
 * plus four string-array resources. SAVE writes the current playlist to an app-private file.
 * Results go into the static currentPlaylist, and progress is stored as a PlaylistStatus name in
 * SharedPreferences so the static isLoading, isExpanding and isSaving checks can read it without a
 * service instance. CANCEL is seen first on the main thread in onStartCommand, where it flags the
 * loader and expander that the worker is using.
 */
package com.jalsaro.suaraadzanmerduoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio213002_PlaylistManager extends IntentService {

    /**
     * Actions handled in onHandleIntent; CANCEL takes effect earlier, in onStartCommand, and does
     * nothing once it reaches the queue.
     */
    private static final String ACTION_LOAD = "com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, each sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the status
     * name in EXTRA_STATUS so receivers can tell why the job failed.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.example.suaraadzanmerduoffline.Audio213002.PlaylistManager";

    /**
     * Static, so the playlist outlives the service instance and is shared with every caller of
     * getCurrentPlaylist; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read and
     * change them on the main thread.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only set to true, by a CANCEL intent, so it holds for the rest of this instance's lifetime.
     */
    private volatile boolean cancelled = false;

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string must be an enum name
     * as written by setStatus, or valueOf throws.
     */
    static PlaylistStatus loadSavedStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio213002_PlaylistManager() {
        super("Audio213002_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write finishes; any other read or write still
        // in progress is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.state == Playlist.PlaylistFile.FileState.READING) || (loader.state == Playlist.PlaylistFile.FileState.WRITING)) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent is still passed to super, so it is queued like any other intent after
        // the flags have been set here.
        if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING also counts as loading, because an expand produces a new current playlist.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = loadSavedStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (loadSavedStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = loadSavedStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field and persists it with commit, which writes synchronously, so a static
     * status check made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when present, so receivers must allow for either
     * extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio213002_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Audio213002_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio213002_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio213002_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist loadedPlaylist = null;
                // Default age limit is 86,400,000 ms, that is 24 × 60 × 60 × 1000, one day; a
                // value of 0 or less turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ( (filename == null) || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A loader or expander that still reports isActive after its call has returned
                    // is treated as stopped by a cancel, as is the cancelled flag.
                    if ((cancelled) ||
                            ((loader != null) && loader.isActive()) ||
                            ((expander != null) && expander.isActive()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers STALE, NOT_FOUND, ERROR_LOADING and failed reads
                        // alike; all of these take the NOT_LOADED broadcast, and the status extra
                        // tells them apart.
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(Audio213002_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is published before the broadcast goes out, so
                                // receivers can fetch it with getCurrentPlaylist.
                                setCurrentPlaylist(loadedPlaylist);
                                bcastIntent.putExtra(Audio213002_PlaylistManager.EXTRA_FILENAME, filename);
                                sendBroadcast(bcastIntent);
                            }
                        } else {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(Audio213002_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(Audio213002_PlaylistManager.EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(Audio213002_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(bcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.playlistId;
                    // Each id defaults to 0 when missing; all four ids must name string-array
                    // resources for the expand to work.
                    int filesIntId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesIntId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsIntId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesIntId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string; a
                    // missing (null) filename passes this test, but savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.playlistId);
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the original id and name, and the other metadata
                            // fields are copied before expand so the built playlist keeps them.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.playlistId, originalPlaylist.playlistName);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesIntId);
                                String titles[] = resources.getStringArray(titlesIntId);
                                String descriptions[] = resources.getStringArray(descriptionsIntId);
                                String trackTypes[] = resources.getStringArray(trackTypesIntId);

                                expander.sourceName = originalPlaylist.sourceName;
                                expander.tag = originalPlaylist.tag;
                                expander.format = originalPlaylist.format;
                                expander.language = originalPlaylist.language;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result so that a cancelled expand is reported as
                    // cancelled even if it returned a partial playlist.
                    if ((expander != null) && expander.isActive()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(Audio213002_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);
                            bcastIntent.putExtra(Audio213002_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            sendBroadcast(bcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point; a null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the loaded playlist only when the read completes and the file is fresh enough;
     * otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the read so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isActive() || (loader.state==Playlist.PlaylistFile.FileState.FAILED)) {
                    // loading was cancelled or failed
                    playlist = null;
                } else {
                    long fileAge = now - loader.lastModified;
                    // Example: with a limit of 86,400,000 and lastModified 90,000,000 ms before
                    // now, fileAge exceeds the limit, so the status is STALE and null is returned;
                    // a negative age is also treated as STALE.
                    if ((maxAgeMillis>0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                        // it's too old, or fileAge really should never be negative
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is a normal outcome here and is reported through status, not as
                // an IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist, then broadcasts SAVED; invalid input or any IOException falls through
     * to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( (playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader so that onStartCommand and onDestroy see this write, and onDestroy
            // leaves it running because status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            try {
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.WRITING;
                    DataOutputStream out = null;
                    try {
                        // MODE_PRIVATE creates the file in the app's internal storage, or replaces
                        // it if it already exists.
                        out = new DataOutputStream (new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        loader.write(out);
                        loader.state = Playlist.PlaylistFile.FileState.DONE;
                    } catch (IOException e) {
                        loader.state = Playlist.PlaylistFile.FileState.FAILED;
                        throw e;
                    } finally {
                        // Flush sits in its own try so that close still runs if flush throws; an
                        // exception from either one skips the SAVED broadcast.
                        if (out != null) {
                            try {
                                try {
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                            } catch (IOException e) {
                                throw e;
                            }
                        }
                    }
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(Audio213002_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    bcastIntent.putExtra(Audio213002_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(bcastIntent);
                }
                // Returning here keeps a successful save from reaching the error report below.
                return;
            } catch (IOException e) {
                // write or close failed; reported as a save error below
                e.printStackTrace();
            }
        }
        // Reached when the playlist or filename is missing or empty, or when the write, flush or
        // close failed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


}
