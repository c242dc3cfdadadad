/*
 * Routes a fetch made for one captured AudioItem back to its activity, handing any result to an
 * activity helper along with the item.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$16
    implements ResolveCallbacks.FetchListener
{

    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onFetched(FetchResult fetchresult)
    {
        AudioplayerActivity.access$3300(this$0, val$item, fetchresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message in lastFetchMessage; any other error code is
        // ignored.
        if (code == -3 || code == -1)
        {
            this$0.lastFetchMessage = message;
        }
    }
}
