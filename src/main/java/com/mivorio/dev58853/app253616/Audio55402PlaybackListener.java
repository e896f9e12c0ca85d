/*
 * Ties a remote track-info request to one AudioItem. Listener stats are passed to the owner's
 * showTrackInfo together with that item, and the raw response of some errors is kept on the owner.
 */
package com.mivorio.dev58853.app253616;

final class Audio55402PlaybackListener implements RemoteTrackInfoTask.PlaybackListener {
   final Audio55402 owner;
   final AudioItem item;

   Audio55402PlaybackListener(Audio55402 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(ListenerStats stats) {
      // The bound item goes along with the stats, so the owner shows them against the track that
      // was asked about.
      this.owner.showTrackInfo(this.item, stats);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the raw response in lastBadHtml; every other code is
      // ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}
