/*
 * Fetch callback bound to one activity and one audio item: a successful fetch hands the item and
 * its result back to the activity, and some failures record their message on it.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$16 implements ResolveCallbacks.FetchListener {
    final AudioplayerActivity this$0;
    final AudioItem val$a;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onFetched(FetchResult fetchresult)
    {
        AudioplayerActivity.access$3300(this$0, val$a, fetchresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 update lastErrorMessage; any other code is ignored and leaves the
        // earlier message in place.
        if (i == -3 || i == -1)
            this$0.lastErrorMessage = s;
    }
}
