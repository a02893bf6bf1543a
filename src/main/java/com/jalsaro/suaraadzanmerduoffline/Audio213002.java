/*
 * Shows one audio playlist, drives playback through a bound audio service and keeps per-track
 * cache records in step through a bound cache service. onStart binds both services and registers
 * receivers for player, ringtone and playlist-manager broadcasts, and onStop saves, cancels,
 * unbinds and unregisters, so those two methods must stay paired. The playlist is either built at
 * once from resource arrays in onCreate, or loaded or expanded by a playlist-manager service that
 * answers by broadcast, after which the activity hands it to the audio service. Shuffle and repeat
 * modes live in shared preferences and are copied to both the local and the service playlists.
 * Context-menu actions set a track as a system sound after settings and storage permission checks,
 * share it, show its info in managed dialogs, or manage cached downloads.
 */
package com.jalsaro.suaraadzanmerduoffline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for its own control-button clicks and for the track clicks and context-menu requests of
 * PlaylistAdapter, which refreshPlaylistView creates with this activity passed as both listeners.
 */
public class Audio213002 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean defaultToTop = true;

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable passes it
     * this activity and a fixed theme key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so the null check is what keeps a single registration per
     * start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is created each time the cache service connects and is cancelled in onStop before
     * unbinding; its background pass reads this activity's playlist and service fields directly.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * True while the track-info dialog (id 2) should be visible. It is saved across recreation,
     * and when set onCreate loads the playlist with a max age of 0 instead of the usual allowance.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0
     * for each new result.
     */
    int trackInfoScrollY;
    /**
     * The info-dialog strings are written by fillTrackInfo, saved and restored by key, and shown
     * by onPrepareDialog section by section, each section only when its string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the fetch, cleared when a result is shown or the fetch is cancelled, and saved so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so that cancelling the progress dialog and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URI of the last stream whose info fetch gave no metadata; isNewTrackInfoHtml compares
     * against it so that stream is not fetched again. Being volatile, a write made by one thread
     * is visible to reads on another.
     */
    volatile String lastTrackInfoHtml;

    /**
     * Last text put into the title view by setTrackTitle. It is compared with the no_track string
     * to decide whether to blank the title when playback stops, and it is saved and restored with
     * instance state.
     */
    private String statusText;
    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true and null otherwise; a null item
     * makes startRefreshAnimation only record the request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the playlist comes through the manager service rather than being built from resource
     * arrays in place; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * false.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once it finds the item.
     */
    private boolean refreshAnimating;
    /**
     * Request to start track 0 once both the playlist and the service are ready; the service
     * connection and refreshPlaylistView each clear it after acting on it, and onCreate clears it
     * at start.
     */
    private boolean refreshPending;
    /**
     * Set while a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The control views are found lazily with findViewById and cached; onStop and playTrackAt drop
     * some of them so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last toolbar color received in onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when no entry matches and is used to fetch the fallback share title.
     */
    int activityIndex = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Highlight tints active controls and dim tints inactive mode indicators; applyThemeColors
     * replaces both from the toolbar theme or from a supplied content color.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

    /**
     * Set when the player connection reports connected and cleared in onDestroy. Binding is
     * asynchronous, so nearly every path that uses it checks for null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The cache menu actions call it directly when present
     * and fall back to start-service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The activity's current playlist. When it matches the service's playlist it can be replaced
     * by the service's own instance, after which changes made through either are seen by both.
     */
    private Playlist playlist;
    /**
     * Refreshed from the podcast preferences each time the activity starts.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore pendingCacheState;
    /**
     * serviceBinding marks a player bind request in flight and serviceBound a live connection;
     * onStart binds only when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Guards both the cache bind in onStart and the cache unbind in onStop.
     */
    private boolean cacheServiceBound;

    /**
     * Switches for the context-menu set-as-sound and share entries and for the share toolbar item;
     * all start true and are read when the menus are built and when their items are chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionShown = true;

    /**
     * The set-as-sound request code (1 ringtone, 2 notification, 3 alarm) and track index, kept
     * across the permission dialogs and the system settings screen; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Next visibility the blink task applies to the current-time view.
     */
    private boolean progressBlinkVisible = false;

    /**
     * Created on the thread that creates the activity, the main thread, so runnables posted to it
     * run there and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Set up in onCreate; the adapter is attached later by refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toggles the current time view while playback is paused.
    private Blinker progressBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            // Each run shows the time view if the flag is set and hides it otherwise, then inverts
            // the flag, so successive runs alternate; nothing happens until the time view has been
            // looked up.
            if (currentTimeView != null) {
                if (progressBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlinkVisible = !progressBlinkVisible;
            }
        }

    });

    /**
     * Builds share text for a track. A title with no artist, album or year stays bare; otherwise
     * those present follow in parentheses, comma-separated, e.g. title T, artist A and album B
     * give "T (A, B)". With a shareable URI the URI is appended after a space. The result is
     * wrapped as the format argument of the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String title = "";

        if (track != null) {
            title = track.title;
            // A missing title falls back to the URI alone; artist, album, year and the URI suffix
            // are not added in this branch, and a missing URI as well leaves the text empty.
            if (title == null || title.length() <= 0) {
                String defaultTitle = track.uri;
                if (defaultTitle == null || defaultTitle.length() <= 0) {
                    title = "";
                } else {
                    title = track.uri;
                }
            } else {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one part is present, and every part after
                // the first is preceded by a comma and space; e.g. only album B and year Y give "T
                // (B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String infoLine = title + " (";
                    if (hasArtist) {
                        infoLine += artist;
                        if (hasAlbum) {
                            infoLine += ", " + album;
                        }
                        if (hasYear) {
                            infoLine += ", " + year;
                        }
                    } else if (hasAlbum) {
                        infoLine += album;
                        if (hasYear) {
                            infoLine += ", " + year;
                        }
                    } else if (hasYear) {
                        infoLine += year;
                    }
                    infoLine += ")";
                    title = infoLine;
                }

                // The URI is separated by a space unless the text built so far is empty.
                if (track.hasShareableUri()) {
                    String urlInfo = "";
                    if (title.length() > 0) {
                        urlInfo = " ";
                    }
                    urlInfo += track.uri;
                    title += urlInfo;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the request so a later permission result can finish it. Without write-storage
     * permission it either explains first in a confirm dialog, when the platform says a rationale
     * should be shown, or asks directly; onRequestPermissionsResult then completes the work. With
     * permission already granted it applies the sound type at once and clears the pending request.
     */
    private void checkStoragePermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener, so which tells them
                                // apart; only OK goes on to the system permission request with the
                                // stored code, and any other button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio213002.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            // Dismissing the dialog by back or outside touch drops the pending
                            // request as well.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }

                        });

            } else {
                // The request code doubles as the sound type, so onRequestPermissionsResult can
                // tell which type to set when the answer arrives.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes map 1 to ringtone, 2 to notification and 3 to alarm, matching the
                // context-menu group IDs; any other code sets nothing.
                case 1: {
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared only on this synchronous path; the request paths above leave the fields set
            // for the result callback.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the max age along
     * for the manager to judge the saved copy; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillis) {
        Intent loadPlaylistIntent = new Intent("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.action.LOAD", null, this, Audio213002_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.FILENAME", "Audio213002_playlist.json");
        loadPlaylistIntent.putExtra("com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Fills the dialog strings from a track and optional stream metadata. With real metadata the
     * title gets the current song after a blank line, and the statistics block lists status,
     * current and unique listeners, peak, max and bitrate, one per line. Without it the statistics
     * block is empty. Artist, album and year are always emptied, so only title, statistics and
     * description can show.
     */
    private void fillTrackInfo(AudioItem itemInfo, StreamMetadata metadata) {
        // The empty case is detected by comparing references with what StreamMetadata.empty()
        // returns, not by content.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");

            String songTitle = metadata.getSongTitle();
            // length() is called on getSongTitle's result, so it must be non-null; an empty song
            // title leaves the plain item title.
            if (songTitle.length() > 0) {
                trackInfoTitle = itemInfo.title + lineBreak + lineBreak + metadata.getSongTitle();
            } else {
                trackInfoTitle = itemInfo.title;
            }

            // Any nonzero stream status counts as online.
            String status  = metadata.streamStatus != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);

            trackInfoShoutcast = status + lineBreak +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = itemInfo.title;
            trackInfoShoutcast = "";
        }
        // These three are blanked on every call, so values restored from a saved state are
        // overwritten by the next fetch.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = itemInfo.description;
    }

    /**
     * End point of every track-info fetch. It clears the loader fields, then posts the dialog work
     * to the handler so it runs on the main thread: remove the progress dialog (id 3), fill the
     * strings, reset scroll and show the info dialog (id 2).
     */
    private void showTrackInfo(final AudioItem itemInfo, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(itemInfo, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only a new URI that produced no metadata is remembered, so a stream that did
                    // return metadata is fetched again on the next request.
                    if (isNewTrackInfoHtml(itemInfo.uri) && (metadata == null || metadata == StreamMetadata.empty())) {
                        lastTrackInfoHtml = itemInfo.uri;
                    }
                }

            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is already set; SEQUENTIAL and any
     * other value reset the shuffle drawable and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service playlist, the indicator and the
     * preferences, then shows the message if one is given. The local playlist is shuffled first so
     * its order can be handed to the service playlist; the options menu passes null to skip the
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service playlist.
                boolean orderCopied = false;
                // The local order is reused when it exists and the service list is null, empty or
                // the same length, e.g. 10 order entries for 10 service items are copied, while 10
                // against 12 makes the service playlist shuffle itself. Copying into a new
                // ArrayList keeps later changes to one order out of the other.
                if (playlist != null && playlist.shuffleOrder != null
                        && (svcPlaylist.items == null || svcPlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == svcPlaylist.items.size())) {
                    svcPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE in the shared AudioActivity preferences, which getShuffleMode
        // reads back; commit writes synchronously before returning.
        SharedPreferences prefs = getSharedPreferences("com.jalsaro.suaraadzanmerduoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and highlights it; ALL_TRACKS uses the plain
     * repeat drawable highlighted; OFF and any other value use the plain drawable dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Follows the same steps as setShuffleMode for repeat: service, local playlist, indicator,
     * REPEAT_MODE preference and optional toast. The service is told through its own setRepeatMode
     * instead of by writing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.jalsaro.suaraadzanmerduoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel both report to the same click listener, so callers switch on which; back or
     * outside-touch dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesListener);
        builder.setNegativeButton(android.R.string.cancel, yesListener);
        builder.setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the argument is true and the
     * service is playing this activity's playlist; callers pass true for Preparing and Playing,
     * false for Stopped and Paused, or the service's isPlaying result.
     */
    private void updatePlayPauseButtons(boolean animate) {
        boolean showPause = animate && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service maps the URI to.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private boolean isNewTrackInfoHtml(String uri) {
        // True when the URI differs from the last stream whose page gave no info. A null URI is
        // never treated as new.
        return uri != null && !uri.equals(lastTrackInfoHtml);
    }

    /**
     * Stores the pending request, then on OK opens the system screen for modifying system settings
     * with request code 50. onActivityResult re-checks access and continues with the storage step;
     * Cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI limits the settings screen to this app's own
                                // entry.
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.jalsaro.suaraadzanmerduoffline"));
                                Audio213002.this.startActivityForResult(writeSettingsIntent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Background pass that brings cache records in line with the device: cached records whose file
     * is missing are marked not downloaded, queued downloads start when network settings allow,
     * and the current track's status follows the player. It returns whether anything changed; the
     * activity field must be set before execute, as the cache connection does.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio213002 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean didSomething = false;

            // With no playlist or no cache service the pass does nothing and reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only media still counts as available, because checking that a cached file
                // exists only needs reads.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

                // Read once per pass, so every queued item in this pass sees the same answer.
                boolean satisfiesSyncSettings = NetworkUtils.isDownloadAllowed();

                int i, count;
                AudioItem downloadItem, currentItem;
                String downloadUri;
                boolean isCurrentPlaylist, currentTrack;
                CacheItem cacheItem;
                CacheItem.CacheStatus cacheStatus;

                // With the player bound, statuses can also be set from what is playing; the branch
                // without a player only corrects the downloaded flag.
                if (activity.audioService != null) {
                    // Play statuses apply only when the service is on this same playlist;
                    // otherwise AudioItem.empty() takes the place of the current item.
                    isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    count = activity.playlist.size();
                    // isCancelled is checked on every iteration, so the cancel in onStop ends the
                    // loop early.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        downloadItem = activity.playlist.getItem(i);
                        if (downloadItem != null) {
                            downloadUri = downloadItem.uri;

                            currentTrack = false;
                            // The current track is matched by normalized URI, ignoring case, so
                            // two spellings that normalize alike count as the same track.
                            if (currentItem != null && downloadItem.uri != null && currentItem.uri != null) {
                                currentTrack = AudioItem.normalizeUri(downloadItem.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(currentItem.uri));
                            }

                            if (activity.audioCacheService.isInCache(downloadUri)) {
                                cacheItem = activity.audioCacheService.getItem(downloadUri);
                                // A record marked cached is flipped to not downloaded when storage
                                // is not mounted or its file is gone.
                                if (cacheItem.cached &&
                                        !(externalStorageAvailable && activity.isCachedFileAvailable(downloadUri))) {
                                    activity.audioCacheService.setItemDownloaded(downloadUri, false);
                                    didSomething = true;
                                }

                                cacheStatus = cacheItem.status;
                                // A queued item starts downloading only when sync settings allow
                                // it and it is cacheable and not a live stream; both flags to
                                // downloadAudio are false here.
                                if (satisfiesSyncSettings && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(downloadItem.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    // A record still marked playing or streaming that is not the
                                    // current track of the service's playlist is set to stopped,
                                    // so only the current track keeps a play status.
                                    if (!isCurrentPlaylist || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(downloadUri, CacheItem.CacheStatus.STOPPED);
                                        didSomething = true;
                                    }
                                }
                            }

                            // Runs after the checks above, so the current track's status is
                            // overwritten to match the player; a player neither playing nor paused
                            // leaves the record as it is.
                            if (isCurrentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(downloadUri, CacheItem.CacheStatus.STREAMING);
                                        didSomething = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(downloadUri, CacheItem.CacheStatus.PLAYING);
                                        didSomething = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(downloadUri, CacheItem.CacheStatus.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }

                /* We don't have an audio service instance... */
                } else {
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        downloadItem = activity.playlist.getItem(i);
                        if (downloadItem != null) {
                            downloadUri = downloadItem.uri;
                            if (activity.audioCacheService.isInCache(downloadUri)) {
                                cacheItem = activity.audioCacheService.getItem(downloadUri);
                                if (cacheItem.cached &&
                                        !(externalStorageAvailable && activity.isCachedFileAvailable(downloadUri))) {
                                    activity.audioCacheService.setItemDownloaded(downloadUri, false);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                }

            }

            return didSomething;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread; the whole list is redrawn only when the pass changed
            // something and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When the player binds, it stores the service, syncs the seek bar, starts blinking if paused,
     * then reconciles playlists before refreshing the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused when the activity binds gets the blinking time straight
            // away.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service gets the activity's playlist with the resume position zeroed
                // and auto-resume turned off.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    // A matching service playlist replaces the local instance, so the activity,
                    // the adapter and the service then share one object; a different non-empty
                    // playlist is left to play on.
                    playlist = svcPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // A pending start waits for the service, then plays the first track and clears the
                // flag.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it stores the service, starts a cache refresh pass and then
     * makes sure this activity's cache file is the one the service holds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // A new task per connection, since an AsyncTask can be executed only once.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio213002.this;
            cacheRefreshTask.execute();

            if ("Audio213002_cache.dat".length() > 0) {
                // When the service already holds a different cache file, that file is saved first
                // and this activity's file is queued as pendingFile. When it already holds
                // this file, nothing is queued. When it holds none, this file is loaded straight
                // away.
                if (audioCacheService.lastLoadedFile != null && audioCacheService.lastLoadedFile.length() != 0) {
                    if (!"Audio213002_cache.dat".equals(audioCacheService.lastLoadedFile)) {
                        audioCacheService.pendingFile = "Audio213002_cache.dat";
                        audioCacheService.saveCache(audioCacheService.lastLoadedFile);
                    } else {
                        audioCacheService.pendingFile = "";
                    }
                } else {
                    audioCacheService.loadCache("Audio213002_cache.dat");
                }
            }
        }

        // The bound flag and pending cache state are cleared; audioCacheService keeps its last
        // reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheState = null;
        }

    };

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkConsistency();

                // samePlaylist is true when the activity's playlist is the service's object or
                // equals it field by field; then the service's current index is left as it is.
                boolean samePlaylist = false;
                if (playlist == svcPlaylist) {
                    samePlaylist = true;

                } else {
                    if (playlist != null) {
                        if (ObjectUtils.equal(svcPlaylist.playlistId, playlist.playlistId) &&
                                ObjectUtils.equal(svcPlaylist.playlistName, playlist.playlistName) &&
                                ObjectUtils.equal(svcPlaylist.sourcePath, playlist.sourcePath) &&
                                ObjectUtils.equal(svcPlaylist.folder, playlist.folder) &&
                                ObjectUtils.equal(svcPlaylist.shuffleMode, playlist.shuffleMode) &&
                                ObjectUtils.equal(svcPlaylist.expansionType, playlist.expansionType) &&
                                ObjectUtils.equal(svcPlaylist.repeatMode, playlist.repeatMode) &&
                                ObjectUtils.equal(svcPlaylist.ownerClassName, playlist.ownerClassName) &&
                                ObjectUtils.equal(svcPlaylist.items, playlist.items) &&
                                ObjectUtils.equal(svcPlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            samePlaylist = true;
                        }
                    }
                }

                // For a service playlist that differs from the local one, the method continues
                // only if it matches the new playlist by isSameAs; otherwise it returns before
                // setPlaylist and the service keeps its playlist.
                if (samePlaylist == false) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the new list is searched for that item, first with
                    // equals and then by URI ignoring case; e.g. a playing track whose URI is at
                    // position 3 of the new list makes 3 the new index.
                    int position = svcPlaylist.getCurrentIndex();

                    if (position == -1 || !AudioItem.isSame(svcPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        position = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (item.equals(newPlaylist.items.get(index))) {
                                        position = index;
                                        break;
                                    }
                                }
                            }

                            if (position == -1) {
                                String itemUri = item.uri;
                                if (newPlaylist.items != null && itemUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (itemUri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            position = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only a position that isValidIndex accepts is applied; a failed search leaves
                    // the new list's own index.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // Copies the service's player state onto the new playlist before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, in which case the new list is handed
            // over without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this activity's playlist, so events
     * about another playlist do not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.jalsaro.suaraadzanmerduoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.jalsaro.suaraadzanmerduoffline.extra.STATE");
                    intent.getIntExtra("com.jalsaro.suaraadzanmerduoffline.extra.PLAYER_TYPE", 0);

                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing extra, so the STATE extra must carry an
                    // exact State name.
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    switch (state) {
                        case Stopped: {
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        // While a track loads, the title comes from the service, the pause button
                        // shows, blinking stops and progress resets to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        // Pausing shows the play button and starts the current time blinking.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }

                        case Playing: {
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;
                        }

                        default:
                            break;
                    }

                    // Runs after every state handled by this branch, including unrecognised ones,
                    // so per-row status in the list follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.jalsaro.suaraadzanmerduoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 and goes straight to the seek bar, whose
                    // max updateSeekBar sets from the service's duration, so both must use the
                    // same unit.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.jalsaro.suaraadzanmerduoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.jalsaro.suaraadzanmerduoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.jalsaro.suaraadzanmerduoffline.extra.NOW_PLAYING_TEXT");

                    // An empty title falls back to no_track. A non-empty title that arrives while
                    // stopped is blanked unless the current title already reads no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }

                    setTrackTitle(title);

                } else if ("com.jalsaro.suaraadzanmerduoffline.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.jalsaro.suaraadzanmerduoffline.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.jalsaro.suaraadzanmerduoffline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Polls the service position once a second while playing. It re-posts itself only while
     * isPlaying is true, so the loop ends on pause or stop and must be started again by
     * updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to setProgress, which clamps it to the bar's
                    // minimum, while the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }

    };

    /**
     * Registered in onStart for the ringtone service's result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED take the manager's current playlist,
     * apply the stored modes, sync it into the service and refresh the view; LOADED also saves it.
     * NOT_LOADED asks for an expansion, which answers later as EXPANDED or ERROR, and an
     * ERROR_EXPANDING status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service is bound and either
                // has no playlist or holds one matching the old local playlist, so a service
                // playing some other playlist is not switched.
                boolean changeService = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio213002_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistFromService may already hand the list to the service; the
                    // changeService step below sets it again with the resume position zeroed.
                    syncPlaylistFromService(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Saving also publishes the loaded list as the manager's current playlist.
                    savePlaylist();

                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // A reload while the service is paused on this playlist restarts the blinking
                    // time.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from the resource arrays
                // through the manager.
                expandPlaylist();

            } else if ("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changeService = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio213002_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops whether or not the manager had a current playlist.
                stopRefreshAnimation();
            } else if ("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus newStatus;
                String statusName = intent.getStringExtra("com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a status name it does not know.
                    newStatus = PlaylistStatus.valueOf(statusName);
                    switch (newStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is created on first use and its
     * text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * With -1, the highlight becomes the content color of the toolbar theme when one is set,
     * keeping its old value otherwise; any other value is used directly. The dim color is derived
     * from the highlight through the theme, or equals it when there is no theme. Buttons and texts
     * get the highlight, and the mode indicators start dim until the indicator update methods
     * recolor them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                highlightColor = ThemeUtils.getContentColor(ThemeUtils.getThemedContext(this, currentTheme));
            }
        } else {
            highlightColor = color;
        }

        // Starts equal to the highlight so that without a toolbar theme both tints match.
        dimColor = highlightColor;
        int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, currentTheme), highlightColor);
        }

        // These local lookups tint the views directly and do not fill the cached fields.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(highlightColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(highlightColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(highlightColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a device with telephony. Each failure shows a long toast. On
     * success the item, the playlist folder and the sound type go to SetRingtoneService, whose
     * outcome comes back as broadcasts.
     */
    private void setTrackAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones need telephony; notification and alarm sounds do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException, which reaches the caller.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Selects the index on the local playlist, then plays only if the adapter's playlist has an
     * item there and the service is bound. It hands the playlist to the service with resume
     * cleared and sends the play action with the index through startService.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is read through the adapter's playlist, which refreshPlaylistView sets to the
        // same object as playlist.
        AudioItem track = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalsaro.suaraadzanmerduoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar set the title from the
            // service's now-playing text, since it does that only while this field is null.
            trackTitleView = null;
            // When the connection was reported lost, binding again reattaches; otherwise the seek
            // bar is synced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Lower-cases the word Audio and adds a suffix, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences with OFF as default; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalsaro.suaraadzanmerduoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The fallbacks to the playlist, the service and OFF apply only when no preferences object
        // was returned.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE from the same preferences with SEQUENTIAL as default; the fallbacks
     * below apply only when no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalsaro.suaraadzanmerduoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True when the service's playlist matches this one by isSameAs; it does not check that
     * anything is actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Removes the queued blink task, clears the running flag and forces the time visible, so
     * stopping never leaves the time hidden; without a found time view nothing changes.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.handler.removeCallbacks(progressBlinker.task);
            progressBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            // The running flag keeps a second copy of the task from being posted while one is
            // pending.
            if (!progressBlinker.running) {
                progressBlinker.handler.postDelayed(progressBlinker.task, progressBlinker.intervalMillis);
                progressBlinker.running = true;
            }
        }
    }

    /**
     * Zeroes the bar and the current-time text, finding the bar first when it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Indicators follow the stored preferences rather than any playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from the same array onCreate searches for activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires buttons and the list, finds activityIndex, restores saved state
     * and then obtains a playlist. When the manager is not already loading, an expandable playlist
     * is loaded from its saved file and any other is built at once from resource arrays. When it
     * is loading, the result arrives by broadcast and only the spinner is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio213002_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID tells the stub not to change the ID of the inflated root, so the root keeps
            // the ID its own layout gives it.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when the adapter's content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Each array entry is prefixed with the package name and compared with this class's full
        // name; the first match gives the index, e.g. a match at entry 4 sets activityIndex to 4.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";

            for (int i = 0, l = classes.length; i < l; i++) {
                String indexedClassName = packageName + classes[i];
                if (className.equals(indexedClassName)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean contentExpired = false;
        // Every key read here must match the key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was in progress marks the content as expired, so the playlist is then
            // loaded with a max age of 0.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                contentExpired = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so a pending start never carries over from a previous instance.
        refreshPending = false;

        // While the manager is loading, starting another load is skipped and the result is awaited
        // by broadcast.
        if (Audio213002_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 0 is passed when the info dialog or a fetch is being restored; otherwise
                // 86400000 ms, which is 24 hours.
                loadPlaylistWithMaxAge(showingTrackInfo || contentExpired ? 0L : 86400000L);

            } else {
                // A non-expandable playlist is built synchronously from resource arrays, so the
                // list shows at once without any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio213002/playlist_689862_245788_213002";

                expander.state = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio213002_track_files);
                String[] titles = res.getStringArray(R.array.Audio213002_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio213002_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio213002_track_types);

                // The four resource arrays are passed as parallel lists, one entry per track.
                expander.setTracks(files, titles, descriptions, types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability; a restore keeps the flags it read from
            // the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already under way gets its spinner back.
            if (Audio213002_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adView);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a content color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing shown, the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareOptionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refreshNeeded is set, and a spinner requested before
        // the item existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items for the stored shuffle and repeat modes each time the menu opens,
     * so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int itemResourceId;
                MenuItem repeatModeItem;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unknown mode check the repeat-off item.
                switch (repeatMode) {
                    case OFF: {
                        itemResourceId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        itemResourceId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemResourceId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        itemResourceId = R.id.repeat_mode_off;
                        break;
                    }
                }

                repeatModeItem = repeatModeSubMenu.findItem(itemResourceId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213002_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled so its callback does not post dialog work to a
        // destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;
        // Only the reference is dropped here; the unbind already happened in onStop.
        audioService = null;
    }

    /**
     * Dialog 2 is the track-info dialog; its view is kept in trackInfoView for onPrepareDialog,
     * and both closing paths clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel also cancels the running fetch. Other IDs go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Removing the dialog rather than hiding it means the next showDialog(3)
                        // builds a fresh one and prepares it again, which starts a new fetch.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog, so contents are refreshed every time it opens.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                TextView tv;

                // The artist, album, year, statistics and description sections each show heading,
                // divider and text only when their string is non-empty, and hide all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll offset is reapplied in a posted step, after the new
                            // text has been laid out, and only when a description exists.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }

                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // The fetch starts when the progress dialog is prepared. A live stream whose page
                // gave no info last time shows empty metadata at once instead of fetching again.
                final AudioItem itemInfo = pendingTrackItem;
                // Live streams use a stream-info task, assets read metadata from an asset file
                // descriptor, and anything else uses a remote task; each reports through a
                // callback into showTrackInfo.
                if (itemInfo != null) {

                    // A live stream whose URI last gave no metadata skips the fetch and shows
                    // empty metadata straight away.
                    if (itemInfo.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(itemInfo.uri)) {
                            pendingTrackItem = itemInfo;

                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

                                @Override
                                public void onTrackInfoLoaded(StreamMetadata metadata) {
                                    showTrackInfo(itemInfo, metadata);
                                }

                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[]{itemInfo.uri});
                        } else {
                            showTrackInfo(itemInfo, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = itemInfo;

                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

                            @Override
                            public void onTrackInfoLoaded(StreamMetadata metadata) {
                                showTrackInfo(itemInfo, metadata);
                            }

                        };

                        if (itemInfo.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoLoader = task;
                            try {
                                String uri = itemInfo.uri;
                                // Asset URIs are relative to the playlist folder when one is set,
                                // e.g. folder a and URI b.mp3 open a/b.mp3.
                                if (!"".equals(playlist.folder) && playlist.folder != null) {
                                    uri = playlist.folder + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, empty metadata is shown through
                                // the same posted path, so the progress dialog does not stay up.
                                ioe.printStackTrace();
                                trackInfoLoader = null;

                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(itemInfo, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[]{itemInfo.uri});
                        }
                    }
                } else {
                    // With no pending item the dialog is removed in a posted step, outside its own
                    // preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Binds the player only when neither bound nor binding, binds the cache service when not
     * bound, registers the three receivers once, then syncs the seek bar from whatever is already
     * known; onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode is refreshed on every start so changes made in preferences elsewhere
        // take effect.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // serviceBinding stays true until onStop, so repeated starts before the connection arrives
        // do not bind twice.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.jalsaro.suaraadzanmerduoffline.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.jalsaro.suaraadzanmerduoffline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player events are STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
        // TRACK_CHANGED and ERROR, matching the branches in AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.jalsaro.suaraadzanmerduoffline.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.jalsaro.suaraadzanmerduoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.jalsaro.suaraadzanmerduoffline.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.jalsaro.suaraadzanmerduoffline.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.jalsaro.suaraadzanmerduoffline.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverIntentFilter = new IntentFilter("com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverIntentFilter.addAction("com.jalsaro.suaraadzanmerduoffline.SetRingtoneService.ERROR");
            ringtoneReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneReceiverIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Until the service connects the bar is only disabled; the connection calls updateSeekBar
        // again once audioService is set.
        updateSeekBar();
    }

    /**
     * Re-finds the seek bar each call and enables it only when the service plays this playlist.
     * With a loaded track it sets max to the duration, shows position and total time, fills the
     * title if the title view was dropped, and starts the one-second polling loop when playing. It
     * also installs the drag listener and updates the play/pause pair.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                // With no track loaded the bar stays enabled but at zero.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    // -1 from the service means no known position, shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the polling loop one second from now; progressUpdater keeps it
                        // going while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service; progress set by code arrives with
                        // fromUser false and is ignored. A drag while the service plays another
                        // playlist only updates the time text.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });

                // Uses the current isPlaying value as the play/pause choice, so a paused or
                // stopped service shows play.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Finds the total-time view on first use and caches it.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Finds the current-time view on first use; the blink task and stopBlinking also rely on it
     * being found.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Writes the same keys onCreate reads back. The scroll offset is read from the live view only
     * while the info dialog is showing, so a closed dialog saves no offset.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the pending track lets a recreated activity know a fetch was in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tears down in order: save an expandable playlist unless a save is running, cancel the cache
     * pass, unbind both services, unregister receivers, drop cached views and stop the spinner.
     * Unbinding is guarded by the bound flags because unbindService throws
     * IllegalArgumentException for a connection that is not bound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save already under way is not doubled.
        if (playlistExpandable && !Audio213002_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound so the pass stops touching the service.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start looks them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Publishes the playlist as the manager's current one, then asks the manager to save it to the
     * same JSON file that loads read; the answer arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.action.SAVE", null,
                this, Audio213002_PlaylistManager.class);
        intent.putExtra("com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.FILENAME", "Audio213002_playlist.json");
        // Must come before startService so the manager finds the playlist to save.
        Audio213002_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context for the intent; the spinner started at the end stops on
        // EXPANDED or an expansion error.
        Intent intent = new Intent("com.jalsaro.suaraadzanmerduoffline.Audio213002.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio213002_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio213002/playlist_689862_245788_213002";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The manager expands into this empty expander's playlist using the resource array IDs in
        // the extras, then saves the result because SAVE_AFTER_EXPANDING is set.
        Audio213002_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio213002_track_files);
        intent.putExtra("com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio213002_track_titles);
        intent.putExtra("com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio213002_track_descriptions);
        intent.putExtra("com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio213002_track_types);

        intent.putExtra("com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.FILENAME",
                "Audio213002_playlist.json");
        // Saving after expansion means the next load can read the expanded list from the file.
        intent.putExtra("com.jalsaro.suaraadzanmerduoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time with this activity as click and menu listener, otherwise
     * swaps the playlist in; then scrolls to the row stored by savePlaybackState, 0 when none.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays track 0 only if the player is stopped, or paused on a
            // different playlist, so playback already on this list is not restarted.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts at its current index. Pause and stop
     * just send the service action. Previous and next go through the service when it plays this
     * playlist, otherwise they only move the local selection and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int id = view.getId();

            // Play always hands over the local playlist, even if the service was playing another
            // one.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Without a playlist the start index is 0; getCurrentIndex may be -1 when
                    // nothing is selected, and that value is passed on as is.
                    int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jalsaro.suaraadzanmerduoffline.extra.TRACK_INDEX", startTrackIndex);
                    intent.putExtra("com.jalsaro.suaraadzanmerduoffline.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Without the service on this playlist the buttons only move the selection, so the
                // next play starts from it.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the button turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Items carry the track index as item ID and the action as group ID, as built in
     * onCreateTrackContextMenu. Groups 1 to 3 set a sound, 4 shares, 6 shows info, and 11 to 19
     * download, cancel, play, pause, stop, restart or delete. Unknown groups go to the base class;
     * handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        int index = item.getItemId();
        // -1 as item ID means no track index, so the item is left to the base class.
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    // Without system-settings write access the settings screen comes first;
                    // onActivityResult then continues with the storage check.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        // Share text comes from describeTrack, with the activity title as fallback
                        // when it is empty.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String shareText = describeTrack(track);
                                if (shareText.length() == 0) {
                                    String title = ActivityTitles.getTitle(this, activityIndex);
                                    shareText = getString(R.string.listening_to, title);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                // Info request: the dialog preparation reads the stored track to start the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(index);
                        if (itemInfo != null) {
                            itemInfo.type.isLiveStream();
                            // Stored before showDialog(3) because onPrepareDialog reads it to
                            // choose and start the fetch.
                            pendingTrackItem = itemInfo;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Downloads a cacheable non-live track with the last flag true; without a bound
                // cache service the same request goes as a DOWNLOAD intent whose AUTOPLAY extra is
                // true.
                case 11: {
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(index);
                        if (itemInfo != null && itemInfo.isCacheable() && !itemInfo.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(itemInfo.uri, false,
                                        true);
                            } else {
                                Intent intent = new Intent(
                                        "com.jalsaro.suaraadzanmerduoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.jalsaro.suaraadzanmerduoffline.extra.FROM_URI", itemInfo.uri);

                                intent.putExtra("com.jalsaro.suaraadzanmerduoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Same as group 11 but with the last flag and AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(index);
                        if (itemInfo != null && itemInfo.isCacheable() && !itemInfo.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(itemInfo.uri, false,
                                        false);
                            } else {
                                Intent intent = new Intent(
                                        "com.jalsaro.suaraadzanmerduoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.jalsaro.suaraadzanmerduoffline.extra.FROM_URI", itemInfo.uri);

                                intent.putExtra("com.jalsaro.suaraadzanmerduoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancels only a download in progress, sending CANCEL for the URI to
                // FileDownloader through the cache service's own context.
                case 13: {
                    if (playlist != null && audioCacheService != null) {

                        AudioItem itemInfo = playlist.getItem(index);
                        if (itemInfo != null) {
                            String uri = itemInfo.uri;
                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus cacheStatus = audioCacheService.cache.getStatus(uri);
                                if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent intent = new Intent("com.jalsaro.suaraadzanmerduoffline.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.jalsaro.suaraadzanmerduoffline.extra.FROM_URI", uri);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the chosen track.
                case 14: {
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause (16) and stop (17) act only when the index is the current track of the
                // service's playlist, and reset the resume position first.
                case 16: {
                    boolean isCurrentIndex = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isCurrentIndex = playlist.isCurrentIndex(index);
                        }
                    }

                    if (isCurrentIndex) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case 17: {
                    boolean isCurrentIndex = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isCurrentIndex = playlist.isCurrentIndex(index);
                        }
                    }

                    if (isCurrentIndex) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                // Restart: for the current track, seek to 0 and zero its cached progress; for any
                // other track only its cached progress is zeroed, which needs the cache service.
                // The list redraws only when something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentIndex = false;
                        boolean stopped = false;

                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            isCurrentIndex = playlist.isCurrentIndex(index);
                        }

                        if (isCurrentIndex) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            stopped = true;

                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                stopped = true;
                            }
                        }

                        RecyclerView.Adapter adapter;
                        if (stopped) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(index);
                        if (itemInfo != null) {

                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(itemInfo.uri);
                            } else {
                                Intent intent = new Intent("com.jalsaro.suaraadzanmerduoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.jalsaro.suaraadzanmerduoffline.extra.FROM_URI", itemInfo.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;

        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Completes the set-as-sound request with the stored index when the first result is granted; a
     * denial or empty result just drops it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared for every code, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Before API level M, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as a phone; only a PHONE_TYPE_NONE report means no
     * telephony.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Code 50 is the settings screen opened by requestWriteSettingsPermission. If access is now
     * granted and a request is still stored, the storage check runs next; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the first fully visible row for the scroll restore in refreshPlaylistView, plus the
     * playlist's player state and current index, in this activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, stored as 0.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * For an expandable playlist, reloads according to the manager's saved status: EXPANDED
     * re-expands from resources, SAVED loads the file with a 24-hour max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio213002_PlaylistManager.loadSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistWithMaxAge(86400000L);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so the list position survives leaving the screen.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The content color is always passed on; -1 there means take colors from the theme.
        applyThemeColors(contentColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // The scroll position is saved before expanding so the rebuilt list can return to it.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // With a loaded track, shares the now-playing text unless it reads no_track, plus a
            // shareable URI. Otherwise it describes the selected playlist item, and if the text is
            // still empty it falls back to the activity title.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0) {

                        if (!audioTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, audioTitle);
                        }

                    }

                    AudioItem itemInfo = audioService.getCurrentItem();
                    if (itemInfo != null && itemInfo.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += itemInfo.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no loaded track and the playlist has a
                    // selection.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String title = ActivityTitles.getTitle(this, activityIndex);
                    shareText = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the refresh item with the progress layout when the item exists; otherwise only
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Restores the normal refresh item and clears any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes the action in the group ID and the track index in the item ID, which
     * onContextItemSelected reads back. Nothing is added for an invalid index; the info item
     * appears only for a real track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only on devices with telephony, matching the check in
            // setTrackAsSound.
            if (ringtoneMenuEnabled && isPhone()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

}
