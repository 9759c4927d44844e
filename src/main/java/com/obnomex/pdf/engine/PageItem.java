/*
 * Groups one or two PDF pages into a pager item and numbers its logical pages on from an offset.
 * Items built in order, each from the previous item's getNextOffset, therefore count pages without
 * gaps.
 */
package com.obnomex.pdf.engine;

/**
 * What the pager shows at one position: one page, or two pages side by side (a spread).
 * Raw pages are PDF page indexes, logical pages start at the offset chained from the item
 * before, view pages are the printed page numbers.
 */
public class PageItem {

	private final PdfPage first, second;
	private final int offset;
	private final int[] logicalPages;

	public PageItem(PdfPage page, int offset) {
		this(page, null, offset);
	}

	/**
	 * Only the pages' counts of logical pages are used: a portrait page plus a double page at
	 * offset 4 gives logical pages 4, 5, 6, next offset 7 and view pages 5, 6, 7.
	 */
	public PageItem(PdfPage first, PdfPage second, int offset) {
		this.first = first;
		this.second = second;
		this.offset = offset;
		int n = 0;
		if (first != null) n += first.getLogicalPage().length;
		if (second != null) n += second.getLogicalPage().length;
		logicalPages = new int[n];
		for (int i = 0; i < n; i++) logicalPages[i] = offset + i;
	}

	public int getNextOffset() {
		return offset + logicalPages.length;
	}

	public PdfPage getFirstPage() {
		return first;
	}

	public PdfPage getSecondPage() {
		return second;
	}

	public boolean isCustom() {
		return false;
	}

	public int[] getRawPages() {
		if (second == null) return new int[]{first.getPageIndex()};
		return new int[]{first.getPageIndex(), second.getPageIndex()};
	}

	public int[] getLogicalPages() {
		return logicalPages.clone();
	}

	public int[] getViewPages() {
		int[] r = new int[logicalPages.length];
		for (int i = 0; i < r.length; i++) r[i] = logicalPages[i] + 1;
		return r;
	}
}
