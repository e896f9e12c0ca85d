/*
 * Reports a failed track-info lookup: it closes dialog 3 on the owner and shows a long toast, with
 * the owner as the toast's context.
 */
package com.mivorio.dev58853.app253616;

import android.widget.Toast;

final class Audio55402TrackInfoErrorRunnable implements Runnable {
   final Audio55402 owner;

   Audio55402TrackInfoErrorRunnable(Audio55402 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Removes dialog 3 first.
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
