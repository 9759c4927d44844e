/*
 * Base activity for an HTML issue reader built on a ViewPager. onCreate reads the issue and PPD
 * parameters from the launching intent, resolves the Issue from the catalog or the purchase store,
 * builds the pager, and starts a background load of the subclass's reader; onContentLoaded then
 * shows the start page. Pages are shown through PageHost adapters, and pushPage and popPage keep a
 * stack of earlier adapters and positions, which back navigation restores. While the activity is
 * started, a PPD receiver passes page availability on to the current adapter, and each page
 * selection requests the current page and the one after it.
 */
package com.obnomex.html;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.FeatureFlags;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.cloud.CloudBookmarkSet;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueSet;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.uilib.UiLifecycleMonitor;

import de.sz.obnomex.R;

import java.io.File;
import java.util.Date;
import java.util.Stack;

public abstract class HtmlReaderActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener, PdfPPDService.PPDListener{
	
	private InputMethodManager inputMethodManager;
	protected String title;
	protected int groupId;
	protected long releaseDateMillis;
	protected int issueId;
	protected String indexFilePath;
	protected File indexFile;
	protected Issue bookSource;
	protected IssueSet bookGroup;
	
	
	protected ViewPager pager;
	
	protected HtmlReader reader;
	
	protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
	protected String ppdUrlTemplate = null;
	protected String ppdAkamaiUrlTemplate = null;
	protected boolean ppdSecureDownload = false;
	
	protected Date releaseDate;
	/**
	 * Stays -1 when the intent has no HTML_PREVIEW_MAX_PAGES extra, because that value is passed
	 * back as the default in onCreate.
	 */
	private int previewMaxPages = -1;
	protected CloudBookmarkSet cloudBookmarks;
	private AlertDialog alertDialog = null;
	/**
	 * Each entry records the adapter and position that were showing before pushPage replaced them.
	 * onDestroy releases every adapter still on the stack.
	 */
	protected Stack<PageState> history = new Stack<PageState>();
	protected boolean opened = false;
	
