/*
 * Passes a metadata fetch for one AudioItem back to its owner, sending the result to showTrackInfo
 * and keeping selected html in lastHtml.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_8894161df5$16
	implements MetadataFetcher.FetchListener
{
    final Audioplayer_1588499108_8894161df5 this$0;
    final AudioItem item;

    Audioplayer_1588499108_8894161df5$16(Audioplayer_1588499108_8894161df5 context, AudioItem item1)
    {
        this.this$0 = context;
        item = item1;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        this.this$0.showTrackInfo(item, result);
    }

    @Override
    public final void onContent(String html, int type)
    {
        // Only content of type -3 or -1 is kept; any other type leaves lastHtml as it was.
        if	(
			(type	==	-3)
		||	(type	==	-1)
			)
		{
            this.this$0.lastHtml = html;
		}
    }
}
