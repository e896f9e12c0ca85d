/*
 * Fills Audio26476's track-info fields from loaded track details, shows them and opens dialog 2.
 */
package com.mivorio.dev58853.app253616;

final class Audio26476TrackDetailsCallback implements TrackDetailsCallback
{
	final Audio26476 audio;
	final AudioItem audioItem;

	Audio26476TrackDetailsCallback(Audio26476 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackDetailsLoaded(TrackDetails details)
	{
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();

		audio.trackInfoTitle = audioItem.title;
		// Null details clear artist, album and year rather than keeping old values.
		if (details != null)
		{
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The stream field is cleared on both paths.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.bindTrackInfoFields();
		
       	audio.trackInfoShowing = true;
       	audio.refreshTrackInfoView();
		
		audio.showDialog(2);
	}
}
