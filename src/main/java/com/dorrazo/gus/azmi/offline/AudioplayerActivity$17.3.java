/*
 * Fills the activity's info fields for one audio item from a track-info lookup, then closes dialog
 * 3 and shows dialog 2. Title and path always come from the item. A null trackInfo blanks artist,
 * album and genre, and the comment is cleared in both cases.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$17
  implements TrackInfoListener
{
  final AudioplayerActivity activity;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    AudioplayerActivity.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    AudioplayerActivity.access$5100(this.activity);
    // The flag is raised before showDialog(2), so it already holds when the dialog is requested.
    this.activity.showingInfo = true;
    AudioplayerActivity.access$5500(this.activity);
    this.activity.showDialog(2);
  }

  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
