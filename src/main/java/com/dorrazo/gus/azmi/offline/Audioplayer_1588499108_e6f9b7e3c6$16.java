/*
 * Fetch callback bound to one player and one audio item: a successful fetch opens the player's
 * track info dialog with the result, while error codes -3 and -1 record lastPageUrl in lastBadHtml
 * and all other codes are ignored.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_e6f9b7e3c6$16 implements ResolveCallbacks.FetchListener
{
    final Audioplayer_1588499108_e6f9b7e3c6 audioplayer;
    final AudioItem item;

    Audioplayer_1588499108_e6f9b7e3c6$16(Audioplayer_1588499108_e6f9b7e3c6 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result)
    {
        audioplayer.openTrackInfoDialog(item, result);
    }

    @Override
    public final void onFetchError(String lastPageUrl, int errorCode)
    {
        if ((errorCode == -3) || (errorCode == -1))
        {
            audioplayer.lastBadHtml = lastPageUrl;
        }
    }
}
