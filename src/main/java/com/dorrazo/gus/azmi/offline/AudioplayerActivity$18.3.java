/*
 * Fallback used when no track metadata is available for an item. It dismisses dialog 3 and runs
 * the same two activity accessors as the track-info listener, here before any field is set. Title
 * and path come from the item and every other info field is blanked before dialog 2 is shown.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    AudioplayerActivity.access$5300(this.activity);
    AudioplayerActivity.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    AudioplayerActivity.access$5100(this.activity);
    this.activity.showingInfo = true;
    this.activity.showDialog(2);
  }

  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
