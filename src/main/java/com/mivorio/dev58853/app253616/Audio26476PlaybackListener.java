package com.mivorio.dev58853.app253616;

/**
 * Passes track info from the remote task on to Audio26476, and keeps the error message only for
 * error codes -3 and -1.
 */
final class Audio26476PlaybackListener implements RemoteTrackInfoTask.PlaybackListener
{
	final Audio26476 audio;
	final AudioItem audioItem;

	Audio26476PlaybackListener(Audio26476 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(ListenerStats stats)
	{
		audio.showTrackInfo(audioItem, stats);
	}

	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		// Error getting track info, keep the message for these error codes
		if (errorCode == -3 || errorCode == -1)
		{
			audio.lastErrorHtml = errorMessage;
		}
	}
}
