package com.dorrazo.gus.azmi.offline;

/**
 * Fallback that fills the activity with only the item's title and path, blanking every tag field,
 * then marks info ready and opens dialog 2.
 */
final class AudioplayerActivity$18 implements Runnable {

    AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        // Unlike the track-info callback, access$5500 runs here before the fields are set, not
        // after infoReady.
        AudioplayerActivity.access$5500(owner);
        owner.title = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.subtitle = "";
        owner.path = item.path;
        AudioplayerActivity.access$5100(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }

    final AudioplayerActivity owner;
    final AudioItem item;
}
