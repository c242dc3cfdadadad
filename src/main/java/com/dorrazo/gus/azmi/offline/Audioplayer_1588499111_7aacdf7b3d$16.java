/*
 * Callback for fetching one AudioItem: results go to the outer instance's access$3300 along with
 * the item, and status codes -3 or -1 store their message in fetchError.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499111_7aacdf7b3d$16 implements ResolveCallbacks.FetchListener
{
	final Audioplayer_1588499111_7aacdf7b3d this$0;
	final AudioItem val$i;

	Audioplayer_1588499111_7aacdf7b3d$16(final Audioplayer_1588499111_7aacdf7b3d this$0, final AudioItem i)
	{
		this.this$0 = this$0;
		this.val$i = i;
	}

	@Override
	public final void onResult(final FetchResult result)
	{
		Audioplayer_1588499111_7aacdf7b3d.access$3300(this.this$0, this.val$i, result);
	}

	@Override
	public final void onStatus(final String s, final int n)
	{
		if (n == -3 || n == -1)
			this.this$0.fetchError = s;
	}
}
