/*
 * Handles track info for one audio item: it closes dialog 3, copies the item's title and path and
 * the returned artist, album and genre onto the activity, marks info ready, then opens dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$17 implements TrackInfoListener {

    AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        owner.title = item.title;
        if(trackinfo != null)
        {
            owner.artist = trackinfo.artist;
            owner.album = trackinfo.album;
            owner.genre = trackinfo.genre;
        } else
        {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.subtitle = "";
        owner.path = item.path;
        AudioplayerActivity.access$5100(owner);
        owner.infoReady = true;
        AudioplayerActivity.access$5500(owner);
        owner.showDialog(2);
    }

    final AudioplayerActivity owner;
    final AudioItem item;
}
