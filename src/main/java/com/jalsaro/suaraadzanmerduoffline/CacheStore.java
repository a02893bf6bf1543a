package com.jalsaro.suaraadzanmerduoffline;

/**
 * The audio cache's entries by source URI. SKELETON: to be completed (issue 5).
 */
public interface CacheStore {

    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemPath(String fromUri, String path);

    void setItemDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    boolean isInCache(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getItemName(String fromUri);

    String generatePath(String fromUri);
}
