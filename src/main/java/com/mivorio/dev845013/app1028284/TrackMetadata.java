/*
 * An immutable holder of four tag strings set once in the constructor; year stays text, so no
 * number parsing happens here.
 */
package com.mivorio.dev845013.app1028284;

/**
 * Tags of an audio file, as AssetInfoTask and RemoteTrackInfoTask read them. A tag the file lacks is null.
 */
final class TrackMetadata {

    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackMetadata(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
