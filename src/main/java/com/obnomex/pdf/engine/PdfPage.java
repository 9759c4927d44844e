/*
 * Holds one PDF page's size in points and the logical pages it covers, counted from zero; its page
 * numbers are those plus one.
 */
package com.obnomex.pdf.engine;

/**
 * One PDF page. A landscape page is a double page: it holds two printed pages, so it has two
 * logical pages and two page numbers, and it is never paired with a neighbour.
 */
public class PdfPage {

	private final String key;
	private final int index;
	private final float width, height;
	private final int[] logicalPages;

	public PdfPage(String key, int index, float width, float height, int firstLogicalPage) {
		this.key = key;
		this.index = index;
		this.width = width;
		this.height = height;
		// Only strictly wider pages count double, so a square page holds one logical page.
		// Example: first logical page 5 on a landscape page gives logical pages 5, 6 and page
		// numbers 6, 7.
		this.logicalPages = (width > height) ? new int[]{firstLogicalPage, firstLogicalPage + 1} : new int[]{firstLogicalPage};
	}

	public String getKey() {
		return key;
	}

	/** Saved-page ids: the page's logical pages. */
	public int[] getPageIds() {
		return logicalPages.clone();
	}

	public int getPageIndex() {
		return index;
	}

	public int[] getLogicalPage() {
		return logicalPages.clone();
	}

	public int[] getPageNumbers() {
		int[] r = new int[logicalPages.length];
		for (int i = 0; i < r.length; i++) r[i] = logicalPages[i] + 1;
		return r;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public boolean isLandscape() {
		return width > height;
	}

	public boolean isDoublePage() {
		return isLandscape();
	}

	/**
	 * The exact opposite of isDoublePage, so a square page is pairable.
	 */
	public boolean isPairable() {
		return !isLandscape();
	}
}
