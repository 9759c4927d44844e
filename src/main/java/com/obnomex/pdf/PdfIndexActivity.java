/*
 * Shows the document's pages as a grid of thumbnails and returns the chosen page to the caller.
 * Clicking a cell finishes with result code position + 1, while back or the close button finishes
 * with RESULT_CANCELED. Pages, cache state and the thumbnail renderer all come from the
 * PdfReaderActivity instance read in onCreate. Each cell's PageViewHolder binds one page and also
 * receives that page's thumbnail when it is delivered later. For secure downloads, a PPD receiver
 * registered in onStart and unregistered in onStop makes every page state change redraw the grid.
 */
package com.obnomex.pdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.engine.PageRenderer.RenderResult;
import com.obnomex.pdf.engine.PdfPage;
import de.sz.obnomex.R;

public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener, PdfPPDService.PPDListener {
	public static final String TAG = PdfIndexActivity.class.getSimpleName();


	protected GridView gridView;
	/**
	 * Filled from the reader in onCreate; the adapter's item count and cell positions index
	 * directly into this array.
	 */
	protected PdfPage[] pages;
	
	private PdfReaderActivity reader;
	
	protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
	
	PageAdapter adapter;

	protected String singlePageTitleFormat;

	protected String pageRangeTitleFormat;
	
	public void finishWithTransition() {
		finish();
		overridePendingTransition(0, R.anim.index_exit);
	}
	
	protected PageAdapter createAdapter() {
		return new PageAdapter();
	}
	
	protected PageViewHolder createViewHolder(View v) {
		return new PageViewHolder(v);
	}

	/**
	 * Expects at least one element: a single element uses the single-page format, and any other
	 * length reads the first two, so {3, 4} goes through the range format with 3 and 4.
	 */
	public String formatTitle(int[] pages) {
		if (pages.length == 1) {
			return String.format(singlePageTitleFormat, pages[0]);
		} else {
			return String.format(pageRangeTitleFormat, pages[0], pages[1]);
		}
	}
	
	/**
	 * A page counts as marked when the reader reports it cached; bind shows the marker for it.
	 */
	protected boolean isMarked(PdfPage page) {
		return PdfReaderActivity.getInstance().isPageCached(page);
	}
	
	/**
	 * Compares the page index with the first entry of currentPages and, if there is one, the
	 * second, so two pages shown side by side are both highlighted; null highlights nothing.
	 */
	protected boolean isCurrentPage(PdfPage page) {
		if (currentPages==null) return false;
		if (currentPages[0] == page.getPageIndex()) return true;
		if (currentPages.length>1 && currentPages[1] == page.getPageIndex()) return true;
		
		return false;
	}

	public void layoutCloseIndex(View v) {
		setResult(RESULT_CANCELED);
		finishWithTransition();
	}

	/**
	 * The callback may arrive off the UI thread, so the redraw is posted there; the null check
	 * covers calls before onCreate has set the adapter.
	 */
	@Override
	public void onPageStatesChanged(int available, int total, boolean[] pageStates) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finishWithTransition();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_activity);
        
        reader = PdfReaderActivity.getInstance();
        singlePageTitleFormat = reader.getString(R.string.index_single_page);
        pageRangeTitleFormat = reader.getString(R.string.index_page_range);
        pages = reader.getPdfPages();
        
        gridView = (GridView) findViewById(R.id.index_grid);
        adapter = createAdapter();
        gridView.setAdapter(adapter);
        // Scrolls so the first current page is visible; unlike isCurrentPage, this reads
        // currentPages without a null check.
        gridView.setSelection(currentPages[0]);
        gridView.setOnItemClickListener(this);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// result code is position + 1 so that 0 stays reserved for "cancelled"
		setResult(position + 1);
		finishWithTransition();
	}
	
	/**
	 * The page field records which page the cell is bound to now, so thumbnail results for a page
	 * the cell has since left can be told apart and dropped.
	 */
	protected class PageViewHolder implements PageBitmapListener {
		TextView titleView;
		ImageView thumbnailView;
		View selectedMarker;
		View highlightView;

		PdfPage page;
		
		public PageViewHolder(View view) {
			this.titleView = (TextView) view.findViewById(R.id.index_item_title);
			this.thumbnailView = (ImageView) view.findViewById(R.id.index_item_thumbnail);
			this.selectedMarker = view.findViewById(R.id.index_item_marker);
			this.highlightView = view.findViewById(R.id.index_item_highlight);
		}
		
		public void bind(PdfPage page, int position) {
			this.page = page;
			if (isMarked(page)) {
				selectedMarker.setVisibility(View.VISIBLE);
			} else {
				selectedMarker.setVisibility(View.INVISIBLE);
			}
	
			
			if (isCurrentPage(page)) {
				highlightView.setBackgroundColor(getResources().getColor(R.color.index_highlight));
			} else {
				// Clears a highlight left by a recycled cell.
				highlightView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			titleView.setText(formatTitle(page.getPageNumbers()));
			// A ready thumbnail may come back at once; otherwise the image is cleared so a
			// recycled cell does not show its old page until onThumbnailLoaded delivers the
			// bitmap.
			RenderResult result = PdfReaderActivity.getInstance().getRenderer().requestThumbnail(position, this);
			if (result != null && result.getBitmap()!=null) {
				thumbnailView.setImageBitmap(result.getBitmap());
			} else {
				thumbnailView.setImageBitmap(null);
			}
		}

		@Override
		public void onThumbnailLoaded(final RenderResult result, boolean immediately) {
			// Results for another page or with no bitmap are ignored; the image is set on the UI
			// thread through post.
			if (page.getPageIndex() == result.getPageIndex()) {
				if (result.getBitmap() != null) {
					thumbnailView.post(new Runnable() {
						
						@Override
						public void run() {
							// The cell may have been rebound to another page meanwhile.
							if (page.getPageIndex() == result.getPageIndex())
								thumbnailView.setImageBitmap(result.getBitmap());	
						}
					});
				} 
			}
		}
		
	}
	
	/**
	 * getItem and getItemId return placeholders, since the click handler works from position
	 * alone.
	 */
	protected class PageAdapter extends BaseAdapter {
		@Override
		public int getCount() 									{ return pages.length; 					}
		@Override
		public Object getItem(int position) 					{ return null; 							}
		@Override
		public long getItemId(int position) 					{ return 0; 							}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) { //if it's not recycled, initialize some attributes
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.index_item, parent, false);
				convertView.setTag(createViewHolder(convertView));
			}

			((PageViewHolder) convertView.getTag()).bind(pages[position], position);
			
			return convertView;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only secure downloads get a receiver; onStop unregisters it when it was set.
		if (isSecureDownload()) {
			ppdReceiver = PdfPPDService.register(this, getPpdId(), this);	
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (ppdReceiver!=null) {
			unregisterReceiver(ppdReceiver);
		}
	}
}
