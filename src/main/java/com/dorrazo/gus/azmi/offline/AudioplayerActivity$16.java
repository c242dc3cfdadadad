/*
 * Passes a fetch back to the activity. onFetched hands the captured item and the FetchResult to
 * AudioplayerActivity.access$3300. onStatus copies the status text into statusMessage for the
 * result codes checked below and ignores all other codes.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$16 implements Fetcher.FetchListener
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$16(final AudioplayerActivity this$0,
			final AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	final public void onFetched(final FetchResult fetchResult)
	{
		AudioplayerActivity.access$3300(this$0, val$item, fetchResult);
    }

	@Override
	final public void onStatus(final String status, final int result)
    {
		// Only these result codes keep the status text.
    	if (result == -3
    			|| result == -1)
    	{
			this$0.statusMessage = status;
		}
	}
}
