/*
 * Extends the PDF reader with a per-issue table of contents, analytics events and a custom
 * thumbnail overlay. After a successful load, onLoadComplete reads toc.json into tocLabels and
 * tocTitles. The thumbnail holders show those labels as section captions, and handleAnnotation
 * puts the title into its URL-click event. Five cover and group strings come from the launching
 * intent in readIntentExtras and are written back under the same keys in writeIntentExtras. The
 * inner ThumbsAdapter replaces the base overlay: it draws its own thumbnails on non-phone devices,
 * phones keep the base binding, and it handles the share, thumbnail-toggle and web buttons.
 */
package com.obnomex.baseapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import lib.base.permissions.PermissionRequest;

import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.p4p.annotation.AnnotationSet.Annotation;
import com.obnomex.p4p.model.Content.ContentItem;
import com.obnomex.p4p.model.Content.PageLink;
import com.obnomex.p4p.meta.DefaultPageMetaProvider;
import com.obnomex.p4p.meta.PageMetaProvider;
import com.obnomex.pdf.PageThumbnailAdapter;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageRenderer;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;

import de.sz.obnomex.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

public class PdfActivity extends PdfReaderActivity {

	/**
	 * Formats the issue date inside the URL-click analytics label as year-month-day with 24-hour
	 * time.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected String coverPdfUrl;
	protected String coverPdfTag;
	protected String coverHtmlUrl;
	protected String coverHtmlTag;
	protected String pdfGroupName;

	/**
	 * Both arrays have one entry per PDF page, indexed from zero, and hold the same strings. They
	 * stay null until toc.json has been read, and the getters below turn that into an empty
	 * string.
	 */
	protected String[] tocLabels;
	protected String[] tocTitles;

	/**
	 * Keys in toc.json are 1-based page numbers as text, so page index 0 is looked up under "1". A
	 * read or parse failure is swallowed before the arrays are replaced, so they keep their
	 * previous value, which is null on the first load.
	 */
	private void loadTocTitles() {
		try {
			String jsonStr = com.obnomex.util.FileUtil.readText(new File(getIssueDir(), "toc.json"));
			JSONObject json = new JSONObject(jsonStr);

			tocLabels = new String[getPdfPages().length];
			tocTitles = new String[getPdfPages().length];

			for (int i = 0; i < tocLabels.length; i++) {
				String key = Integer.toString(i+1);
				// A key absent from the JSON gives an empty string from optString, so that page
				// gets an empty caption. Only an explicit JSON null, which comes back as the text
				// "null", reaches the fallback below.
				String val = json.optString(key);
				// fall back to the page number when no title is given
				if (val==null || val.equalsIgnoreCase("null")) {
					val = key;
				}
				tocLabels[i] = val;
				tocTitles[i] = val;
			}
		} catch (Throwable error) {
		}
	}

	@Override
	protected PageThumbnailAdapter createOverlay() {
		// Swaps the reader's overlay for ThumbsAdapter so the custom buttons and thumbnails below
		// are used.
		return new ThumbsAdapter();
	}

	@Override
	protected void readIntentExtras() {
		super.readIntentExtras();
		// Each key read here is written back by writeIntentExtras. A key added to one method must
		// be added to the other, or the value is lost from the outgoing intent.
		this.coverPdfUrl = this.getIntent().getStringExtra("extra_pdf_cover_url");
		this.coverPdfTag = this.getIntent().getStringExtra("extra_pdf_cover_tag");
		this.coverHtmlUrl = this.getIntent().getStringExtra("extra_html_cover_url");
		this.coverHtmlTag = this.getIntent().getStringExtra("extra_html_cover_tag");
		this.pdfGroupName = this.getIntent().getStringExtra("extra_pdf_group_name");
	}

