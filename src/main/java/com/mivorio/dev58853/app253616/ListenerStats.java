/*
 * Immutable listener figures for one live stream, with one shared instance meaning no stats.
 */
package com.mivorio.dev58853.app253616;

/**
 * A live stream's listener stats as its server's status page lists them. online is non-zero when
 * the stream is up. empty() is the one instance that stands for "no stats".
 */
public class ListenerStats {

    /**
     * All figures are 0 and the title is "", so online is 0 and the stream reads as down.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so only code in this package can build stats; everyone else gets them from
     * there or from empty().
     */
    ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always returns the same object, so callers can test for no stats by reference.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
