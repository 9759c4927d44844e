/*
 * Bridges a ViewPager to an HTML issue. instantiateItem asks the subclass for a page view, binds
 * it to its position, adds it to the pager and records it in pageEntries; destroyItem undoes each
 * step and destroys the view's WebView. setPrimaryItem tracks the current page, page selection is
 * reported to the reader's activity, and page-state updates rebind the current page when its part
 * arrives. showPageAt must run first to attach the pager, and release destroys every WebView still
 * in use.
 */
package com.obnomex.html;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over the pages of an HTML issue, one WebView page view per page. Subclasses make
 * and fill the page views; this class keeps the views in use, the current page, and the pager it
 * is shown in.
 */
public abstract class BaseHtmlPagerAdapter extends PagerAdapter implements PageHost {

	/** A page view in use and the page it shows. */
	public static class PageEntry {
		int index;
		View view;

		PageEntry(int index, View view) {
			this.index = index;
			this.view = view;
		}

		public View getView() {
			return view;
		}
	}

	protected HtmlReader reader;
	protected boolean locked;
	protected ViewGroup container;
	protected List<PageEntry> pageEntries = new ArrayList<PageEntry>();
	protected View currentView;
	protected int currentIndex = -1;
	/**
	 * The page states of the previous update, compared with the next one to detect an arrival;
	 * null until the first update.
	 */
	protected boolean[] lastPageStates;

	/**
	 * @param locked whether the pages are a locked preview
	 */
	public BaseHtmlPagerAdapter(HtmlReader reader, boolean locked) {
		this.reader = reader;
		this.locked = locked;
	}

	public HtmlReader getReader() {
		return reader;
	}

	protected abstract View createPageView(ViewGroup container);

	protected abstract void bindPageView(View view, int index);

	public abstract int getPageCount();

	/** The position of a page view, or POSITION_NONE (-2). */
	public abstract int getPagePosition(Object view);

	public abstract boolean sharePage(int index);

	public abstract boolean openPageOptions(int index);

	/** A page's content has changed: PPD delivered its part. */
	public abstract void onPageUpdated(int id, int index, boolean[] flags);

	/**
	 * Searches depth first and returns the first WebView found, checking the view itself before
	 * its children.
	 */
	public static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public View getCurrentView() {
		return currentView;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentPage(ViewGroup collection, int i, Object o) {
		currentIndex = i;
		currentView = (View) o;
	}

	/** Destroys the WebViews of the page views in use. */
	public void destroy() {
		// Only the WebViews are destroyed; the page views stay in their container.
		for (PageEntry entry : pageEntries) {
			WebView webView = findWebView(entry.view);
			if (webView != null) {
				webView.destroy();
			}
		}
		pageEntries.clear();
		currentView = null;
	}

	// PagerAdapter

	@Override
	public int getCount() {
		return getPageCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = createPageView(container);
		bindPageView(view, position);
		container.addView(view);
		pageEntries.add(new PageEntry(position, view));
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		// Entries match by identity, so the object ViewPager hands back must be the view
		// instantiateItem returned.
		for (int i = 0; i < pageEntries.size(); i++) {
			if (pageEntries.get(i).view == view) {
				pageEntries.remove(i);
				break;
			}
		}
		WebView webView = findWebView(view);
		if (webView != null) {
			webView.destroy();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return getPagePosition(object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// ViewPager calls this repeatedly for the same page; the check keeps setCurrentPage, which
		// subclasses may override, from running again for an unchanged page.
		if (position != currentIndex || object != currentView) {
			setCurrentPage(container, position, object);
		}
	}

	// PageHost

	@Override
	public boolean isPageReady(int position) {
		return true;
	}

	@Override
	public boolean isPageLocked(int position) {
		return locked;
	}

	@Override
	public boolean isPageCached(int position) {
		return true;
	}

	@Override
	public boolean hasPreview(int position) {
		return false;
	}

	@Override
	public boolean canGoTo(int position) {
		// With 5 pages, positions 0 through 4 are allowed, and 5 or -1 are refused.
		return position >= 0 && position < getPageCount();
	}

	@Override
	public void showPageAt(ViewPager pager, int position) {
		container = pager;
		// The adapter is set before the current item so the pager has pages to move to; false
		// jumps there without the scroll animation.
		pager.setAdapter(this);
		pager.addOnPageChangeListener(this);
		pager.setCurrentItem(position, false);
	}

	@Override
	public void setPageSelected(int currentPage, boolean visible) {
	}

	@Override
	public int getCurrentPage() {
		// The pager's position counts only while this adapter is still the pager's. Otherwise the
		// last primary index is used, which is -1 before any page became primary.
		if (container instanceof ViewPager && ((ViewPager) container).getAdapter() == this) {
			return ((ViewPager) container).getCurrentItem();
		}
		return currentIndex;
	}

	@Override
	public void detachPager(ViewPager pager) {
		pager.removeOnPageChangeListener(this);
	}

	@Override
	public void release() {
		destroy();
	}

	// ViewPager.OnPageChangeListener

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		reader.getActivity().onPageSettled(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// PdfPPDService.PPDListener

	/** Rebinds the current page when its part has just arrived. */
	@Override
	public void onPageStatesChanged(int available, int total, boolean[] pageStates) {
		int i = getCurrentIndex();
		// A page counts as arrived when it is ready now and was not ready before, or when no
		// earlier states cover it. With current page 2, states [T,F,F] followed by [T,F,T] rebind
		// page 2, and a second [T,F,T] does not.
		boolean arrived = i >= 0 && i < pageStates.length && pageStates[i]
				&& (lastPageStates == null || i >= lastPageStates.length || !lastPageStates[i]);
		lastPageStates = pageStates;
		if (arrived) {
			onPageUpdated(i, i, pageStates);
		}
	}
}
