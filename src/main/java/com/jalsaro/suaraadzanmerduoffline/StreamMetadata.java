package com.jalsaro.suaraadzanmerduoffline;

/**
 * What is known of a track or a stream. SKELETON: to be completed (issue 6).
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }
}
