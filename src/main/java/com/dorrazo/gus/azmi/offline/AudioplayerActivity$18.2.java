/*
 * Runnable that opens dialog 2 for one audio item with only its title and location filled in, and
 * artist, album, genre and comment set to empty strings.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$a;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        // Unlike AudioplayerActivity$17, access$5500 runs here before the info fields are filled
        // rather than after them.
        AudioplayerActivity.access$5500(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$a.location;
        AudioplayerActivity.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
