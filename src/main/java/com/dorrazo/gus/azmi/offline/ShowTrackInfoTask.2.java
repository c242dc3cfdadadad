/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the item's title and path after
 * clearing older track fields and refreshing player state.
 */
package com.dorrazo.gus.azmi.offline;

final class ShowTrackInfoTask implements Runnable {
	final AudioplayerActivity player;
    final AudioItem ai;

    ShowTrackInfoTask(final AudioplayerActivity player, final AudioItem ai) {
    	super();
    	this.player = player;
        this.ai = ai;
    }

    @Override
	public final void run() {
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.updatePlayerState();
        this.player.trackTitle = ai.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackYear = "";
        this.player.trackComment = "";
        this.player.trackPath = ai.path;
        // The fields are set before updateTrackInfo so it shows the new values; the metadata
        // fields are blank because AudioItem supplies none.
        this.player.updateTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
