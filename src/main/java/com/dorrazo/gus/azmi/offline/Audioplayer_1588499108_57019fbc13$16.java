/*
 * Fetch listener bound to one AudioItem that hands each fetch result back to the outer player
 * together with that item, and stores the message for codes -3 and -1 as the outer
 * fetchErrorMessage.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_57019fbc13$16
    implements ResolveCallbacks.FetchListener
{
    final AudioItem item;
    final Audioplayer_1588499108_57019fbc13 outer;

    Audioplayer_1588499108_57019fbc13$16(Audioplayer_1588499108_57019fbc13 audioplayer_1588499108_57019fbc13, AudioItem audioitem)
    {
        outer = audioplayer_1588499108_57019fbc13;
        item = audioitem;
    }

    @Override
    public final void onResult(FetchResult fetchresult)
    {
        outer.access$3300(outer, item, fetchresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Code -2 and any code not listed are ignored. Only -3 and -1 keep the message.
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            outer.fetchErrorMessage = s;
            return;
        }
    }
}
