/*
 * Shows the user's bookmarks as a paged, filterable list with an edit mode for deleting several at
 * once. A filter change, resume or delete calls loadBookmarks, which starts a BOOKMARKS_ORGANIZE
 * search. The list is filled only later, when uiEvent receives the matching result event and hands
 * the loader to the adapter. The filter lives in a static field, so a recreated view reuses the
 * last filter. Edit mode is entered from the edit button or the navigation bar's delete button.
 * Clicks then change the inherited selectedItems set, and the select-all label and delete button
 * follow its size.
 */
package com.obnomex.p4p.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.sz.obnomex.R;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.uilib.AppBarScrollCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TMGSBookmarksFragment
    extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, UiEventListener,
    FilterBar.FilterHost {
    /**
     * Static, so it is shared by every instance and outlives the view. It stays null until the
     * first onCreateView sets a default filter.
     */
    protected static TMGSFilter pendingFilter = null;
    protected View contentView;
    protected View headerView;
    protected View footerView;
    protected SwitchCompat compactSwitch;
    protected View emptyView;
    protected View emptyMessage;
    protected RecyclerView recyclerView;
    protected FilterBar filterView;
    protected AppBarScrollCallback animationHelper;
    protected View deleteButton;
    protected View resetButton;
    protected View editButton;
    protected TextView selectAllText;
    protected TMGSResultAdapter adapter;
    /**
     * Stays null from each resume until a loaded BOOKMARKS_ORGANIZE result arrives. Until then,
     * paging and select-all do nothing.
     */
    protected SearchLoader queryResult;
    protected long lastSyncTime = 0;

    @Override
    public void onFilterChanged(TMGSFilter changedFilter) {
        // The new filter is stored before reloading because loadBookmarks reads pendingFilter.
        pendingFilter = changedFilter;
        setEmptyState(true);
        loadBookmarks(null);
    }

    /** Lists the bookmarks with the filter; keys, if given, are deleted first. */
    protected void loadBookmarks(String deleteKeys) {
        Map<String, String> extra = new HashMap<String, String>();
        // A null deleteKeys is stored as is, so a plain reload still carries the "delete" entry,
        // just with no value.
        extra.put("delete", deleteKeys);
        // Nothing is shown from here. The result comes back through uiEvent as
        // EV_QUERY_RESULT_SET_UPDATED with a loader in BOOKMARKS_ORGANIZE mode.
        SearchLoader.start(SearchLoader.SearchMode.BOOKMARKS_ORGANIZE, null, pendingFilter, extra);
    }

    @Override
    public Fragment getHostFragment() {
        return this;
    }

    @Override
    public void closePopups() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.tmgs_bookmarks, container, false);
        adapter = new TMGSResultAdapter(this);

        recyclerView = contentView.findViewById(R.id.recycler);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        filterView = new FilterBar((ViewGroup)contentView, this);
        filterView.setGroupSource(createItemSource());
        // A default filter is built only the first time. Later views show whatever filter was last
        // chosen.
        if (pendingFilter == null) {
            pendingFilter = new TMGSFilter.FilterBuilder().build();
        }
        filterView.setFilter(pendingFilter, false);

        compactSwitch = contentView.findViewById(R.id.compact_switch);
        // The compact switch is optional in the layout. Without it the adapter always uses the
        // full row layout.
        if (compactSwitch != null) {
            compactSwitch.setOnCheckedChangeListener(this);
            adapter.setCompactMode(compactSwitch.isChecked());
        } else {
            adapter.setCompactMode(false);
        }

        headerView = contentView.findViewById(R.id.header);
        footerView = contentView.findViewById(R.id.footer);
        emptyView = contentView.findViewById(R.id.empty_view);
        emptyMessage = contentView.findViewById(R.id.empty_message);

        editButton = contentView.findViewById(R.id.edit_button);
        editButton.setOnClickListener(this);

        selectAllText = contentView.findViewById(R.id.select_all);
        selectAllText.setOnClickListener(this);
        // The selection controls stay hidden until the edit button is tapped.
        selectAllText.setVisibility(View.INVISIBLE);

        resetButton = contentView.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(this);
        resetButton.setVisibility(View.INVISIBLE);

        deleteButton = contentView.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(View.INVISIBLE);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both listeners are added on every resume. Events are then checked against
        // canHandleUIEvent in uiEvent.
        EventTracker.addListener("EV_QUERY_RESULT_SET_UPDATED", this);
        EventTracker.addListener("ev_navigation_delete_btn_clicked", this);

        // Edit mode is dropped on resume because the list is reloaded from scratch and old
        // selections would point at stale items.
        if (editMode) {
            exitEditMode();
        }
        queryResult = null;
        setEmptyState(true);
        loadBookmarks(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == compactSwitch) {
            adapter.setCompactMode(isChecked);
        }
    }

    @Override
    public void onPositionChanged(int newPosition) {
        // reaching the last row asks for the next page
        if (queryResult != null)
        {
            // With 20 items, reaching position 19 (19 >= 20 - 1) calls loadMore. Any later
            // position does so again.
            if (newPosition >= adapter.getItemCount() - 1) {
                queryResult.loadMore();
            }
        }
    }

    @Override
    public void onSelectionChanged(ListItem item, boolean newSelectionState) {
        super.onSelectionChanged(item, newSelectionState);

        // The whole list is redrawn so the row's selection mark and the select-all label stay in
        // step.
        adapter.notifyDataSetChanged();
        updateSelectAllState();
    }

    @Override
    public void onClick(View v) {
        if (v == editButton) {
            // Entering edit mode swaps the header for the selection controls. The delete button
            // starts disabled and the selection starts empty.
            editMode = true;
            hideViewsById(contentView, R.id.header_start, R.id.header_middle,
                R.id.header_end, R.id.edit_button);
            showViews(selectAllText, deleteButton, resetButton);
            deleteButton.setEnabled(false);
            selectedItems.clear();
            showEditModeOnNavigation();
        } else if (v == selectAllText) {
            // Select-all toggles. With 5 items and 5 selected it clears the set. With 3 selected
            // it adds all 5, and the HashSet drops the 3 already present.
            if ((queryResult != null) && (queryResult.getResult() != null) && (queryResult.getResult().getItems() != null) &&
                    (queryResult.getResult().getItems().size() <= selectedItems.size())) {
                selectedItems.clear();
            } else if ((queryResult != null) && (queryResult.getResult() != null)) {
                selectedItems.addAll(queryResult.getResult().getItems());
            }
        } else if (v == resetButton) {
            // The early return skips the shared refresh below, since exitEditMode already notifies
            // the adapter itself.
            exitEditMode();

            return;
        } else if (v == deleteButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setMessage(R.string.delete_bookmarks_question);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The keys of all selected bookmarks are joined with commas, so keys "a" and
                    // "b" give "a,b". Items without a bookmark are skipped, and each key is also
                    // dropped from CloudBookmarks.
                    HashSet<ListItem> selected = TMGSBookmarksFragment.this.selectedItems;
                    StringBuilder keys = new StringBuilder();
                    for (ListItem item : selected) {
                        if (item.getBookmark() != null) {
                            keys.append(keys.length() > 0 ? "," : "").append(item.getBookmark().getKey());
                            CloudBookmarks.getInstance().forget(item.getBookmark().getKey());
                        }
                    }
                    // The selection is cleared before reloading, so the deleted items are not held
                    // in it. The reload then sends the keys for deletion.
                    exitEditMode();
                    setEmptyState(true);
                    loadBookmarks(keys.toString());
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
            // Deletion happens only in the dialog callback, so nothing is refreshed here.
            return;
        } else {
            // Clicks from any other view are ignored and cause no redraw.
            return;
        }

        adapter.notifyDataSetChanged();
        updateSelectAllState();
    }

    /**
     * Undoes what the edit button set up: clears the selection, hides the controls, restores the
     * header and updates the navigation bar.
     */
    protected synchronized void exitEditMode() {
        editMode = false;
        selectedItems.clear();

        hideViews(selectAllText, deleteButton, resetButton);
        showViewsById(contentView, R.id.header_start, R.id.header_middle,
            R.id.header_end, R.id.edit_button);

        adapter.notifyDataSetChanged();
        showEditModeOnNavigation();
    }

    /** The nav bar's delete button reads "Fertig" while the list is in edit mode. */
    protected void showEditModeOnNavigation() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setDeleteActivated(editMode);
        }
    }

    @Override
    public boolean uiEvent(String eventName, Object objEvent) {
        // Returning false leaves the event unhandled while the fragment cannot act on it. Every
        // other event returns true, even one it ignores.
        if (!canHandleUIEvent()) {
            return false;
        }

        if (eventName.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            SearchLoader loader = (SearchLoader)objEvent;

            // Results for other search modes are ignored, so other screens' searches cannot
            // replace this list.
            if (loader.getMode() == SearchLoader.SearchMode.BOOKMARKS_ORGANIZE) {
                if (loader.isLoaded() && (loader.getResult() != null)) {
                    queryResult = loader;
                    adapter.setResultSet(queryResult);
                    // The select-all state is refreshed only when retainSelection reports true.
                    if (retainSelection(queryResult.getResult().getItems())) {
                        updateSelectAllState();
                    }

                    setEmptyState(false);
                } else {
                    // When no usable result has arrived yet, the filter bar is synced with the
                    // loader's filter. If the loader has none, it falls back to the filter state
                    // of the result.
                    TMGSFilter filter = loader.getFilter();

                    if ((filter == null) && (loader.getResult() != null)) {
                        filter = loader.getResult().getFilterState();
                    }
                    if (filter != null) {
                        filterView.setFilter(filter, false);
                    }
                }
            }
        } else if (eventName.equals("ev_navigation_delete_btn_clicked")) {
            // The nav bar's delete button turns the edit mode on and off while this list is the
            // screen shown.
            if ((getActivity() instanceof MainActivity)
                    && (((MainActivity) getActivity()).getCurrentFragment() == getParentFragment())) {
                // The payload is a Boolean. True takes the same path as tapping the edit button,
                // false leaves edit mode.
                if ((Boolean) objEvent) {
                    onClick(editButton);
                } else {
                    exitEditMode();
                }
            }
        }
        return true;
    }

    /**
     * Passing true shows the loading state: progress visible, while the list, header and footer
     * are hidden. Passing false shows either the empty message or the list, depending on whether
     * the current result has at least one item.
     */
    public void setEmptyState(boolean state) {
        if (state) {
            viewGONE(contentView, R.id.empty_message);
            viewVISIBLE(contentView, R.id.progress);
            viewGONE(contentView, R.id.content);
            viewINVISIBLE(contentView, R.id.hint);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);
            if (headerView != null) {
                headerView.setVisibility(View.INVISIBLE);
            }
            if (footerView != null) {
                footerView.setVisibility(View.INVISIBLE);
            }
            if (animationHelper != null) {
                animationHelper.setExpanded(true,true);
            }
        } else {
            // A null loader, a null result or zero items all count as empty. In that case the
            // header and compact switch are removed from the layout.
            if ((queryResult == null) || (queryResult.getResult() == null) ||
                (queryResult.getResult().getItems().size() <= 0)) {
                emptyView.setVisibility(View.GONE);
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                    if (compactSwitch != null)
                        compactSwitch.setVisibility(View.GONE);
                }
                viewINVISIBLE(contentView, R.id.hint);
                viewVISIBLE(contentView, R.id.empty_message);
                viewGONE(contentView, R.id.progress);
                viewVISIBLE(contentView, R.id.content);
                viewINVISIBLE(contentView, R.id.hint);
                if (animationHelper != null) {
                    animationHelper.setExpanded(true, true);
                }
            } else {
                viewVISIBLE(contentView, R.id.content);
                viewGONE(contentView, R.id.empty_message);
                viewGONE(contentView, R.id.progress);
                emptyView.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                    if (compactSwitch != null)
                        compactSwitch.setVisibility(View.VISIBLE);
                }
                if (footerView != null) {
                    footerView.setVisibility(View.VISIBLE);
                }
                if (animationHelper != null) {
                    // The app bar collapses only when there are items to scroll. Both the loading
                    // and the empty state expand it.
                    animationHelper.setExpanded(false, true);
                }
            }
        }
    }

    /**
     * The filter bar gets its group list from here, so its group choices are limited to groups
     * that have bookmarks.
     */
    protected PdfGroupProvider createItemSource() {
        return new TMGSBookmarksFragment.BookmarkItemSource();
    }

    /**
     * The delete button is enabled only while something is selected. The label reads deselect_all
     * once the selection is at least as large as the item list, so 4 of 4 selected shows
     * deselect_all.
     */
    protected void updateSelectAllState() {
        if ((queryResult == null) || (queryResult.getResult() == null) ||
            (queryResult.getResult().getItems() == null)) {
            deleteButton.setEnabled(false);
            selectAllText.setText(R.string.select_all);

            return;
        }

        deleteButton.setEnabled(selectedItems.size() > 0);

        if (selectedItems.size() < queryResult.getResult().getItems().size()) {
            selectAllText.setText(R.string.select_all);
        } else {
            selectAllText.setText(R.string.deselect_all);
        }
    }

    /**
     * Narrows the topic groups to those holding a listed bookmark.
     */
    class BookmarkItemSource extends TopicItemSource {
        @Override
        public List<PdfGroup> getGroups() {
            // only the groups the listed bookmarks come from
            HashSet<Integer> ids = new HashSet<Integer>();
            // Before the first result arrives, the id set stays empty and no group is returned.
            if ((queryResult != null) && (queryResult.getResult() != null)) {
                for (ListItem item : queryResult.getResult().getMatchedItems()) {
                    if (item.getBookmark() != null) {
                        ids.add(item.getBookmark().getPublication().getGroupId());
                    }
                }
            }
            // The result keeps super's order. Bookmarks from groups 3 and 7 yield only those two
            // groups from the full list.
            List<PdfGroup> groups = new ArrayList<PdfGroup>();
            for (PdfGroup group : super.getGroups()) {
                if (ids.contains(group.getGroupId())) {
                    groups.add(group);
                }
            }
            return groups;
        }
    }
}
