/*
 * Callback for one audio item's fetch: a result is passed with the item to the activity, while an
 * error only stores its message.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$16 implements TrackFetcher.FetchListener {

    AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onFetched(FetchResult fetchresult)
    {
        AudioplayerActivity.access$3300(owner, item, fetchresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        // Error codes other than -3 and -1 are ignored, so errorMessage keeps its previous value.
        default:
            return;

        case -3: 
        case -1: 
            owner.errorMessage = s;
            break;
        }
    }

    final AudioplayerActivity owner;
    final AudioItem item;
}
