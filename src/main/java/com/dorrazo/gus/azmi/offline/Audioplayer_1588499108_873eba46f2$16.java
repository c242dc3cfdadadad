/*
 * Download listener bound to one audio item: a loaded track goes to the player together with that
 * item, and a load error only keeps its message in player.lastHtml for two codes, dropping every
 * other error.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_873eba46f2$16 implements TrackLoader.DownloadListener
{
	final Audioplayer_1588499108_873eba46f2 player;
	final AudioItem audioItem;
	
	Audioplayer_1588499108_873eba46f2$16(Audioplayer_1588499108_873eba46f2 player, AudioItem item)
	{
		this.player=player;
		this.audioItem=item;
	}

	@Override
	public final void onTrackLoaded(AudioResult result)
	{
		player.onTrackLoaded(audioItem, result);
	}

	@Override
	public final void onLoadError(String errorMessage, int errorCode)
	{
		//Only these error codes keep the message.
		if (errorCode == -3 || errorCode == -1)
		{
			player.lastHtml=errorMessage;
		}
	}
}
