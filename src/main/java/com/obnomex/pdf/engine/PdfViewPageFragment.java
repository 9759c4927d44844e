/*
 * Wraps a PdfView in a pager fragment made from an argument index, and adds zoom steps plus a
 * return to fit when back is pressed or the page is swiped away.
 */
package com.obnomex.pdf.engine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.annotation.AnnotationSet.Annotation;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

/**
 * The pager page for a PDF page item: a PdfView that can zoom and whose links can be tapped.
 */
public class PdfViewPageFragment extends PageFragment {

	protected PdfView view;

	public static PdfViewPageFragment newInstance(int idx) {
		PdfViewPageFragment f = new PdfViewPageFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_INDEX, idx);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The item is fetched when the view is made, so it follows the reader's list at that
		// moment.
		view = new PdfView(inflater.getContext(), getDisplayedItem());
		return view;
	}

	public PageItem getDisplayedItem() {
		return getPageItem();
	}

	public PdfView getPdfView() {
		return view;
	}

	public void zoomIn() {
		// Each step multiplies by 1.5 and the view clamps the result: 1, 1.5, 2.25, 3.375, then 4.
		if (view != null) view.setZoom(view.getZoom() * PdfView.ZOOM_STEP);
	}

	public void zoomOut() {
		if (view != null) view.setZoom(view.getZoom() / PdfView.ZOOM_STEP);
	}

	/** Back first leaves the zoom. */
	@Override
	public boolean handleBackPressed() {
		// Back is consumed only while zoomed in.
		if (view != null && view.getZoom() > 1f) {
			view.setZoom(1f);
			return true;
		}
		return false;
	}

	@Override
	public void onDeselected(PageFragment next) {
		if (view != null) view.setZoom(1f);
	}

	public List<Annotation> getPageAnnotations(int page) {
		PdfReaderActivity reader = PdfReaderActivity.getInstance();
		return (reader != null) ? reader.getAnnotationsForPage(page) : null;
	}
}
