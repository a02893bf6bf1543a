package com.jalsaro.suaraadzanmerduoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. SKELETON: to be completed (issue 4).
 */
public class AudioItem implements Parcelable {

    /** What kind of track this is, from the track types array ("file" or "live"). */
    public enum Type {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title = "";
    public String uri = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public Type type = Type.FILE;

    public AudioItem() {
    }

    /** True for a remote http(s) URI, which can be shared. */
    public boolean hasShareableUri() {
        return false;
    }

    /** True for a remote file (not a live stream) that the audio cache can download. */
    public boolean isCacheable() {
        return false;
    }

    /** True for a bundled file: a URI with no scheme, relative to the playlist's folder. */
    public boolean isAsset() {
        return true;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public static String normalizeUri(String uri) {
        return uri;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem();
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
