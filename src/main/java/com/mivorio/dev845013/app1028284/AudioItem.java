/*
 * Describes one playlist track: how to open it, shared by its uri, and its Type. The Type decides
 * whether the track comes from assets or over the network, and whether it can be cached. It
 * travels between components as a Parcelable, with the fields in a fixed order.
 */
package com.mivorio.dev845013.app1028284;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. Its uri is an asset name (opened as "folder/uri" with the playlist's
 * folder) or a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in a screen's track_types array as its name in lower case
     * ("asset", "remote", "stream", "podcast").
     */
    public enum Type {
        /** A file in the app's assets. */
        ASSET,
        /** A file at a URL, which can be downloaded into the cache. */
        REMOTE,
        /** A live stream URL (a stream server's mount), played as it comes and never cached. */
        STREAM,
        /**
         * A podcast feed (RSS) URL. It only stands in the resource arrays: expanding the playlist
         * fetches the feed and puts its episodes (their enclosure URLs, as REMOTE tracks) in its
         * place, so a built playlist never holds one.
         */
        PODCAST;

        public boolean isLiveStream() {
            // Only STREAM counts. REMOTE files are remote but finite and cacheable.
            return this == STREAM;
        }

        static Type parse(String name) {
            // Trims and upper-cases in Locale.US, so " Remote " gives REMOTE. An unknown name
            // makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same track as no other. */
    public static AudioItem empty() {
        // Its null uri makes isSameTrack false against every item, itself included.
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for URLs (remote files and streams), whose uri is worth sharing. */
    public boolean isRemote() {
        // STREAM is remote but not cacheable, so isRemote and isCacheable differ for live streams.
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean isSameTrack(AudioItem other) {
        // Tracks are the same only when both uris are non-null and equal. Title and type play no
        // part.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when either item is null, so callers need no null checks.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel. The type goes as its enum
        // name, or as a null string when absent.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type == null ? null : type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            // Uses valueOf on the exact name written by name(), not parse, so no trimming or case
            // change is needed.
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
