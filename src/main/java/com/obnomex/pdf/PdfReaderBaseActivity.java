/*
 * Base screen of the PDF reader. onCreate copies the issue's extras from the starting intent into
 * fields, and the getters hand these to subclasses and helpers. writeIntentExtras copies the same
 * fields back into an intent, so a screen started from here opens the same issue at the current
 * pages. The class also tracks whether the screen is resumed. It derives the issue directory, the
 * cache directory and the bookmark store from the fields. It shows at most one progress dialog at
 * a time, always on the UI thread.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.p4p.store.PageStore;
import com.obnomex.p4p.store.PageStoreManager;

import lib.base.permissions.PermissionRequest;
import de.sz.obnomex.R;

import java.io.File;
import java.util.Date;

/**
 * Base of the PDF reader screens: reads the issue's extras from the intent (and writes them
 * into intents for the screens it starts), knows the current page arrays, the PPD settings and
 * shows progress and message dialogs.
 */
public class PdfReaderBaseActivity extends FragmentActivity {

	/**
	 * readIntentExtras and writeIntentExtras use the same set of keys, so a key added here must be
	 * handled in both methods.
	 */
	public static final String EXTRA_FILE_PATH = "PDF_FILE_PATH";
	public static final String EXTRA_TITLE = "PDF_TITLE";
	public static final String EXTRA_TITLE_ID = "PDF_TITLE_ID";
	public static final String EXTRA_ISSUE_ID = "PDF_ISSUE_ID";
	public static final String EXTRA_ISSUE_NAME = "PDF_ISSUE_NAME";
	public static final String EXTRA_RELEASE_DATE = "PDF_RELEASE_DATE";
	public static final String EXTRA_PAGE_STORE_KEY = "PDF_PAGE_STORE_KEY";
	public static final String EXTRA_HAS_ANNOTATIONS = "PDF_HAS_ANNOTATIONS";
	public static final String EXTRA_LAST_PAGE_DIALOG = "PDF_LAST_PAGE_DIALOG";
	public static final String EXTRA_CURRENT_PAGES = "PDF_CURRENT_PAGES";
	public static final String EXTRA_PPD_URL = "ppdUrl";
	public static final String EXTRA_PPD_TOKEN = "ppdToken";
	public static final String EXTRA_PPD_OPTIONS = "ppdOptions";
	public static final String EXTRA_PPD_SECURE_DOWNLOAD = "ppdSecureDownload";

	protected String documentPath;
	protected String documentTitle;
	protected String issueName;
	/**
	 * -1 marks an id or a release time that was not given; the intent defaults match, so a missing
	 * extra keeps -1.
	 */
	protected int titleId = -1;
	protected int issueId = -1;
	protected long currentMillis = -1;
	protected String pageStoreKey;
	/**
	 * These defaults match the ones used when reading the intent: annotations on, last-page dialog
	 * off.
	 */
	protected boolean annotationData = true;
	protected boolean lastPageDialog = false;
	protected String ppdGroup, ppdToken, ppdOptions;
	protected boolean secureDownload = false;
	/**
	 * True between onResume and onPause.
	 */
	protected boolean readerActive = false;

	/** The current item's raw pages (PDF page indexes), logical pages and printed page numbers. */
	protected int[] currentRawPages, currentLogicalPages, currentViewPages;
	/** The reader's current raw pages, as handed to a screen it started. */
	protected int[] currentPages;

