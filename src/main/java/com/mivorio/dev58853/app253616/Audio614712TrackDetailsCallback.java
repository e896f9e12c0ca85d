/*
 * Handles tag details for one item of Audio614712. It closes dialog 3 and stops the progress
 * watchdog, then fills every track field from the item and the details. After that it shows the
 * views, sets the showing flag, starts the watchdog again and opens dialog 2.
 */
package com.mivorio.dev58853.app253616;

/**
 * Fills the track info fields of Audio614712 for one item, then shows dialog 2.
 */
final class Audio614712TrackDetailsCallback implements TrackDetailsCallback
{
    final AudioItem item;

    Audio614712TrackDetailsCallback(final Audio614712 outerInstance, final AudioItem audioItem)
    {
        outer = outerInstance;
        item = audioItem;
    }

    final Audio614712 outer;

    @Override
    public final void onDetails(TrackDetails details)
    {
        outer.removeDialog(3);
        // Stopping here and starting again at the end replaces any countdown left from the request
        // with one that begins just before dialog 2 opens.
        outer.stopTrackInfoProgressWatchdog();
        outer.trackInfoTitle = item.title;

        // Without details, artist, album and year are blank, but the title and description still
        // come from the item.
        if (details != null)
        {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoYear = details.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Shoutcast is never taken from the details; it is blank on both branches.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackInfoViews();
        // The flag and watchdog are set after the views are filled and before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.startTrackInfoProgressWatchdog();
        outer.showDialog(2);
    }
}
