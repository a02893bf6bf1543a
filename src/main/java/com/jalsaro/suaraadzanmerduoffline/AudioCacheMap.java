package com.jalsaro.suaraadzanmerduoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio cache's entries in memory. SKELETON: to be completed (issue 5).
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public AudioCacheMap() {
    }

    @Override public CacheItem getItem(String fromUri) { return CacheItem.empty(); }
    @Override public String getCacheDirectory() { return ""; }
    @Override public void setListener(CacheListener listener) { }
    @Override public void setItemProgress(String fromUri, int progress) { }
    @Override public void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) { }
    @Override public void setItemStatus(String fromUri, CacheItem.CacheStatus status) { }
    @Override public void setItemPath(String fromUri, String path) { }
    @Override public void setItemDownloaded(String fromUri, boolean downloaded) { }
    @Override public boolean hasItem(String fromUri) { return false; }
    @Override public boolean isInCache(String fromUri) { return false; }
    @Override public CacheItem.CacheStatus getStatus(String fromUri) { return CacheItem.CacheStatus.NONE; }
    @Override public String getFilePath(String fromUri) { return ""; }
    @Override public String getItemName(String fromUri) { return ""; }
    @Override public String generatePath(String fromUri) { return ""; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap();
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
