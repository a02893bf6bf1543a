package com.jalsaro.suaraadzanmerduoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled file (a name relative to the playlist's folder), a remote
 * file or a live stream (an http or https URL).
 */
public class AudioItem implements Parcelable {

    /** What kind of track this is, as the track types array names it ("file" or "live"). */
    public enum Type {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type fromName(String name) {
            // Any other name, null included, gives FILE.
            return "live".equalsIgnoreCase(name) ? LIVE_STREAM : FILE;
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

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** True for a remote http or https URI, which can be shared. */
    public boolean hasShareableUri() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** True for a remote file, which the audio cache can download; a live stream is not one. */
    public boolean isCacheable() {
        return hasShareableUri() && !type.isLiveStream();
    }

    /** True for a bundled file: a URI with no scheme. */
    public boolean isAsset() {
        // Null, "" and any URI with "://" are not bundled; "track.mp3" is.
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /** An item with no URI, standing for no track. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** The URI trimmed and without a trailing slash, "" for none, for comparing URIs. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** True when both items are there and name the same track (the same URI, ignoring case). */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two null items are not the same track.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // equals needs every field equal, stricter than isSame, which compares URIs only.
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // The hash uses the normalized lower-case URI, so equal items, and items isSame matches,
        // share a hash.
        return normalizeUri(uri).toLowerCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // The type travels by name and is read back with valueOf in the same field order.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
