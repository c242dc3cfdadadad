package com.dorrazo.gus.azmi.offline;

/**
 * Fallback that shows the track info dialog with only the item's title and description, blanking
 * artist, album, year and shoutcast fields.
 */
final class Audioplayer_1588499108_873eba46f2$18 implements Runnable
{
	final Audioplayer_1588499108_873eba46f2 player;
	final AudioItem audioItem;
	
	Audioplayer_1588499108_873eba46f2$18(Audioplayer_1588499108_873eba46f2 player, AudioItem item)
	{
		this.player=player;
		this.audioItem=item;
	}

	@Override
	public final void run()
	{
		//Dialog 3 is the track info progress dialog, dialog 2 shows the track info.
		player.removeDialog(3);
		player.freeTrackInfoAsyncTask();
		// Here the request is finished before the fields are filled, unlike the listener that
		// receives real info.
		player.finishTrackInfoRequest();
		player.trackInfoTitle=audioItem.title;
		player.trackInfoArtist="";
		player.trackInfoAlbum="";
		player.trackInfoYear="";
		player.trackInfoShoutcast="";
		player.trackInfoDescription=audioItem.description;
		player.updateTrackInfoDialog();
		player.showingTrackInfo=true;
		player.showDialog(2);
	}
}
