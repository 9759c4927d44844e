/*
 * Shows the hits of the user's saved topics, which are listed in a horizontal folder strip. Each
 * change of the topic list, of a topic's active state or of the filter reruns a TOPIC_MONITOR_GET
 * search for the active topics' ids. Typing a phrase does not search but saves it as a new topic,
 * and the folder update that follows reruns the monitor search. Results and topic lists both
 * arrive through uiEvent, where lastUpdateTs keeps an older folder list from replacing a newer
 * one. After each monitor result the topic list is reloaded, and on a first search the server's
 * normalized filter is copied back to the filter bar.
 */
package com.obnomex.p4p.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.R;
import com.obnomex.uilib.AppBarScrollCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TMGSTopicMonitorFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, UiEventListener, FilterBar.FilterHost, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    protected RecyclerView resultList;
    protected RecyclerView folderList;
    protected SavedSearchAdapter folderAdapter;
    protected TMGSResultAdapter resultAdapter;
    /**
     * Set only from a loaded TOPIC_MONITOR_GET update; the loader is not kept when the search is
     * started.
     */
    protected SearchLoader resultSet;
    protected AppBarScrollCallback stateView;
    protected View rootView;
    protected View emptyView;
    protected View containerView;
    protected View searchButton;
    protected View clearButton;
    protected FilterBar filterView;
    protected AppCompatEditText searchInput;
    protected SwitchCompat monitorSwitch;

    // folder updates older than this timestamp are ignored
    protected long lastUpdateTs = 0;
    protected boolean useTwoPane;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_topic_monitor, container, false);
        useTwoPane = getResources().getBoolean(R.bool.landscape_for_tablets);

        // result list
        resultAdapter = new TMGSResultAdapter(this);
        resultList = rootView.findViewById(R.id.recyclerview);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultList.setAdapter(resultAdapter);

        // filter bar
        filterView = new FilterBar((ViewGroup) rootView, this);

        monitorSwitch = rootView.findViewById(R.id.switch_topic_alert);
        if (monitorSwitch != null) {
            monitorSwitch.setOnCheckedChangeListener(this);
            // Compact mode follows the monitor switch's initial state; without the switch the
            // normal layouts are used.
            resultAdapter.setCompactMode(monitorSwitch.isChecked());
        } else {
            resultAdapter.setCompactMode(false);
        }
        containerView = rootView.findViewById(R.id.monitor_container);

        // folder list
        folderList = rootView.findViewById(R.id.list_folders);
        LinearLayoutManager folderLayout = new LinearLayoutManager(getContext());
        // Topics scroll sideways in one row.
        folderLayout.setOrientation(RecyclerView.HORIZONTAL);
        folderList.setLayoutManager(folderLayout);
        folderAdapter = new SavedSearchAdapter(this);
        folderList.setAdapter(folderAdapter);

        // full view layer
        emptyView = rootView.findViewById(R.id.full_view_container);

        // search text input
        searchButton = rootView.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        searchInput = rootView.findViewById(R.id.search_input);
        searchInput.setOnEditorActionListener(this);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.addTextChangedListener(this);
        clearButton = rootView.findViewById(R.id.cancel_btn);
        clearButton.setOnClickListener(this);

        // Fires onTextChanged, which hides the clear button at start.
        searchInput.setText("");

        return rootView;
    }

    /**
     * Saves the typed phrase as a new topic; the topic list update then reruns the monitor.
     */
    protected void submitSearch() {
        // A blank phrase only hides the keyboard.
        String phrase = searchInput.getText().toString().trim();
        hideKeyboard(searchInput);
        if (phrase.isEmpty()) {
            return;
        }
        SearchLoader.start(SearchLoader.SearchMode.TOPIC_MONITOR_ADD, phrase, filterView.getFilter(), null);
        // The input is cleared once the add has started; the outcome arrives later as a folder
        // update.
        searchInput.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        EventTracker.addListener("EV_QUERY_RESULT_SET_UPDATED", this);
        EventTracker.addListener("EV_TOPIC_FOLDERS_UPDATED", this);
        EventTracker.addListener("EV_TOPIC_FOLDERS_STATE_CHANGED", this);
        // Every resume reruns the monitor search with the topics currently held by the folder
        // adapter.
        performSearch();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (resultSet != null) {
            outState.putLong("tmgsLastResultTs", resultSet.getTotalCount());
        }
    }

    @Override
    public void onClick(View view) {
        if (view == searchButton) {
            submitSearch();
        } else if (view == clearButton) {
            searchInput.setText("");
            searchInput.performClick();
        }
    }

    /**
     * Gets the hits of the active topics with the bar's filter. Before the topic list is known the
     * server takes all active topics of the app.
     */
    private void performSearch() {
        // Example: active topics 3 and 7 with topic 5 off give topics="3,7". With no folder list
        // yet, the key is left out.
        Map<String, String> extra = new HashMap<String, String>();
        if (folderAdapter.items != null) {
            StringBuilder ids = new StringBuilder();
            for (SavedSearch topic : folderAdapter.items) {
                if (topic.isActive()) {
                    ids.append(ids.length() > 0 ? "," : "").append(topic.getId());
                }
            }
            extra.put("topics", ids.toString());
        }
        // The loader is not stored; uiEvent picks up whatever TOPIC_MONITOR_GET loader reports, by
        // its mode.
        SearchLoader.start(SearchLoader.SearchMode.TOPIC_MONITOR_GET, null, filterView.getFilter(), extra);
        updateViewState(true);
    }

    @Override
    public void onFilterChanged(TMGSFilter filter) {
        performSearch();
    }

    @Override
    public void onLoadMoreRequested(int loadMoreIndex) {
        if (resultSet != null) {
            resultSet.loadMore();
        }
    }

    /**
     * isLoading true hides the list and monitor cards behind a loading card. False shows the empty
     * or result layout, judged like the search screen: no loader, no result or no matched items
     * means empty.
     */
    public void updateViewState(boolean isLoading) {
        if (isLoading) {
            emptyView.setVisibility(View.GONE);
            resultList.setVisibility(View.INVISIBLE);
            if (containerView != null) {
                containerView.setVisibility(View.INVISIBLE);
            }

            // The filter bar and monitor cards give way to the loading card until a result update
            // arrives.
            hideViewsById(getView(), R.id.filter_bar, R.id.view_card_monitor, R.id.card_monitor_intro);
            viewVISIBLE(getView(), R.id.view_card_monitor_loading);
            if (stateView != null) {
                stateView.setExpanded(true, true);
            }
        } else {
            if (resultSet == null || resultSet.getResult() == null || resultSet.getResult().getMatchedItems().size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
                if (containerView != null) {
                    containerView.setVisibility(View.GONE);
                    // The compact switch is hidden while there are no hits.
                    monitorSwitch.setVisibility(View.GONE);
                }

                showViewsById(getView(), R.id.filter_bar, R.id.view_card_monitor, R.id.card_monitor_intro);
                viewINVISIBLE(getView(), R.id.view_card_monitor_loading);
                if (stateView != null) {
                    stateView.setExpanded(true, true);
                }
            } else {
                emptyView.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
                if (containerView != null) {
                    containerView.setVisibility(View.VISIBLE);
                    monitorSwitch.setVisibility(View.VISIBLE);
                }
                showViewsById(getView(), R.id.filter_bar, R.id.view_card_monitor, R.id.card_monitor_intro);
                viewINVISIBLE(getView(), R.id.view_card_monitor_loading);
                if (stateView != null) {
                    // The app bar collapses only when results are shown.
                    stateView.setExpanded(false, true);
                }
            }
        }
    }

    @Override
    public boolean uiEvent(String event, Object value) {
        if (!canHandleUIEvent()) {
            return false;
        }

        if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            SearchLoader rs = (SearchLoader) value;
            // Any loader in this mode is accepted, so with several in flight the last one to
            // report is shown.
            if (rs.getMode() == SearchLoader.SearchMode.TOPIC_MONITOR_GET) {
                // A loader that is not loaded or has no result leaves resultSet as it was and
                // redraws from it.
                if (!rs.isLoaded() || rs.getResult() == null) {
                    updateViewState(false);
                    return true;
                }
                resultSet = rs;
                resultAdapter.setResultSet(rs);

                updateViewState(false);

                if (resultSet.getResult().isFirstPage()) {
                    resultList.scrollToPosition(0);
                }
                TMGSFilter normalizedSearchFilter = resultSet.getResult().getFilterState();

                // On a first search the bar takes over the filter as the server normalized it.
                if (!resultSet.isSecondSearch() && normalizedSearchFilter != null) {
                    filterView.setFilter(normalizedSearchFilter, false);
                }
                // The topic list reload arrives as a LIST-mode folder update, which does not rerun
                // the search, so no loop starts.
                refreshFolders();
            }
        } else if (event.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            SearchLoader rs = (SearchLoader) value;

            // avoid overwriting newer state with older data
            if (rs.getTotalCount() >= lastUpdateTs && rs.getResult() != null) {
                lastUpdateTs = rs.getTotalCount();
                // topics keep the on/off state the user gave them here
                List<SavedSearch> folders = rs.getResult().folders;
                // Example: topic 4 switched off in the strip stays off when a new list containing
                // topic 4 arrives; topics not shown before keep the server's state.
                if (folderAdapter.items != null) {
                    for (SavedSearch topic : folders) {
                        for (SavedSearch shown : folderAdapter.items) {
                            if (shown.getId().equals(topic.getId())) {
                                topic.setActive(shown.isActive());
                            }
                        }
                    }
                }
                folderAdapter.items = folders;
                folderAdapter.notifyDataSetChanged();
                // an added or deleted topic changes the hits
                if (rs.getMode() != SearchLoader.SearchMode.TOPIC_MONITOR_LIST) {
                    performSearch();
                }
            }
        } else if (event.equals("EV_TOPIC_FOLDERS_STATE_CHANGED")) {
            // Rebuilds the topics value from the current active flags.
            performSearch();
        }

        return true;
    }

    protected void refreshFolders() {
        SearchLoader.start(SearchLoader.SearchMode.TOPIC_MONITOR_LIST, null, null, null);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search action saves the phrase as a topic instead of searching.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The monitor switch only toggles compact layouts.
        if (buttonView == monitorSwitch) {
            resultAdapter.setCompactMode(isChecked);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // shows the clear button while the input has text
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        clearButton.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void closePopups() {
        hideKeyboard(searchInput);
    }

    @Override
    public Fragment getHostFragment() {
        return this;
    }
}
