package com.jalsaro.suaraadzanmerduoffline;

/**
 * One entry of the audio cache. SKELETON: to be completed (issue 5).
 */
public class CacheItem {

    public enum CacheStatus {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED}

    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
