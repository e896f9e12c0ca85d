/*
 * Receives the tag details looked up for one item and shows them in dialog 2 on the owner. Title
 * and description always come from the item; artist, album and year come from the details when
 * they arrived. The view is refreshed and the showing flag set before the dialog is prepared and
 * opened.
 */
package com.mivorio.dev58853.app253616;

final class Audio601627TrackDetailsCallback implements TrackDetailsCallback {
   final Audio601627 owner;
   final AudioItem item;

   Audio601627TrackDetailsCallback(Audio601627 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onDetails(TrackDetails details) {
      // Dialog 3 is removed first, and every track field is set before dialog 2 is shown.
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      // A null details result still shows the dialog, with artist, album and year left empty.
      if(details != null) {
         this.owner.trackInfoArtist = details.artist;
         this.owner.trackInfoAlbum = details.album;
         this.owner.trackInfoYear = details.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Shoutcast is blank on both branches, so details never fill it.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoView();
      this.owner.trackInfoShowing = true;
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(2);
   }
}
