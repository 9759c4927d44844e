/*
 * Contract for a pager adapter that can show itself in a ViewPager at a given page, detach from it
 * and be released. It also receives page-change callbacks and PPD page availability;
 * HtmlReaderActivity keeps such hosts in its history stack.
 */
package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

public interface PageHost extends ViewPager.OnPageChangeListener, PdfPPDService.PPDListener{
	public int getCount();
	public boolean isPageReady(int position);
	public boolean isPageLocked(int position);
	public boolean isPageCached(int position);
	public boolean hasPreview(int position);
	public boolean canGoTo(int position);
	public void showPageAt(ViewPager pager, int position);
	public void setPageSelected(int currentPage, boolean visible);
	public int getCurrentPage();
	public boolean sharePage(int position);
	public void detachPager(ViewPager pager);
	public void release();
	
}
