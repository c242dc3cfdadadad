package com.dorrazo.gus.azmi.offline;

/**
 * What a track info task found out about a track: for a live stream, the status its server reports
 * (online, listeners, bitrate and the stream's song title); for an asset or a file, the title and
 * bitrate it holds.
 */
public class AudioResult {

    private static final AudioResult EMPTY = new AudioResult();

    /** Non-zero while the stream has a source. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s. */
    public int bitrate;
    String streamName = "";

    /** The one shared result that holds nothing; callers compare it by reference. */
    public static AudioResult empty() {
        return EMPTY;
    }

    /** Never null; empty when unknown. */
    public String getStreamName() {
        return streamName;
    }
}
