/*
 * Receives the outcome of one remote track-info request for Audio614712. Results go to the owner's
 * showTrackInfo with the bound item, and for two error codes the raw response is stored on the
 * owner.
 */
package com.mivorio.dev58853.app253616;

/**
 * Playback listener bound to one AudioItem, reporting results to that item's Audio614712.
 */
final class Audio614712PlaybackListener implements RemoteTrackInfoTask.PlaybackListener
{
    final AudioItem item;

    Audio614712PlaybackListener(final Audio614712 outerInstance, final AudioItem audioItem)
    {
        outer = outerInstance;
        item = audioItem;
    }

    final Audio614712 outer;

    @Override
    public final void onTrackInfo(ListenerStats result)
    {
        // The item is passed along so the owner knows which track the stats belong to, even if
        // another track was picked meanwhile.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep the html. Other errors leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1)
        {
            // Keep the returned html for later track info requests
            outer.lastBadHtml = html;
        }
    }
}