	@Override
	protected void writeIntentExtras(Intent data) {
		super.writeIntentExtras(data);
		data.putExtra("extra_pdf_cover_url", this.coverPdfUrl);
		data.putExtra("extra_pdf_cover_tag", this.coverPdfTag);
		data.putExtra("extra_html_cover_url", this.coverHtmlUrl);
		data.putExtra("extra_html_cover_tag", this.coverHtmlTag);
		data.putExtra("extra_pdf_group_name", this.pdfGroupName);
	}

	@Override
	protected void onLoadComplete(boolean success) {
		// The table of contents is read only after a successful load, because the array sizes come
		// from getPdfPages().
		if (!success) return;
		loadTocTitles();
	}

	@Override
	public boolean handleAnnotation(List<Annotation> itemList) {
		try {
			// Only the first annotation is inspected, and only a link of type url with a non-null
			// URL is tracked. An empty list or a region index outside tocTitles throws here. The
			// exception is swallowed, so no event is sent but the click still reaches the
			// superclass.
			PageLink link = itemList.get(0);
			if (link!=null && link.getType().equals("url")) {
				String url = link.getUrl();
				if (url!=null) {
					// The label joins the issue id, the formatted issue date, the first shown page
					// index (-1 when none is reported), the ToC title at the link's region index
					// and the URL.
					AnalyticsTracker.trackEvent("app_event", "media-url-click", String.format("Issue: %d from: %s; Page: %d; Region: %s; URL: %s",
							this.getIssueId(),
							dateFormat.format(this.getIssueDate()),
							this.getViewPageIndexes() != null ? this.getViewPageIndexes()[0] : -1,
							this.tocTitleAt(link.getRegionIndex()),
							url));
				}
			}
		} catch (Exception e) {
		}

		return super.handleAnnotation(itemList);
	}

	@Override
	public PageMetaProvider createAnnotationController() {
		return new DefaultPageMetaProvider(this) {
			@Override
			public int isLocalPage(ContentItem link) {
				try {
					if (link.getExtras().getString("isLocal").equals("1"))
						return 1;
					else
						return 0;
				} catch (Throwable t) {
					return 0;
				}
			}
		};
	}

	@Override
	protected void onPageLoading(PdfViewPageFragment fragment, int fragmentIndex, int[] pages, int[] isLocal, int[] visiblePages) {
		// Reports each page change as a screen view named after the first visible page, or -1 when
		// none is visible.
		AnalyticsTracker.trackScreen("Page: " + (visiblePages.length > 0 ? visiblePages[0] : -1));
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// Under the dark theme the navigation bar's web button is shown; ThumbsAdapter.initViews
		// repeats the same check on its own reference.
		if (BaseApp.getInstance().isDarkTheme()) findViewById(R.id.pdfNavigationBarWebBtn).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.applyTrackingPreference();
	}

	public String tocLabelAt(int i) {
		// Unlike tocTitleAt, an out-of-range index is caught here and gives an empty string, so
		// thumbnail binding does not fail for a position beyond the table.
		if (tocLabels  == null) return "";
		try {
			return tocLabels[i];
		} catch (Exception exception) {
			return "";
		}
	}

	public String tocTitleAt(int i) {
		if (tocTitles  == null) return "";
		// There is no bounds check, so callers must pass an index within the page count or an
		// ArrayIndexOutOfBoundsException reaches them.
		return tocTitles[i];
	}

	/**
	 * The adapter is itself the click and item-click listener, so onClick tells buttons apart by
	 * comparing the clicked view with the stored references.
	 */
	class ThumbsAdapter extends PageThumbnailAdapter {

		class ThumbHolder extends PageThumbnailAdapter.PageThumbnailHolder  {

			TextView ressortText;
			TextView pageNoText;
			ImageView singlePageImage;
			ImageView doublePageImage;
			View bookmarkView;
			View currMarkLayout;
			PdfPage page;

