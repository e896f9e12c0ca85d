/*
 * Unlike the details callback, this leaves the owner's watchdog and track fields as they are; it
 * only closes dialog 3 and shows the toast, using the owner as the context.
 */
package com.mivorio.dev58853.app253616;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user in a long toast that track info could not be fetched.
 */
final class Audio614712TrackInfoErrorRunnable implements Runnable
{
    Audio614712TrackInfoErrorRunnable(final Audio614712 outerInstance)
    {
        outer = outerInstance;
    }

    final Audio614712 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
