/*
 * A plain holder for an audio file's tags; its fields are set and read directly.
 */
package com.mivorio.dev58853.app253616;

/**
 * The tags of an audio file: title, artist, album and year; each null when the file has none.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
}
