/*
 * Every entry lives in one insertion-ordered map keyed by the source URI string. The setters
 * create an entry on first use through entry(), while the getters never add one and answer an
 * unknown URI with defaults (an empty item, NONE, "", false). All access to the map holds the
 * object's lock, but setItemStatus calls the listener only after releasing it. Each entry's five
 * fields go out in the same order in the file format (write/read) and in the parcel
 * (writeToParcel/CREATOR).
 */
package com.jalsaro.suaraadzanmerduoffline;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries in memory, by source URI. The cached files live in this app's folder
 * on external storage. It is thread safe: the screen's refresh task reads it off the main thread.
 * It travels in intents as a Parcelable and is stored in a file with write/read.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final String CACHE_FOLDER = "Android/data/com.jalsaro.suaraadzanmerduoffline/cache/audio";
    /**
     * Written first in every cache file, and read rejects a file whose first int differs, so any
     * change to the layout below needs a new number here.
     */
    private static final int FILE_VERSION = 1;

    /**
     * LinkedHashMap keeps insertion order, so write and writeToParcel emit entries in the order
     * their URIs were first set, and read and CREATOR rebuild that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        final CacheItem item = items.get(fromUri);
        // An unknown URI gets CacheItem.empty() rather than null, and no entry is created for it.
        return item != null ? item.copy() : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // Built on every call from the current external storage root plus CACHE_FOLDER; nothing is
        // cached.
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    @Override
    public void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        // Progress is set under the lock, then setItemStatus takes the lock again on its own, so
        // the listener runs with the lock released.
        synchronized (this) {
            entry(fromUri).progress = progress;
        }
        setItemStatus(fromUri, status);
    }

    /** Tells the listener when the status really changes. */
    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        final CacheListener changeListener;
        synchronized (this) {
            final CacheItem item = entry(fromUri);
            // The same status again changes nothing and fires no callback, so repeated updates do
            // not reach the listener.
            if (item.status == status) return;
            item.status = status;
            // The listener is read while the lock is held, and the call below is made after the
            // lock is released.
            changeListener = listener;
        }
        if (changeListener != null) changeListener.onStatusChanged(fromUri, status);
    }

    @Override
    public synchronized void setItemPath(String fromUri, String path) {
        // A null path is stored as "", which keeps the path non-null for writeUTF in write and for
        // getItemName's length check.
        entry(fromUri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setItemDownloaded(String fromUri, boolean downloaded) {
        entry(fromUri).cached = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isInCache(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getItemName(String fromUri) {
        final String path = getFilePath(fromUri);
        // Keeps only the last path segment, e.g. "/x/cache/audio/ab12.mp3" gives "ab12.mp3"; an
        // unknown URI gives "".
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * The SHA-1 of the URI names the file, so each URI has its own; the URI's extension is kept
     * so the player can tell the format.
     */
    @Override
    public String generatePath(String fromUri) {
        final StringBuilder name = new StringBuilder();
        try {
            // SHA-1 gives 20 bytes, printed as 40 lowercase hex digits; b & 0xff turns a negative
            // byte such as -1 into 255, so it prints as "ff".
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes(Charset.forName("UTF-8")));
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-1, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
        final String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return new File(getCacheDirectory(), name.toString()).getPath();
    }

    /**
     * Get-or-create. Callers hold the lock, or in read and CREATOR they fill a map no other thread
     * can see yet.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Writes the entries to a cache file (AudioCacheSaver). */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        // The count goes before the entries so read knows how many records to take.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue().status.name());
            out.writeBoolean(e.getValue().cached);
            out.writeUTF(e.getValue().path);
            out.writeInt(e.getValue().progress);
        }
    }

    /** Reads a map written by write (AudioCacheLoader). */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        // Must mirror write step by step: the version, the count, then for each entry its key,
        // status name, cached flag, path and progress.
        if (in.readInt() != FILE_VERSION) throw new IOException("Unknown cache file version");
        final AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.entry(in.readUTF());
            try {
                // A status name the enum does not know becomes an IOException, so the loader sends
                // ERROR instead of crashing.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            item.cached = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The entries only: a listener does not travel. */
    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as write but without the version; CREATOR reads the fields back in
        // exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue().status.name());
            dest.writeInt(e.getValue().cached ? 1 : 0);
            dest.writeString(e.getValue().path);
            dest.writeInt(e.getValue().progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.entry(in.readString());
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                // The flag travels as an int: 1 for true, and any nonzero value reads back as
                // true.
                item.cached = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
