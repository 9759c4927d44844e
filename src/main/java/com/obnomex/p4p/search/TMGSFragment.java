/*
 * Shared base for the search-style screens. For selection it keeps a set of ListItems that
 * onSelectionChanged edits and retainSelection prunes. For opening, openArticle and openBookmark
 * both end in openDocument, which sends the reader to the access options, a download, or the PDF
 * or HTML reader, depending on the issue. The remaining methods are view visibility helpers that
 * accept null.
 */
package com.obnomex.p4p.search;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PMainActivity;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the search, topic monitor and bookmark screens: the row selection of the edit mode, the
 * row binding and opening of hits, and small view helpers.
 */
public abstract class TMGSFragment extends Fragment {
	protected boolean editMode = false;
	/**
	 * Relies on ListItem's equals and hashCode; retainSelection also compares with equals against
	 * the current list.
	 */
	protected HashSet<ListItem> selectedItems = new HashSet<ListItem>();

	public boolean isEditMode() {
		return editMode;
	}

	public boolean isSelected(ListItem item) {
		return selectedItems.contains(item);
	}

	public void setSelected(ListItem item, boolean selected) {
		// Goes through onSelectionChanged so that a subclass overriding it sees every change.
		onSelectionChanged(item, selected);
	}

	public void onSelectionChanged(ListItem item, boolean newSelectionState) {
		if (newSelectionState) {
			selectedItems.add(item);
		} else {
			selectedItems.remove(item);
		}
	}

	/**
	 * Empty hook for subclasses to override; the same holds for onLoadMoreRequested.
	 */
	public void onPositionChanged(int newPosition) {
	}

	public void onLoadMoreRequested(int loadMoreIndex) {
	}

	public void bindResultItem(SearchResultViewHolder holder, ListItem item) {
		holder.bind(item);
	}

	/**
	 * Subclasses can override this to supply their own holder type.
	 */
	public SearchResultViewHolder createResultViewHolder(TMGSResultAdapter adapter, View itemView, int viewType) {
		return new SearchResultViewHolder(adapter, itemView, viewType);
	}

	/** Opens the hit's issue at the hit's page (page numbers count from 1, indexes from 0). */
	public void openArticle(TMGSSearchResult section) {
		if (section != null) {
			// Page numbers count from 1 and indexes from 0, so page number 5 opens index 4. If
			// findDocument gives null or a non-Issue, openDocument returns false and nothing
			// opens.
			openDocument(section.findDocument(), section.getPageNumber() - 1);
		}
	}

	/** Article bookmarks open like a hit; page bookmarks open their issue at the page. */
	public void openBookmark(Bookmark bookmark) {
		// A bookmark with an issue hit goes through openArticle, so its page comes from the hit,
		// not from the bookmark's page index.
		if (bookmark.getIssue() != null) {
			openArticle(bookmark.getIssue());
		} else {
			openDocument(bookmark.getPublication(), bookmark.getPageIndex());
		}
	}

	/**
	 * As the kiosk does: an issue the reader has no access to gets the buy/login options, one not
	 * downloaded yet is downloaded first.
	 */
	protected boolean openDocument(Document doc, int page) {
		// Stops here for a null or non-Issue document, and for a host activity other than
		// P4PMainActivity.
		if (!(doc instanceof Issue) || !(getActivity() instanceof P4PMainActivity)) {
			return false;
		}
		Issue issue = (Issue) doc;
		if (!App.getInstance().hasDocumentAccess(issue)) {
			((P4PMainActivity) getActivity()).showIssueAccessOptions(issue, -1, false);
			return false;
		}
		// Any status other than 3 goes to downloadIssue, whose result is returned; only status 3
		// reaches the readers.
		if (App.getInstance().getDownloadAdd(issue).getStatus() != 3) {
			return App.getInstance().downloadIssue(issue);
		}
		P4PMainActivity activity = (P4PMainActivity) getActivity();
		// HTML documents open in the HTML reader and all others as PDF, both at the zero-based
		// page.
		if (doc.isHtml()) {
			return activity.openIssueHtml(issue, page, false);
		}
		return activity.openIssuePdf(issue, page, false);
	}

	/**
	 * Drops selected items that are no longer in items. Returns whether the selection changed.
	 */
	public boolean retainSelection(List<ListItem> items) {
		boolean changed = false;
		Iterator<ListItem> it = selectedItems.iterator();
		while (it.hasNext()) {
			// items.contains is a linear scan, so this costs the selection size times the list
			// size.
			if (!items.contains(it.next())) {
				it.remove();
				changed = true;
			}
		}
		return changed;
	}

	public boolean canHandleUIEvent() {
		// Combines three lifecycle checks: the fragment is attached, is not being removed, and has
		// a created view.
		return isAdded() && !isRemoving() && getView() != null;
	}

	public void hideKeyboard(View view) {
		if (view == null || getContext() == null) {
			return;
		}
		// Any view in the window will do, because only its window token is used.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	protected void setVisibility(View root, int id, int visibility) {
		// A null root or a missing id does nothing, so callers need not check for either.
		View view = root == null ? null : root.findViewById(id);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public void viewGONE(View root, int id) {
		setVisibility(root, id, View.GONE);
	}

	public void viewVISIBLE(View root, int id) {
		setVisibility(root, id, View.VISIBLE);
	}

	public void viewINVISIBLE(View root, int id) {
		setVisibility(root, id, View.INVISIBLE);
	}

	/**
	 * Null entries are skipped; hideViews below does the same but sets GONE instead.
	 */
	public void showViews(View... views) {
		for (View view : views) {
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	public void hideViews(View... views) {
		for (View view : views) {
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

	public void showViewsById(View root, int... ids) {
		for (int id : ids) {
			viewVISIBLE(root, id);
		}
	}

	public void hideViewsById(View root, int... ids) {
		for (int id : ids) {
			viewGONE(root, id);
		}
	}
}
