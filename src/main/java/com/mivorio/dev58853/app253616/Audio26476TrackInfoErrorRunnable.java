/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev58853.app253616;

import android.widget.Toast;

final class Audio26476TrackInfoErrorRunnable implements Runnable
{
	final Audio26476 audio;

	Audio26476TrackInfoErrorRunnable(Audio26476 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
