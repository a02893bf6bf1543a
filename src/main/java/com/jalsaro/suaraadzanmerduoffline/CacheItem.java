package com.jalsaro.suaraadzanmerduoffline;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

    public enum CacheStatus {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED}

    /** True once the file at path holds the whole download. */
    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    /** The cached file's path, "" until a download is queued. */
    public String path = "";
    /** The saved playback position, in milliseconds. */
    public int progress;

    /**
     * NONE, not cached, empty path and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or a String, so this shallow copy shares nothing mutable
     * with the source.
     */
    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.cached = cached;
        item.status = status;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
