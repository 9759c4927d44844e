/*
 * Base of the app's main screen: handleAction looks a document id up first in the purchase store
 * and then in the catalog, and either opens it in the PDF or HTML reader or deletes its stored
 * files. It also keeps a nesting count behind showLoading and hideLoading and builds message
 * dialogs from resource ids or strings. When the screen is an AppStateListener, it forwards
 * onAppInit to itself. Subclasses decide how issue access is offered.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.html.ReaderLauncher;
import com.obnomex.p4p.cloud.CloudIssue;
import com.obnomex.p4p.model.DocumentState;
import com.obnomex.p4p.model.DocumentStore;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.state.AppStateListener;
import com.obnomex.pdf.engine.DirectoryDocument;
import com.obnomex.pdf.launch.ReaderIntentBuilder;
import com.obnomex.util.download.state.DownloadState;

/**
 * The app's main screen: it opens downloaded issues in their readers, deletes them, and offers
 * the message dialogs, the loading state and the keyboard handling its screens use. Once the app
 * has its state, a main activity that is an AppStateListener gets onReady.
 */
public abstract class P4PMainActivity extends P4PActivity {

	/** handleAction: open the document with the id. */
	public static final int ACTION_OPEN = 1;
	/** handleAction: delete the document with the id from this device. */
	public static final int ACTION_DELETE = 2;

	/**
	 * Nesting count: two overlapping showLoading calls keep the screen busy until both have been
	 * matched by hideLoading.
	 */
	private int loadingCount = 0;

	@Override
	public void onAppInit(AppState state) {
		super.onAppInit(state);
		// A subclass opts in to onReady just by implementing AppStateListener; it is called after
		// the base class has taken the state.
		if (this instanceof AppStateListener) {
			((AppStateListener) this).onReady(state);
		}
	}

	/** True once the app has a usable state (status 1) and this screen is not finishing. */
	public boolean isAppReady() {
		return P4PActivity.appInitialized && App.getInstance().getState() != null && !isFinishing();
	}

	/** Result of a purchase restore; the app's main screen reports it. */
	public void onRestoreResult(boolean subscriptionsRestored) {
	}

	public boolean isBusy() {
		return loadingCount > 0;
	}

	public void showLoading() {
		loadingCount++;
	}

	public void hideLoading() {
		// Guarded so an extra hideLoading cannot push the count below zero, which would keep
		// isBusy false through the next showLoading.
		if (loadingCount > 0) {
			loadingCount--;
		}
	}

	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/** A message with one button; a title or message id of 0 leaves that part out, a button id of 0 gives OK. */
	public void showMessageDialog(int titleId, int messageId, int buttonId, DialogInterface.OnClickListener listener) {
		// Example: showMessageDialog(0, someMessageId, 0, null) gives a dialog with no title, the
		// message and an OK button that only closes it.
		showMessageDialog(titleId != 0 ? getString(titleId) : null, messageId != 0 ? getString(messageId) : null,
				getString(buttonId != 0 ? buttonId : android.R.string.ok), listener);
	}

	public void showMessageDialog(String title, String message, String button, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) {
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}
		// A null button string leaves the dialog without any button, so it can only be cancelled,
		// e.g. with back.
		if (button != null) {
			builder.setPositiveButton(button, listener);
		}
		builder.create().show();
	}

	/** Offers what can be done about an issue the reader may not open yet: buy it or sign in. */
	public abstract void showIssueAccessOptions(Issue issue, int position, boolean magazineMode);

	public void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * The intent that opens a downloaded PDF issue at the page (a negative page keeps the first),
	 * not yet started. The cover extras are the app's: cover says whether it should add them.
	 */
	public ReaderIntentBuilder createReaderIntent(PdfDocument file, int pageNumber, boolean lastPage, boolean cover) {
		// file must be an Issue, or the cast throws; the download's file is either the issue's
		// file or, for page-by-page issues, the directory index checked below.
		DownloadState download = App.getInstance().getDownloadAdd((Issue) file);
		ReaderIntentBuilder builder = new ReaderIntentBuilder(this, download.getFile())
				.issue(file.getId(), file.getName(), file.getGroupId(),
						file.getGroup() != null ? file.getGroup().getTitle() : null, file.getDate())
				.startPage(pageNumber, lastPage);
		// An issue served page by page downloads its index; its pages come while it is read.
		if (DirectoryDocument.INDEX_FILE.equals(download.getFile().getName()))
			builder.pageByPage(((Issue) file).getPdfUrl(), UserContext.getInstallId());
		return builder;
	}

	/** Opens a downloaded PDF issue; the app's createReaderIntent starts the reader. */
	public boolean openIssuePdf(PdfDocument file, int pageNumber, boolean lastPage) {
		// Returns true whenever createReaderIntent gives a builder; an overriding
		// createReaderIntent can return null to report failure.
		return createReaderIntent(file, pageNumber, lastPage, true) != null;
	}

	/** Opens a downloaded HTML issue (its index file) in the HTML reader at the page (section). */
	public boolean openIssueHtml(PdfDocument file, int pageNumber, boolean lastPage) {
		DownloadState download = App.getInstance().getDownloadAdd((Issue) file);
		// A negative page, as handleAction passes, becomes 0, the first section.
		startActivity(ReaderLauncher.createBuilder(this, download.getFile()).setBookSource((Issue) file)
				.setStartPage(Math.max(pageNumber, 0)).getIntent());
		return true;
	}

	public boolean openCloudIssuePdf(CloudIssue issue) {
		// Without a local document the result is false and nothing opens; -1 with lastPage true is
		// the same start handleAction uses.
		return issue.getDocument() != null && openIssuePdf(issue.getDocument(), -1, true);
	}

	public boolean openCloudIssueHtml(CloudIssue issue) {
		return issue.getDocument() != null && openIssueHtml(issue.getDocument(), -1, true);
	}

	/**
	 * Removes a stored document and its files from this device. payload is what the caller passed
	 * along with the action (e.g. the list position).
	 */
	protected void deleteIssue(PdfDocument file, Object payload) {
		DocumentStore store = App.getInstance().getPurchaseStore();
		DocumentState doc = store.getState(file);
		if (doc.isStored()) {
			// getFileStore is given doc before doc.reset runs, so it works from the state as
			// stored; the store is saved before the files go.
			store.remove(doc);
			store.save();
			App.getInstance().getFileStore(doc).remove();
			doc.reset();
		}
		App.getInstance().onIssueDeleted(file);
	}

	/**
	 * Acts on the document with the id (one of this device's or of the catalog): ACTION_OPEN
	 * opens it in its reader, ACTION_DELETE deletes it. Returns false for an unknown document or
	 * action.
	 */
	public boolean handleAction(int action, int id, int position) {
		// Documents on this device win: the catalog is asked only for ids the purchase store
		// lacks.
		PdfDocument file = App.getInstance().getPurchaseStore().getIssue(id);
		if (file == null) {
			file = App.getInstance().getState().getCatalog().getIssue(id);
		}
		if (file == null) {
			return false;
		}
		switch (action) {
			case ACTION_OPEN:
				// The reader is chosen by the document's isPdf, and both are given page -1.
				return file.isPdf() ? openIssuePdf(file, -1, true) : openIssueHtml(file, -1, true);
			case ACTION_DELETE:
				deleteIssue(file, position);
				return true;
			default:
				return false;
		}
	}
}
