/*
 * Shows track info built only from the audio item's own title and description, with artist, album,
 * year and stream fields cleared. It first closes dialog 3 and the loading indicator, then binds
 * the fields and marks the info as showing before opening dialog 2.
 */
package com.mivorio.dev58853.app253616;

final class Audio26476FallbackTrackInfoRunnable implements Runnable
{
	final Audio26476 audio;
	final AudioItem audioItem;

	Audio26476FallbackTrackInfoRunnable(Audio26476 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();

		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.bindTrackInfoFields();
		
       	audio.trackInfoShowing = true;
       	audio.refreshTrackInfoView();
		audio.showDialog(2);
	}
}
