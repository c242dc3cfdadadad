/*
 * Fills the activity's track fields from a TrackInfo callback and opens dialog 2 in place of
 * dialog 3.
 */
package com.dorrazo.gus.azmi.offline;

final class TrackInfoHandler implements TrackInfoListener {
	final AudioplayerActivity player;
    final AudioItem ai;

    TrackInfoHandler(final AudioplayerActivity player, final AudioItem ai) {
    	super();
    	this.player = player;
        this.ai = ai;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.trackTitle = ai.title;
        // A null trackinfo still shows the dialog, with artist, album and year blank and only the
        // item's title and path filled in.
        if (trackinfo != null) {
            this.player.trackArtist = trackinfo.artist;
            this.player.trackAlbum = trackinfo.album;
            this.player.trackYear = trackinfo.year;
        } else {
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackYear = "";
        }
        this.player.trackComment = "";
        this.player.trackPath = ai.path;
        // updateTrackInfo runs only after every field is set, and showingTrackInfo is true before
        // the dialog opens.
        this.player.updateTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.updatePlayerState();
        this.player.showDialog(2);
    }
}
