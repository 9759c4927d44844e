/*
 * Builds one index view per page through the callback, adds them to the container in order and
 * keeps exactly one of them selected. A tap and a programmatic call both go through
 * setCurrentPosition, which only notifies the callback when asked to.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of index views in a container, one per page, the current one selected. Tapping one
 * selects it and tells the callback.
 */
public class PageNavigator {

	public interface Callback {
		void onIndexSelected(int index);

		View createIndexView(int index);
	}

	protected final ViewGroup container;
	protected final Callback callback;
	protected final View[] indexViews;
	protected int currentPosition = 0;

	public PageNavigator(ViewGroup container, Callback callback, int count) {
		this.container = container;
		this.callback = callback;
		this.indexViews = new View[count];
		for (int i = 0; i < count; i++) {
			// A final copy of the loop index, captured by the click listener below.
			final int index = i;
			indexViews[i] = callback.createIndexView(i);
			indexViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentPosition(index, true);
				}
			});
			// The views are added in index order 0..count-1, so the container shows them in page
			// order.
			container.addView(indexViews[i]);
		}
		// Selects the first view without calling the callback during construction; with count 0
		// the range check makes this do nothing.
		setCurrentPosition(0, false);
	}

	/** Selects the index view of position; notify tells the callback. */
	public void setCurrentPosition(int position, boolean notify) {
		// Out-of-range positions are ignored; for example, 5 with five views leaves the selection
		// unchanged.
		if (position < 0 || position >= indexViews.length)
			return;
		currentPosition = position;
		for (int i = 0; i < indexViews.length; i++)
			indexViews[i].setSelected(i == position);
		if (notify)
			callback.onIndexSelected(position);
	}
}
