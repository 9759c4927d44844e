/*
 * Base pager page: the index stored in its arguments picks a page item from the running reader,
 * and getItemPosition reports where that item sits in a given list. Subclasses override the back,
 * selected and deselected hooks, which do nothing here.
 */
package com.obnomex.pdf.engine;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

/**
 * A pager page of the reader showing the page item at the position given in its arguments.
 */
public abstract class PageFragment extends Fragment {

	public static final String ARG_INDEX = "idx";

	/**
	 * Gives -1 when there are no arguments or they hold no index.
	 */
	protected int getIndex() {
		return (getArguments() != null) ? getArguments().getInt(ARG_INDEX, -1) : -1;
	}

	public PageItem getPageItem() {
		PdfReaderActivity reader = PdfReaderActivity.getInstance();
		return (reader != null) ? reader.getPageItem(getIndex()) : null;
	}

	/** Redraws the page after the delay. */
	public void refresh(int delay) {
		if (getView() != null) getView().postInvalidateDelayed(delay);
	}

	/** This fragment's item's position in the list, or POSITION_NONE when it is not there. */
	public int getItemPosition(List<PageItem> items) {
		PageItem item = getPageItem();
		// indexOf compares with equals, which PageItem does not override, so only the same item
		// object is found.
		int i = (items != null && item != null) ? items.indexOf(item) : -1;
		return (i >= 0) ? i : PagerAdapter.POSITION_NONE;
	}

	public boolean handleBackPressed() {
		return false;
	}

	public void onSelected(PageFragment previous) {
	}

	public void onDeselected(PageFragment next) {
	}
}