	/**
	 * Touched only inside runOnUiThread blocks, which keeps at most one progress dialog at a time.
	 */
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are read right after the platform's onCreate, so subclass code that runs
		// after super.onCreate sees them filled.
		readIntentExtras();
	}

	protected void readIntentExtras() {
		Intent i = getIntent();
		// Without an intent every field keeps its default.
		if (i == null) return;
		documentPath = i.getStringExtra(EXTRA_FILE_PATH);
		documentTitle = i.getStringExtra(EXTRA_TITLE);
		issueName = i.getStringExtra(EXTRA_ISSUE_NAME);
		titleId = i.getIntExtra(EXTRA_TITLE_ID, -1);
		issueId = i.getIntExtra(EXTRA_ISSUE_ID, -1);
		currentMillis = i.getLongExtra(EXTRA_RELEASE_DATE, -1);
		pageStoreKey = i.getStringExtra(EXTRA_PAGE_STORE_KEY);
		// Without an explicit key, issue 42 gets "issue-42". With neither a key nor an issue id
		// there is no key, and getBookmarks returns null.
		if (pageStoreKey == null && issueId >= 0) pageStoreKey = "issue-" + issueId;
		annotationData = i.getBooleanExtra(EXTRA_HAS_ANNOTATIONS, true);
		lastPageDialog = i.getBooleanExtra(EXTRA_LAST_PAGE_DIALOG, false);
		currentPages = i.getIntArrayExtra(EXTRA_CURRENT_PAGES);
		ppdGroup = i.getStringExtra(EXTRA_PPD_URL);
		ppdToken = i.getStringExtra(EXTRA_PPD_TOKEN);
		ppdOptions = i.getStringExtra(EXTRA_PPD_OPTIONS);
		secureDownload = i.getBooleanExtra(EXTRA_PPD_SECURE_DOWNLOAD, false);
	}

	/** Writes this screen's issue extras and current pages into an intent for another screen. */
	protected void writeIntentExtras(Intent data) {
		data.putExtra(EXTRA_FILE_PATH, documentPath);
		data.putExtra(EXTRA_TITLE, documentTitle);
		data.putExtra(EXTRA_ISSUE_NAME, issueName);
		data.putExtra(EXTRA_TITLE_ID, titleId);
		data.putExtra(EXTRA_ISSUE_ID, issueId);
		data.putExtra(EXTRA_RELEASE_DATE, currentMillis);
		data.putExtra(EXTRA_PAGE_STORE_KEY, pageStoreKey);
		data.putExtra(EXTRA_HAS_ANNOTATIONS, annotationData);
		data.putExtra(EXTRA_LAST_PAGE_DIALOG, lastPageDialog);
		// The pages of the current item take precedence over the pages this screen was opened
		// with, so the next screen starts where this one stands; both may be null.
		data.putExtra(EXTRA_CURRENT_PAGES, currentRawPages != null ? currentRawPages : currentPages);
		data.putExtra(EXTRA_PPD_URL, ppdGroup);
		data.putExtra(EXTRA_PPD_TOKEN, ppdToken);
		data.putExtra(EXTRA_PPD_OPTIONS, ppdOptions);
		data.putExtra(EXTRA_PPD_SECURE_DOWNLOAD, secureDownload);
	}

	@Override
	protected void onResume() {
		super.onResume();
		readerActive = true;
	}

	@Override
	protected void onPause() {
		// The flag is cleared before the platform's onPause runs.
		readerActive = false;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results are also handed to PermissionRequest, after the fragment machinery
		// has seen them.
		PermissionRequest.onRequestPermissionsResult(requestCode, grantResults);
	}

	public String getDocumentPath() {
		return documentPath;
	}

	public String getDocumentTitle() {
		return documentTitle;
	}

	/** The directory of the issue's files (toc.json, annotations). */
	public File getIssueDir() {
		// Without a document path there is no directory and null is returned.
		if (documentPath == null) return null;
		File f = new File(documentPath);
		// A directory path (a page-by-page issue) is returned itself; a file path gives its
		// parent, so ".../issue/a.pdf" gives ".../issue".
		return f.isDirectory() ? f : f.getParentFile();
	}

	public File getCacheDirectory() {
		// The "pdf" subdirectory of the app cache is created on every call, so callers can write
		// into it at once.
		File f = new File(getCacheDir(), "pdf");
		f.mkdirs();
		return f;
	}

	/** The issue's release time, the key of its last page and bookmarks; negative when unknown. */
	public long getCurrentMillis() {
		return currentMillis;
	}

	public Date getIssueDate() {
		// A negative release time means unknown and gives null.
		return (currentMillis >= 0) ? new Date(currentMillis) : null;
	}

	public int getTitleId() {
		return titleId;
	}

	public int getIssueId() {
		return issueId;
	}

	public String getIssueName() {
		return issueName;
	}

	public String getPageStoreKey() {
		return pageStoreKey;
	}

	/** The saved pages of this issue; null when the issue keeps none. */
	public PageStore getBookmarks() {
		if (pageStoreKey == null) return null;
		// PageStoreManager is initialised with the application context before its instance opens
		// the store for this key.
		PageStoreManager.init(getApplicationContext());
		return PageStoreManager.getInstance().open(pageStoreKey);
	}

	public boolean hasAnnotationData() {
		return annotationData;
	}

	/**
	 * Subclasses override this and the flags below to switch reader features; the base class
	 * enables caching and sharing and shows the thumbnail footer.
	 */
	public boolean isDiskCacheEnabled() {
		return true;
	}

	public boolean isMemoryCacheEnabled() {
		return true;
	}

	public boolean isShareEnabled() {
		return true;
	}

	public boolean hidesThumbnailFooter() {
		return false;
	}

	public boolean isTablet() {
		// Screens of at least 600dp smallest width count as tablets; this value does not change
		// when the device is rotated.
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public boolean isReaderActive() {
		return readerActive;
	}

	public boolean isLastPageDialogEnabled() {
		return lastPageDialog;
	}

	public Dialog getLastPageDialog() {
		// A new dialog is built on each call; its OK button only closes it.
		return new AlertDialog.Builder(this).setMessage(R.string.pdf_last_page_notice).setPositiveButton(R.string.ok, null).create();
	}

	/** The PPD id is the issue directory the parts are downloaded into. */
	public String getPpdId() {
		// The PPD id is the document path, so PdfPPDService can open it directly as the directory
		// of the parts.
		return documentPath;
	}

	public String getPpdGroup() {
		return ppdGroup;
	}

	public String getPpdToken() {
		return ppdToken;
	}

	public String getPpdOptions() {
		return ppdOptions;
	}

	public boolean isSecureDownload() {
		return secureDownload;
	}

	/**
	 * The current page arrays stay null until a subclass fills them.
	 */
	public int[] getPageItemsForPages() {
		return currentRawPages;
	}

	public int[] getLogicalPageIndexes() {
		return currentLogicalPages;
	}

	public int[] getViewPageIndexes() {
		return currentViewPages;
	}

	public void closeReader() {
		finish();
	}

	public void showProgress(int messageId) {
		showProgress(messageId, null);
	}

	/**
	 * Runs on the UI thread, so any thread may call it. A dialog already shown is dismissed first,
	 * and nothing is shown while the screen is finishing. The dialog can be cancelled only when a
	 * cancel listener is given.
	 */
	public void showProgress(final int messageId, final DialogInterface.OnCancelListener cancelListener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = new ProgressDialog(PdfReaderBaseActivity.this);
				progressDialog.setMessage(getString(messageId));
				progressDialog.setCancelable(cancelListener != null);
				progressDialog.setOnCancelListener(cancelListener);
				progressDialog.show();
			}
		});
	}

	public void hideProgress() {
		// Also posted through runOnUiThread, so from one thread a hide runs after a show issued
		// earlier; afterwards no dialog is held.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
			}
		});
	}

	public void showMessageDialog(int titleId, int messageId, int buttonId, DialogInterface.OnClickListener listener) {
		// No dialog is built for a finishing screen.
		if (isFinishing()) return;
		// A button id of 0 falls back to OK, and a title id of 0 leaves the dialog without a
		// title; this titleId parameter shadows the field.
		AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(buttonId != 0 ? buttonId : R.string.ok, listener);
		if (titleId != 0) b.setTitle(titleId);
		b.show();
	}

	/**
	 * Called by the shown page source once the pager has settled on a page.
	 */
	public void onPageSettled(int page) {
	}

	/** Whether the screens this one opens slide in and out. */
	public boolean useTransitionAnimations() {
		return true;
	}

	/** Closes a screen that cannot show what it was opened for. */
	public void abortOnError() {
		// The isFinishing check stops finish from being called a second time on a screen that is
		// already closing.
		if (!isFinishing()) finish();
	}

	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing without the input method service or a view whose window token it can use.
		if (imm != null && v != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