			public ThumbHolder(View layout) {
				super(layout);
				ressortText = (TextView)layout.findViewById(R.id.pdfOThumbRessortTextView);
				pageNoText = (TextView)layout.findViewById(R.id.pdfOThumbPageNoTextView);
				singlePageImage = (ImageView)layout.findViewById(R.id.pdfOThumbSinglePageImage);
				doublePageImage = (ImageView)layout.findViewById(R.id.pdfOThumbDoublePageImage);
				bookmarkView = layout.findViewById(R.id.pdfOThumbBookmark);
				currMarkLayout = layout.findViewById(R.id.pdfOThumbCurrMarkLayout);
			}

			@Override
			public void bind(PdfPage page, int position) {

				// Phones keep the base binding. Other devices draw the bookmark flag, the
				// current-page mark, the page-number caption and the image themselves.
				if (BaseApp.getInstance().isPhone()) {
					super.bind(page, position);
				} else {

					// Stored so onThumbnailLoaded can drop a bitmap rendered for a page this
					// recycled holder no longer shows.
					this.page = page;

					if (isBookmarked(page)) {
						bookmarkView.setVisibility(View.VISIBLE);
					} else {
						bookmarkView.setVisibility(View.INVISIBLE);
					}

					if (isSelected(page)) {
						currMarkLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
					} else {
						// Transparent clears the current-page mark.
						currMarkLayout.setBackgroundColor(Color.TRANSPARENT);
					}

					pageNoText.setText(formatTitle(page.getPageNumbers()));

					// Every page is shown in the single-page image view, with the double-page view
					// hidden, whatever the page's layout.
					doublePageImage.setVisibility(View.GONE);
					singlePageImage.setVisibility(View.VISIBLE);

					// This holder is passed as the callback for onThumbnailLoaded. Until a bitmap
					// is available the image is set to null, so a recycled view does not keep an
					// earlier page's picture.
					PageRenderer.RenderResult thumbnail = getActivity().getRenderer().requestThumbnail(position, this);

					if (thumbnail!=null && thumbnail.getBitmap() != null) {
						singlePageImage.setImageBitmap(thumbnail.getBitmap());
					} else {
						singlePageImage.setImageBitmap(null);
					}
				}

				// Runs on both branches, so phones get the caption too; tocLabelAt always returns
				// a string, so toUpperCase has one to work on.
				ressortText.setText(tocLabelAt(position).toUpperCase());
			}

			@Override
			public void onThumbnailLoaded(final PageRenderer.RenderResult result, boolean cancelled) {

				if (BaseApp.getInstance().isPhone()) {
					super.onThumbnailLoaded(result, cancelled);
				} else {

					// The result may come off the main thread, and views must be changed on it, so
					// the update is posted to the main looper.
					// A result for another page (the holder was recycled) or without a bitmap is
					// dropped.
					Handler h = new Handler(Looper.getMainLooper());
					final Runnable r = new Runnable() {
						public void run() {
							if (page.getPageIndex() != result.getPageIndex() || result.getBitmap() == null) return;
							singlePageImage.setImageBitmap(result.getBitmap());
							singlePageImage.postInvalidate();
						}
					};
					h.post(r);

				}

			}
		}

		protected View shareBtn;
		protected View thumbsToggleBtn;
		protected View webBtn;
		protected GridView thumbsGrid;

		@Override
		protected PageThumbnailAdapter.PageThumbnailHolder createHolder(View layout) {
			return new ThumbHolder(layout);
		}

		@Override
		protected View initViews() {
			View layout = super.initViews();

			shareBtn = layout.findViewById(R.id.pdfNavigationOverlayShareBtn);
			shareBtn.setOnClickListener(this);

			thumbsToggleBtn = layout.findViewById(R.id.pdfThumbsToggleBtn);
			thumbsToggleBtn.setOnClickListener(this);

			webBtn = layout.findViewById(R.id.pdfNavigationBarWebBtn);
			webBtn.setOnClickListener(this);

			if (BaseApp.getInstance().isDarkTheme()) webBtn.setVisibility(View.VISIBLE);

			// The grid exists only on isTabletLayout devices and stays null otherwise, so every later
			// use checks the same flag.
			if (BaseApp.getInstance().isTabletLayout()) {
				thumbsGrid = (GridView)layout.findViewById(R.id.pdfOverlayThumbsGridView);
				thumbsGrid.setAdapter(this);
				thumbsGrid.setOnItemClickListener(this);
			}

			return layout;
		}

