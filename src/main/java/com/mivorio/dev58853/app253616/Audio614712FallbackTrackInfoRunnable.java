/*
 * Used when no details arrive. It follows the same steps as Audio614712TrackDetailsCallback with
 * null details, except that the watchdog is restarted before the fields are filled rather than
 * after. Because of that, the fresh countdown is already running while the views are being set.
 */
package com.mivorio.dev58853.app253616;

/**
 * Shows the item's own title and description with the other track fields blank.
 */
final class Audio614712FallbackTrackInfoRunnable implements Runnable
{
    final AudioItem item;

    Audio614712FallbackTrackInfoRunnable(final Audio614712 outerInstance, final AudioItem audioItem)
    {
        outer = outerInstance;
        item = audioItem;
    }

    /**
     * The activity whose dialogs, fields and watchdog the runnable changes.
     */
    final Audio614712 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopTrackInfoProgressWatchdog();
        // The watchdog is restarted, so any earlier countdown is dropped before the views are
        // filled.
        outer.startTrackInfoProgressWatchdog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