	/**
	 * Snapshot of the pager at construction; the cast assumes the pager's adapter is a PageHost or
	 * null.
	 */
	protected class PageState{
		PageHost adapter;
		int position;
		public PageState(ViewPager pager){
			adapter = (PageHost) pager.getAdapter();
			position = pager.getCurrentItem();
		}
	}
	
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	
	/**
	 * Requests the host's current page and the next one from the PPD service; for example, page 5
	 * requests pages 5 and 6. The position argument is not used, because the page comes from the
	 * adapter.
	 */
	@Override
	public void onPageSelected(int position) {
		PageHost host = getPageAdapter();
		if (host != null){
			//prefetch next page
			int currentPage = host.getCurrentPage();
			PdfPPDService.requestPages(this, indexFile.getPath(), ppdUrlTemplate, null, ppdAkamaiUrlTemplate, new int[]{currentPage, currentPage+1});
			
		}
	}

	
	/**
	 * Runs reader.load off the main thread and passes the result to onContentLoaded on the main
	 * thread. Any exception counts as a failed load.
	 */
	class ContentLoadTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return reader.load();
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			onContentLoaded(result);
		}
	}
	
	/**
	 * On success, shows the reader's start page at HTML_START_PAGE_IDX (default 0), then calls
	 * onPageSelected so the first pages are prefetched. onPreviewReady and reportOpened run
	 * whether or not the load succeeded, and errors in either block are swallowed.
	 */
	protected void onContentLoaded(boolean success){
		if (success){
			try {
				showPage(reader.getStartPageHost(), getIntent().getIntExtra("HTML_START_PAGE_IDX", 0));
				onPageSelected(0);
			} catch (Throwable e) {

			}
		}
		try {
			this.onPreviewReady(success);
			reportOpened();
		} catch (Throwable e) {}
	}
	
	
	@Override
	public void finish() {
		if (reader != null) {
			reader.close();
			reader = null;
		}
		super.finish();
	}
	
	public PageHost getPageAdapter(){
		return (PageHost)pager.getAdapter();
	}
	public int getGroupId(){
		return groupId;
	}
	
	public void hideKeyboard(View c){
		inputMethodManager.hideSoftInputFromWindow(c.getApplicationWindowToken(), 0);
	}
	public int getIssueId() {
		return issueId;
	}
	public Date getReleaseDate(){
		return releaseDate;
	}
	
	
	
	protected abstract HtmlReader createReader(IssueSet group, Issue bookSrc, String indexFile);
	
	public boolean hasPpdSources(){
		return ppdUrlTemplate != null || ppdAkamaiUrlTemplate != null;
	}
	
	protected void onPreviewReady(boolean available){
	}
	
	/**
	 * Hook for subclasses: returning true makes onBackPressed consume the press before history is
	 * checked.
	 */
	public boolean canHandleBack(){
		return false;
	}
	/**
	 * -1 is never a valid position, so popPage falls back to the position saved with the popped
	 * state.
	 */
	public boolean goBackInHistory(){
		return popPage(-1);
	}
	
	
	public void layoutCloseReader(View c){
		finish();
	}
	public void layoutOverlayBack(View c){
		this.onBackPressed();
	}
	

	/**
	 * Order of handling is the subclass hook, then history, and the activity finishes only when
	 * both decline.
	 */
	@Override
	public void onBackPressed() {
		if (canHandleBack())
			return;
		
		if (goBackInHistory()){
			return;
		}
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		title = getIntent().getStringExtra("HTML_TITLE");
		if (title == null) title = "";
		groupId = getIntent().getIntExtra("HTML_GROUP_ID", -1);
		releaseDateMillis = getIntent().getLongExtra("HTML_RELEASE_DATE", -1);
		issueId = getIntent().getIntExtra("HTML_ISSUE_ID", -1);
		indexFilePath = getIntent().getStringExtra("HTML_INDEX_FILE_PATH");
		indexFile = new File(indexFilePath);
		ppdUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");
		ppdAkamaiUrlTemplate = getIntent().getStringExtra("ppdAkamaiUrlTemplate");
		ppdSecureDownload = getIntent().getBooleanExtra("ppdSecureDownload", false);
		releaseDate = new Date(releaseDateMillis);
		previewMaxPages = getIntent().getIntExtra("HTML_PREVIEW_MAX_PAGES", previewMaxPages);
		
		
		
		if (FeatureFlags.cloudEnabled){
			String cloudBookmarkJson = getIntent().getStringExtra("HTML_CLOUD_BOOKMARK_JSON");
			cloudBookmarks = CloudBookmarks.getInstance().parseBookmarks(cloudBookmarkJson);
		}
		
		// The issue is found by id in the catalog set for groupId, then by release date in that
		// set, then by id in the purchase store. Without an issue, or without a pager, the
		// activity finishes at once.
		if (App.getInstance() != null 
				&& App.getInstance().getState() != null
				&& App.getInstance().getState().getCatalog() != null){
			
			bookGroup = App.getInstance().getState().getCatalog().getSet(groupId);
			if (bookGroup != null){
				bookSource = bookGroup.getIssue(issueId);
				if (bookSource == null){
					bookSource = bookGroup.getIssueAt(releaseDate);					
				}
			}
			
			//fall back to the issue store
			if (bookSource == null && App.getInstance().getPurchaseStore() != null){
				bookSource = App.getInstance().getPurchaseStore().getIssue(issueId);
			}
		}
		
		if (bookSource == null){
			finish();
			return;
		}
		pager = this.createPager();
		if (pager == null) {
			finish();
			return;
		}
		// The ViewPager does not save or restore its own state; the adapters are set by this code.
		pager.setSaveEnabled(false);
		pager.addOnPageChangeListener(this);
		
		
		
		// reader is null on a fresh instance, so createReader and the load task run once per
		// activity instance.
		if (reader == null){
			reader = createReader(bookGroup, bookSource, indexFilePath);
			//dispatch async content load
			new ContentLoadTask().execute((Void)null);
			
		}
		
		
	}
	/**
	 * Releases every adapter left in history, ignoring errors from each one so the rest are still
	 * released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (history != null)
			for (int i = 0; i < history.size(); i++) {
				try {
					history.get(i).adapter.release();
				} catch (Throwable e) {}
			}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (UiLifecycleMonitor.getInstance() != null) UiLifecycleMonitor.getInstance().onActivityPaused(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (UiLifecycleMonitor.getInstance() != null) UiLifecycleMonitor.getInstance().onActivityResumed(this);
	}
	
	/**
	 * Only when at least one PPD URL template was given: registers for page-state updates, handled
	 * by onPageStatesChanged, and starts updates for the index file. onStop unregisters, so each
	 * start and stop pair registers once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		GlobalAppMonitor.onActivityStarted(this);
		if (hasPpdSources()){
			ppdReceiver = PdfPPDService.register(this, indexFile.getPath(), this);
			PdfPPDService.startUpdates(this, indexFile.getPath(), ppdUrlTemplate, null, ppdAkamaiUrlTemplate, true);
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.onActivityStopped(this);
		if (ppdReceiver != null){
			unregisterReceiver(ppdReceiver);
			ppdReceiver = null;
		}
	}
	
	/**
	 * Detaches the current adapter, pops the previous state and shows it at position if that lies
	 * in 0..count-1, otherwise at the saved position; for example, position 7 on a 5-page host
	 * falls back to the saved one. With an empty history it returns false and leaves the pager as
	 * it is.
	 */
	public boolean popPage(int position){
		if (history != null && !history.empty() ){
			PageHost cur = null;
			if (pager.getAdapter() instanceof PageHost){
				cur = (PageHost) pager.getAdapter();
			}
			
			cur.detachPager(pager);
			
			PageState state = history.pop();
			PageHost h = state.adapter;
			int showPage = position;
			if (position < 0 || position >= h.getCount()){
				showPage = state.position;
			}
			h.showPageAt(pager, showPage);
			//release the previous adapter only after the restored one is shown
			cur.release();
			return true;
		}
		return false;
	}
	
	/**
	 * Saves the current adapter and position before showing host. The state is pushed only when
	 * the pager already had an adapter, so the first page shown never becomes a history entry.
	 */
	public void pushPage(final PageHost host, int position){
		PageState state = new PageState(pager);
		if (pager != null && pager.getAdapter() != null){
			if (pager.getAdapter() instanceof PageHost){
				((PageHost)pager.getAdapter()).detachPager(pager);
			}
			history.push(state);
		}
		host.showPageAt(pager, position);
	}
	
	
	/**
	 * Swaps the adapter without touching history, unlike pushPage; the old adapter is detached but
	 * not released.
	 */
	public void showPage(PageHost host, int position){
		if (pager.getAdapter() != null){
			if (pager.getAdapter() instanceof PageHost){
				((PageHost)pager.getAdapter()).detachPager(pager);
			}
		}
		host.showPageAt(pager, position);
	}
	
	
	protected ViewPager createPager(){
		this.setContentView(R.layout.html_reader_activity);
        return (ViewPager) this.findViewById(R.id.htmlViewPager);
	}
	
	
	public void showKeyboard(View c){
		inputMethodManager.showSoftInput(c, 0);
	}
	/**
	 * A zero title or message leaves it out, and a zero ok uses the platform OK text. The dialog
	 * is already showing when it is returned.
	 */
	public AlertDialog showAlert(int title, int message, int ok, DialogInterface.OnClickListener click){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if (title != 0) b.setTitle(title);
		if (message != 0) b.setMessage(message);
		if (ok == 0) b.setPositiveButton(android.R.string.ok, click);
		else b.setPositiveButton(ok, click);
		AlertDialog alert = b.create();
		alert.show();
		return alert;
	}
	/**
	 * opened is set only after logging succeeds, so a failed log is tried again on the next call.
	 */
	protected void reportOpened(){
		if (opened) return;
		try {
			App.getInstance().getEventLogger().logIssueOpened(getIssueId(), getGroupId(), 0, "html");
			opened = true;
		} catch (Throwable t) {}
	}
	/**
	 * Passes PPD page availability on to the current adapter, which is itself a PPDListener
	 * through PageHost.
	 */
	@Override
	public void onPageStatesChanged(int availableCount, int totalPages, boolean[] availablePages) {
		try {
			PdfPPDService.PPDListener adp = getPageAdapter();
			if (adp != null){
				adp.onPageStatesChanged(availableCount, totalPages, availablePages);
			}
		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	
	
}