		@Override
		public void onClick(View v) {
			if (v == shareBtn) {
				// The share work runs only after storage permission is granted. It first picks one
				// output file in the Pictures directory for each page item shown. It then renders
				// each page into its file as JPEG at quality 85, with a progress dialog tracking
				// the shared task.
				PermissionRequest.getInstance().require(PermissionRequest.STORAGE).then(new Runnable() {
					@Override
					public void run() {

						File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						int count = getActivity().getPageItemsForPages().length;
						File[] sharefiles = new File[count];

						for (int i = 0; i < count; i++) {
							// The name comes from a string resource formatted with the page item.
							// If that file already exists, a second resource that adds the current
							// time in milliseconds is used, so an earlier share is not
							// overwritten.
							File f2 = new File(f, String.format(getActivity().getString(R.string.pdf_share_document_name), getActivity().getPageItemsForPages()[i]));
							if (f2.exists()) f2 = new File(f, String.format(getActivity().getString(R.string.pdf_share_document_name_with_timestamp),
									getActivity().getPageItemsForPages()[i], System.currentTimeMillis()));
							sharefiles[i] = f2;
						}

						PageShareTask task = createShareTask(sharefiles, getActivity().getViewPageIndexes());
						getActivity().showProgress(R.string.pdf_generating_page_to_share, task);

						for (int i = 0; i < count; i++) {
							PdfPage page = PdfReaderActivity.getInstance().getDocument().getPage(getActivity().getPageItemsForPages()[i]);
							// Double pages use largeThumbSize and single pages smallThumbSize,
							// with thumbHeight in both cases. Every render reports to the one task
							// shown in the progress dialog.
							getActivity().getRenderer().renderToFile(getActivity().getPageItemsForPages()[i], page.isDoublePage() ? largeThumbSize : smallThumbSize, thumbHeight, sharefiles[i], Bitmap.CompressFormat.JPEG, 85, task);
						}
					}
				}).start(getActivity());
			} else if (v == thumbsToggleBtn) {
				// The button's activated state mirrors whether thumbnails are showing: the grid on
				// tablet layouts, or the inherited thumbnailStrip otherwise.
				if (thumbsToggleBtn.isActivated()) {
					if (BaseApp.getInstance().isTabletLayout()) {
						thumbsGrid.setVisibility(View.INVISIBLE);
					} else {
						thumbnailStrip.setVisibility(View.INVISIBLE);
					}
					thumbsToggleBtn.setActivated(false);
				} else {
					if (BaseApp.getInstance().isTabletLayout()) {
						thumbsGrid.setVisibility(View.VISIBLE);
					} else {
						thumbnailStrip.setVisibility(View.VISIBLE);
					}
					thumbsToggleBtn.setActivated(true);
				}
			} else if (v == webBtn){
				// Opens the external address from a string resource in whatever app handles
				// ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(PdfActivity.this.getString(R.string.bottomNavigationBarButtonExternalUrl)));
				PdfActivity.this.startActivity(intent);
			} else {
				super.onClick(v);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Picking a thumbnail hides the thumbnails and resets the toggle before the base
			// handling runs, so the toggle stays in step with what is visible.
			if (BaseApp.getInstance().isTabletLayout()) {
				thumbsGrid.setVisibility(View.INVISIBLE);
			} else {
				thumbnailStrip.setVisibility(View.INVISIBLE);
			}
			thumbsToggleBtn.setActivated(false);
			super.onItemClick(parent, v, position, id);
		}

	}

}
