package com.jalsaro.suaraadzanmerduoffline;

/**
 * The audio cache's entries by source URI: each entry has a status, a cached flag (its file is
 * downloaded), a file path in the cache folder and a playback progress. Setters create the entry
 * of an unknown URI.
 */
public interface CacheStore {

    /** Told of each change of an entry's status. */
    interface CacheListener {
        /**
         * Called with the entry's URI and the status it now has.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    /** A copy of the URI's entry, or an empty item when there is none. */
    CacheItem getItem(String fromUri);

    /** The folder that holds the cached files. */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    /**
     * The progress is a playback position in milliseconds, as in CacheItem.progress.
     */
    void setItemProgress(String fromUri, int progress);

    /**
     * Stores both values in one call; the status part is a change the listener hears of, as with
     * setItemStatus.
     */
    void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemPath(String fromUri, String path);

    /**
     * Sets the entry's cached flag, which isInCache reports.
     */
    void setItemDownloaded(String fromUri, boolean downloaded);

    /** True when the cache has an entry for the URI. */
    boolean hasItem(String fromUri);

    /** True when the URI's entry is marked as cached (its file was downloaded). */
    boolean isInCache(String fromUri);

    /** The entry's status, NONE when there is no entry. */
    CacheItem.CacheStatus getStatus(String fromUri);

    /** The entry's file path, "" when there is none. */
    String getFilePath(String fromUri);

    /** The file name of the entry's path, "" when there is none. */
    String getItemName(String fromUri);

    /** A path in the cache folder that belongs to this URI alone. */
    String generatePath(String fromUri);
}
