/*
 * Fills the player's track info fields when info arrives, with title and description always taken
 * from the audio item and blanks if the info is null, then shows the info dialog.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_873eba46f2$17 implements TrackInfoListener
{
	final Audioplayer_1588499108_873eba46f2 player;
	final AudioItem audioItem;
	
	Audioplayer_1588499108_873eba46f2$17(Audioplayer_1588499108_873eba46f2 player, AudioItem item)
	{
		this.player=player;
		this.audioItem=item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo)
	{
		//Dialog 3 is the track info progress dialog, dialog 2 shows the track info.
		player.removeDialog(3);
		player.freeTrackInfoAsyncTask();
		player.trackInfoTitle=audioItem.title;
		if (trackInfo!=null)
		{
			player.trackInfoArtist=trackInfo.artist;
			player.trackInfoAlbum=trackInfo.album;
			player.trackInfoYear=trackInfo.year;
		}
		else
		{
			player.trackInfoArtist="";
			player.trackInfoAlbum="";
			player.trackInfoYear="";
		}
		player.trackInfoShoutcast="";
		player.trackInfoDescription=audioItem.description;
		// The fields and the dialog are updated before showDialog(2), so it opens with the new
		// values.
		player.updateTrackInfoDialog();
		player.showingTrackInfo=true;
		player.finishTrackInfoRequest();
		player.showDialog(2);
	}
}
