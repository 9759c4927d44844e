/*
 * An AdapterView that keeps every adapter view at once in a LinearLayout inside a
 * HorizontalScrollView, reusing views only by position. setAdapter and data-set changes rebuild
 * the row through fill, which also reattaches click listeners that report through
 * performItemClick. Scrolling and selection are posted so they act after layout.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list of the adapter's views in one scrollable row (the reader's thumbnail strip). A tap on
 * an item goes to the item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	protected ListAdapter adapter;
	protected final HorizontalScrollView scroller;
	protected final LinearLayout row;
	protected final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new HorizontalScrollView(context);
		scroller.setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		scroller.addView(row);
		// addViewInLayout is used because AdapterView's addView throws; the scroller is the only
		// direct child.
		addViewInLayout(scroller, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		fill();
	}

	/** Binds the adapter's views into the row again, reusing the views already there. */
	protected void fill() {
		int count = (adapter != null) ? adapter.getCount() : 0;
		for (int i = 0; i < count; i++) {
			View old = (i < row.getChildCount()) ? row.getChildAt(i) : null;
			// The view already at this index is offered for reuse; when the adapter returns
			// another one, it replaces the old one at that index.
			View v = adapter.getView(i, old, row);
			if (v != old) {
				if (old != null) row.removeViewAt(i);
				row.addView(v, i);
			}
			final int position = i;
			// Listeners are set again on every fill, so a reused view reports its current
			// position.
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					performItemClick(view, position, adapter.getItemId(position));
				}
			});
		}
		while (row.getChildCount() > count) row.removeViewAt(row.getChildCount() - 1);
		// Leftover trailing views were removed just before, so the row holds exactly one child per
		// item.
		requestLayout();
	}

	/** Scrolls the row so that the item is at the left edge (or as far as the row goes). */
	public void scrollToPosition(final int position) {
		post(new Runnable() {
			@Override
			public void run() {
				// Posted so that layout has placed the children; positions outside the row are
				// ignored, and the scroller stops at its end for items near the right.
				if (position >= 0 && position < row.getChildCount()) scroller.smoothScrollTo(row.getChildAt(position).getLeft(), 0);
			}
		});
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollToPosition(position);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the scroller's measured size, limited by the parent's spec.
		measureChild(scroller, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(resolveSize(scroller.getMeasuredWidth(), widthMeasureSpec), resolveSize(scroller.getMeasuredHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		scroller.layout(0, 0, right - left, bottom - top);
	}
}
