/*
 * Keeps an in-memory map of audio items, keyed by source URI, behind the CacheStore interface.
 * Downloads, saves and loads are handed to separate services with startService, and their replies
 * come back as broadcasts to three receivers that onCreate registers. Status changes in the map
 * reach a listener that rebroadcasts them and forwards them to an optional outside listener. Save
 * and load are kept apart with filename fields: a load requested during a save waits in
 * pendingFile until the save ends. onDestroy unregisters the receivers, saves under lastLoadedFile
 * and sets the cache to null, so the delegating methods check for null.
 */
package com.jalsaro.suaraadzanmerduoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted but do
	 * nothing.
	 */
	private static final String ACTION_START = "com.example.suaraadzanmerduoffline.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.example.suaraadzanmerduoffline.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.example.suaraadzanmerduoffline.AudioCache.action.LOAD_CACHE";

	/**
	 * Broadcasts this service sends about downloads and item status; every helper below adds
	 * CATEGORY_DEFAULT, so receiving filters need that category.
	 */
	private static final String BROADCAST_DOWNLOADING = "com.example.suaraadzanmerduoffline.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.example.suaraadzanmerduoffline.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.example.suaraadzanmerduoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_ERROR = "com.example.suaraadzanmerduoffline.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_STATUS_CHANGE = "com.example.suaraadzanmerduoffline.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Outcome broadcasts: saved, loaded and cancelled carry the file name in EXTRA_FILENAME, while
	 * deleted carries the URI and the file path.
	 */
	private static final String BROADCAST_SAVED = "com.example.suaraadzanmerduoffline.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_LOADED = "com.example.suaraadzanmerduoffline.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_DELETED = "com.example.suaraadzanmerduoffline.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_CANCELLED = "com.example.suaraadzanmerduoffline.AudioCache.broadcast.CANCELLED";

	private static final String ACTION_SET_ITEM = "com.example.suaraadzanmerduoffline.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.jalsaro.suaraadzanmerduoffline.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE_ITEM = "com.jalsaro.suaraadzanmerduoffline.AudioCache.action.DELETE";

	/**
	 * Replies from FileDownloader; the downloader receiver's filter in onCreate lists exactly
	 * these four.
	 */
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.example.suaraadzanmerduoffline.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.example.suaraadzanmerduoffline.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.example.suaraadzanmerduoffline.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.example.suaraadzanmerduoffline.FileDownloader.broadcast.ERROR";

	/**
	 * Replies from AudioCacheSaver, matched against savingFile by the saver receiver.
	 */
	private static final String SAVER_BROADCAST_SAVED = "com.example.suaraadzanmerduoffline.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.example.suaraadzanmerduoffline.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.example.suaraadzanmerduoffline.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Replies from AudioCacheLoader, matched against loadingFile by the loader receiver.
	 */
	private static final String LOADER_BROADCAST_LOADED = "com.example.suaraadzanmerduoffline.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_CANCELLED = "com.example.suaraadzanmerduoffline.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "com.example.suaraadzanmerduoffline.AudioCacheLoader.broadcast.ERROR";

	/**
	 * Extra keys shared with the downloader, saver and loader services and with broadcast
	 * listeners, so both sides must use the same strings.
	 */
	private static final String EXTRA_FROM_URI = "com.jalsaro.suaraadzanmerduoffline.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.example.suaraadzanmerduoffline.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.jalsaro.suaraadzanmerduoffline.extra.AUTOPLAY";
	private static final String EXTRA_ACCEPT_HEADER = "com.example.suaraadzanmerduoffline.extra.ACCEPT_HEADER";
	private static final String EXTRA_OVERWRITE = "com.example.suaraadzanmerduoffline.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.suaraadzanmerduoffline.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_FILE = "com.example.suaraadzanmerduoffline.extra.FILE";
	private static final String EXTRA_STATUS = "com.example.suaraadzanmerduoffline.extra.STATUS";
	private static final String EXTRA_ERROR_MESSAGE = "com.example.suaraadzanmerduoffline.extra.ERROR_MESSAGE";
	private static final String EXTRA_AUDIO_CACHE = "com.example.suaraadzanmerduoffline.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.example.suaraadzanmerduoffline.extra.FILENAME";

	/**
	 * Used by onStartCommand when a save or load intent has no file name or an empty one.
	 */
	private static final String DEFAULT_CACHE_FILENAME = "com.example.suaraadzanmerduoffline_cache.dat";

    /**
     * Created and registered once in onCreate, then unregistered and set to null in onDestroy; the
     * null checks in onCreate stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Set by saveCache when it starts the saver, and cleared by the saver receiver on SAVED,
	 * CANCELLED or ERROR for savingFile. While saving is true, loadCache defers loads; saveCache
	 * drops a second request for the name in savingFile.
	 */
	private boolean saving;
	private String savingFile;

	/**
	 * Set by loadCache and cleared by the loader receiver. Replies for any name other than
	 * loadingFile are ignored, and loadCache drops a repeat request for this name.
	 */
	private boolean loading;
	private String loadingFile;

	/**
	 * Name of the last file whose load completed. onDestroy saves to it, and while it is empty
	 * that save does nothing because saveCache rejects empty names.
	 */
	String lastLoadedFile = "";
	/**
	 * A load deferred because a save was running; the empty string means no load is waiting.
	 */
	String pendingFile = "";

	/**
	 * Only a reply whose filename equals loadingFile is acted on, so late or unrelated loader
	 * replies are dropped. On LOADED the whole cache is replaced by the parcelled map, which is
	 * why the status listener must be attached again here: without it, changes in the loaded map
	 * would not be broadcast or forwarded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					lastLoadedFile = filename;
					cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					// This file has just been loaded, so a deferred request for it no longer needs
					// to run.
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					// Same listener as the one onCreate installs, now attached to the newly loaded
					// map.
					cache.setListener(new CacheStore.CacheListener() {
						@Override
						public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
							broadcastStatusChange(fromUri, status);
							if(listener != null) listener.onStatusChanged(fromUri, status);
						}
					});
					broadcastLoaded(filename);
					loading = false;
					loadingFile = "";
				}
			} else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if (LOADER_BROADCAST_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Whatever the outcome (saved, cancelled or error), the save for savingFile is over, so each
	 * branch ends the save and then starts any load that loadCache deferred while it ran.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (SAVER_BROADCAST_SAVED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastSaved(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						// saving is already false, so loadCache starts the load instead of
						// deferring it again. The clear on the next line also covers the case
						// where loadCache returned early because that file was already loading.
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if (SAVER_BROADCAST_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Turns downloader replies into item status changes. Only URIs already in the map are updated,
	 * so downloads that do not belong to this cache are ignored. A cancelled download only changes
	 * the status; any broadcast then comes from the map's listener.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// The item is marked downloaded before its status becomes DOWNLOADED.
					cache.setItemDownloaded(fromUri, true);
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					// The autoplay flag set by downloadAudio travels through the downloader and
					// back, and is passed on to listeners.
					final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
			} else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);

					// If the downloader gives no message, or an empty one, the plain
					// broadcastError with an empty file extra is sent instead.
					final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						// the downloader's message is passed on in the file extra
						final Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_FILE, message);
						sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Starts as a new AudioCacheMap, is replaced by the loader receiver and is set to null in
	 * onDestroy. saveCache casts it to AudioCacheMap, so it must be that type whenever a save
	 * runs.
	 */
	CacheStore cache;
	/**
	 * Optional outside listener; it receives each status change after the change has been
	 * broadcast.
	 */
	private CacheListener listener;
	private final Handler handler;

	/**
	 * The map is created here, so cache is not null even before onCreate runs.
	 */
	public AudioCacheService() {
		cache = new AudioCacheMap();
		handler = new Handler();
	}

	/**
	 * The delegating methods return neutral values (an empty item, an empty string, false or NONE)
	 * once onDestroy has set cache to null.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setItemProgress(String fromUri, int progress) {
		if (cache != null) cache.setItemProgress(fromUri, progress);
	}

	@Override
	public final void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
		if (cache != null) cache.setItemProgressAndStatus(fromUri, progress, status);
	}

	@Override
	public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
		if (cache != null) cache.setItemStatus(fromUri, status);
	}

	@Override
	public final void setItemPath(String fromUri, String path) {
		if (cache != null) cache.setItemPath(fromUri, path);
	}

	@Override
	public final void setItemDownloaded(String key, boolean downloaded) {
		if (cache != null) cache.setItemDownloaded(key, downloaded);
	}

	/**
	 * Returns true if the item is already cached or a download has been started. Returns false for
	 * a null or empty URI, a null cache, or no network. For example, with overwrite false and a
	 * cached item whose file exists, the status becomes READY and no network is needed. If that
	 * file is missing, execution falls through and the item is downloaded again.
	 */
	public final boolean downloadAudio(final String fromUri, final boolean overwrite, final boolean autoplay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		if (!overwrite && cache.isInCache(fromUri)) {
			final String toPath = cache.getFilePath(fromUri);
			if (new File(toPath).exists()) {
				cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUri, toPath, autoplay);
				return true;
			}
		}
		// The network is checked only after the cache check, so items already on disk are still
		// served offline.
		if (!NetworkUtils.isNetworkAvailable()) return false;
		cache.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
		// mkdirs ignores a directory that already exists; its result is not checked.
		new File(cache.getCacheDirectory()).mkdirs();
		// The generated path is stored before getFilePath is read on the line below, so the
		// downloader gets the new path.
		final String toPath = cache.generatePath(fromUri);
		cache.setItemPath(fromUri, toPath);
		final Intent downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
		downloaderIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
		downloaderIntent
				.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		downloaderIntent.putExtra(
				EXTRA_AUTOPLAY,
				autoplay);
		// The overwrite argument only decides whether an existing cached copy is reused above; the
		// downloader always receives false here.
		downloaderIntent
				.putExtra(EXTRA_OVERWRITE, false);
		// Gives the downloader text/html as a MIME type it must not accept.
		final ArrayList<String> invalidMimeTypes = new ArrayList<String>();
		invalidMimeTypes.add("text/html");
		downloaderIntent
				.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
						invalidMimeTypes);
		startService(downloaderIntent);
		return true;
	}

	/**
	 * Tells listeners that the file at toPath can be used without a download, echoing the autoplay
	 * flag.
	 */
	final void broadcastAlreadyInCache(final String fromUri, final String toPath, final boolean autoplay) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	final void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri,
								final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	/**
	 * Carries a message in EXTRA_ERROR_MESSAGE and the subject in EXTRA_FILE; the version without
	 * arguments below sends only an empty EXTRA_FILE.
	 */
	final void broadcastError(final String message, final String file) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum name string, so receivers can read it back with
	 * CacheStatus.valueOf. The URI is sent in EXTRA_FILE, not EXTRA_FROM_URI.
	 */
	final void broadcastStatusChange(final String fromUri, final CacheItem.CacheStatus status) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fromUri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(final String fromUri) {
		return cache != null ? cache.hasItem(fromUri) : false;
	}

	@Override
	public final boolean isInCache(final String fromUri) {
		return cache != null ? cache.isInCache(fromUri) : false;
	}

	@Override
	public final CacheItem.CacheStatus getStatus(final String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(final String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	@Override
	public final String getItemName(final String fromUri) {
		return cache != null ? cache.getItemName(fromUri) : "";
	}

	@Override
	public final String generatePath(final String fromUri) {
		return cache != null ? cache.generatePath(fromUri) : "";
	}

	/**
	 * Each bind returns a new binder that wraps this service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		// A null cache or AudioCacheMap.EMPTY is replaced with a new map before the listener is
		// attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Every status change in the map is broadcast first and then forwarded to the outside
		// listener, if one is set.
		cache.setListener(new CacheStore.CacheListener() {
			@Override
			public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
				broadcastStatusChange(fromUri, status);
				if(listener != null) listener.onStatusChanged(fromUri, status);
			}
		});
		if (downloaderReceiver == null) {
			final IntentFilter downloaderIntentFilter = new IntentFilter(
					DOWNLOADER_BROADCAST_DOWNLOADED);
			downloaderIntentFilter
					.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			downloaderIntentFilter
					.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			downloaderIntentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
		}
		if (saverReceiver == null) {
			final IntentFilter saverIntentFilter = new IntentFilter(
					SAVER_BROADCAST_SAVED);
			saverIntentFilter.addAction(SAVER_BROADCAST_CANCELLED);
			saverIntentFilter.addAction(SAVER_BROADCAST_ERROR);
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverIntentFilter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderIntentFilter = new IntentFilter(
					LOADER_BROADCAST_LOADED);
			loaderIntentFilter.addAction(LOADER_BROADCAST_CANCELLED);
			loaderIntentFilter.addAction(LOADER_BROADCAST_ERROR);
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderIntentFilter);
				loading = false;
				loadingFile = "";
			}
		}

	}

	/**
	 * From Android 13 (API 33) on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of
	 * these receivers; older versions use the plain call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * The receivers are unregistered first, so the save started below has no receiver to hear its
	 * result. Because savingFile has just been cleared, the same-name check in saveCache cannot
	 * block that save. The cache is set to null only after saveCache has put the map into the
	 * saver intent.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(lastLoadedFile);
		if(cache != null)
			cache.setListener(null);
		cache = null;
	}

	/**
	 * Returns START_NOT_STICKY, so the system does not restart the service after killing it unless
	 * a new start request arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// nothing to do
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = DEFAULT_CACHE_FILENAME;
			}
			saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = DEFAULT_CACHE_FILENAME;
			}
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			downloadAudio(fromUri, overwrite, autoplay);
		} else if (action.equals(ACTION_DELETE_ITEM)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Does nothing for an empty name, a null cache, or a name already being saved. Saving a
	 * different name while another save runs replaces savingFile, so replies for the first name
	 * are then ignored. For example, saving "a" and then "b" leaves savingFile as "b".
	 */
	final void saveCache(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null)
			return;
		if (filename.equals(savingFile)) {
			return;
		}

		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is parcelled into the intent, so the saver works on a snapshot taken at this
		// call.
		intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
		intent.putExtra(EXTRA_FILENAME, filename);
		saving = true;
		savingFile = filename;
		startService(intent);
	}

	/**
	 * Drops empty names and repeat requests for the file already loading. During a save, the
	 * request overwrites pendingFile: if "x" and then "y" are requested mid-save, only "y" is
	 * loaded afterwards.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null)
			return;
		if (filename.equals(loadingFile)) {
			return;
		}
		// A load asked for while a save is running is queued; the saver receiver starts it.
		if (saving) {
			pendingFile = filename;
			return;
		}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loading = true;
		loadingFile = filename;
		startService(intent);
		// The deferred request has now started, so it is cleared to stop the saver receiver from
		// starting it a second time.
		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	/**
	 * Returns false without doing anything when the URI is empty, the cache is null, or the item is
	 * not cached. It returns true once the delete has started, before the delete completes.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0 || !cache.isInCache(fromUri))
			return false;
		// If the stored path is null or empty, nothing changes but true is still returned.
		final String path = cache.getFilePath(fromUri);
		if (path != null && path.length() > 0) {
			final File file = new File(path);
			if (file.exists()) {
				// The file is deleted in the background. Cache updates and broadcasts happen in
				// the callback, which uses this service's cache field and does nothing once
				// onDestroy has cleared it.
				new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
					@Override
					public void onResult(boolean success) {
						if (cache == null)
							return;
						if (success) {
							cache.setItemDownloaded(fromUri, false);
							cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
							broadcastDeleted(fromUri, path);
						} else {
							// The message comes from a string resource with the path filled in;
							// the URI goes in EXTRA_FILE.
							broadcastError(getString(R.string.unable_to_delete_file, path), fromUri);
						}
					}
				}).execute(path);
			} else {
				// The file is already gone, so the item is reset right away and no deleted
				// broadcast is sent.
				cache.setItemDownloaded(fromUri, false);
				cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
			}
		}
		return true;
	}
}
