/*
 * Runs when no tag details come back for an item. It closes dialog 3, clears the owner's track
 * fields, and fills title and description from the item with the other fields blank. It then
 * refreshes the view, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev58853.app253616;

final class Audio601627FallbackTrackInfoRunnable implements Runnable {
   final Audio601627 owner;
   final AudioItem item;

   Audio601627FallbackTrackInfoRunnable(Audio601627 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same steps as the details callback with no details, so artist, album, year and shoutcast
      // are always empty.
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      // The dialog is prepared here before the fields are set.
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoView();
      this.owner.trackInfoShowing = true;
      this.owner.showDialog(2);
   }
}
