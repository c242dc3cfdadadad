/*
 * Fetch callback bound to one activity and AudioItem: results go to the activity's static
 * onFetchResult with that item, and only some status messages are kept.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_16e072381d$16
        implements ResolveCallbacks.FetchListener
{
    private final Audioplayer_1588499108_16e072381d activity;
    private final AudioItem item;

    Audioplayer_1588499108_16e072381d$16(Audioplayer_1588499108_16e072381d activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        Audioplayer_1588499108_16e072381d.onFetchResult(this.activity, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store their message in fetchMessage; all other codes are ignored.
        if(code != -3 && code != -1)
        {
            return;
        }

        this.activity.fetchMessage = message;
    }
}
