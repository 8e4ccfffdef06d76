/*
 * An immutable snapshot of one status-page read: six counters and a song title, all final and set
 * only by the constructor.
 */
package com.mivorio.dev845013.app1028284;

/**
 * Status of a live stream, from its server's status page (see OnlineMetadataTask).
 */
final class StreamStatus {

    /**
     * A second all-zero instance built the same way is a different object, so it does not count as
     * empty.
     */
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int onlineStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the status page's fields. */
    StreamStatus(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** "No statistics": the screens compare with this instance by reference. */
    static StreamStatus empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
