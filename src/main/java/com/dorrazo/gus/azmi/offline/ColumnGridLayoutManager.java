package com.dorrazo.gus.azmi.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that recalculates the number of columns
 * once the {@link RecyclerView} has been laid out.
 * {@link #onAttachedToWindow(android.support.v7.widget.RecyclerView)}
 * calls {@link #setSpanCount(int)}, so the span count is carried over.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Span count.
	 */
	protected int spanCount;
	/**
	 * A weak reference, so the manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	/**
	 * Creates a vertical GridLayoutManager
	 *
	 * @param context Current context, will be used to access resources.
	 * @param spanCount The number of columns in the grid
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Computes the span count from the width of the RecyclerView.
	 * @param spanCount configured span count
	 * @return span count
	 */
	protected final int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if(recyclerView == null) {
			return spanCount;
		}

		// Is width not set yet?
		if(recyclerView.getWidth() == 0) {
			// A width of 0 means the view is not laid out yet. The listener reruns this once
			// layout is done, and each call made at width 0 adds another listener.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return spanCount;
		}

		Context context = recyclerView.getContext();
		if(ScreenUtils.isLandscape(context)) { // Landscape?
			int recyclerViewWidth = recyclerView.getWidth();
			int screenWidth = ScreenUtils.getScreenWidth(context);
			// Tries spanCount to spanCount + 8 columns and stops as soon as the gap to the
			// screen-based item width grows. Example: screen 1920 and spanCount 3 give an optimum
			// of 640. With a view of 1600, 3 columns give 533 (gap 107) and 4 give 400 (gap 240),
			// so the result is 3.
			int optimumItemWidth = screenWidth / spanCount;
			int minScreenWidthDelta = Integer.MAX_VALUE;
			int minScreenWidthSpanCount = spanCount;
			int prevScreenWidthDelta = Integer.MAX_VALUE;
			for(int i=0; i < 9; i++) { // Check up to 9 column counts
				int columnCount = spanCount + i;
				int itemWidth = recyclerViewWidth / columnCount;
				int screenWidthDelta = Math.abs(itemWidth - optimumItemWidth);
				if(screenWidthDelta < minScreenWidthDelta) {
					minScreenWidthDelta = screenWidthDelta;
					minScreenWidthSpanCount = columnCount;
					prevScreenWidthDelta = screenWidthDelta;
				}
				else if(screenWidthDelta > prevScreenWidthDelta) {
					return minScreenWidthSpanCount;
				}
				else {
					prevScreenWidthDelta = screenWidthDelta;
				}
			}
			return minScreenWidthSpanCount;
		}
		else { // Portrait?
			return spanCount; // Use configured span count.
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<>(recyclerView);

		// Re-calculate and set span count.
		int newSpanCount = computeSpanCount(spanCount);
		setSpanCount(newSpanCount);
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The copy is kept because computeSpanCount reads this field.
		this.spanCount = spanCount;
	}

	/**
	 * Recalculates the span count once the RecyclerView
	 * has been laid out, based upon its width.
	 */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Removed first so the recalculation runs only once per registration. Before
				// JELLY_BEAN the method had the older name.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Get current span count, recalculate and set
			GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			int newSpanCount = computeSpanCount(spanCount);
			gridLayoutManager.setSpanCount(newSpanCount);
		}
	}
}
