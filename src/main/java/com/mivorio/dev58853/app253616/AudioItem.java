/*
 * A playlist track: its URI, display title, optional tags and description, and the kind of source
 * it is played from. Two items count as the same track when uri and title match. Items travel
 * between components as Parcelables, with the type written by its constant name.
 */
package com.mivorio.dev58853.app253616;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type comes from the playlist's track-types array.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of a track-types array: a file in the app's assets (under the playlist folder),
     * a file on the device, a remote file, a live stream, or a podcast feed that expanding turns
     * into one REMOTE track per episode.
     */
    public enum TrackType {
        ASSET, FILE, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One instance shared by every caller of empty(). Its fields are public and mutable, so a
     * change to it is seen everywhere it is used.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", TrackType.ASSET);

    public String uri;
    public String title;
    /**
     * Artist, album, year and description are not set by the constructor and stay null until
     * assigned.
     */
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both have the same uri and title.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.matches(b);
    }

    /**
     * Only uri and title are compared; nulls count as equal to each other.
     */
    public boolean matches(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Played from the network: a remote file or a live stream.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /**
     * A remote file that can be downloaded into the cache.
     */
    public boolean isCacheable() {
        // Live streams are remote but not cacheable, so only REMOTE tracks are downloaded.
        return type == TrackType.REMOTE;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in CREATOR. The type is written by name, so it
     * must not be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is read last, so it is passed as null here and set once its string has been
            // read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType constant.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
