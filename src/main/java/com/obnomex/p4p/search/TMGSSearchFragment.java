/*
 * Runs a free-text search screen: the trimmed phrase and the filter bar's filter start a SEARCH
 * SearchLoader, whose updates arrive through EventTracker and are shown by a TMGSResultAdapter.
 * resultSet holds the loader of the current search, and uiEvent shows only updates from that very
 * loader. Of all other loaders it acts only on TOPIC_MONITOR_ADD ones, which come from the alert
 * switch. updateViewState switches among loading, empty and result layouts. applyResultState
 * refreshes the loader and sets the alert switch from whether the query is already a saved topic.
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
import com.obnomex.p4p.App;
import com.obnomex.p4p.R;
import com.obnomex.uilib.AppBarScrollCallback;

public class TMGSSearchFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, UiEventListener, TextView.OnEditorActionListener, TextWatcher, FilterBar.FilterHost {

    /**
     * Static, so every instance of this fragment shares it and the filter outlives the view. It is
     * built lazily in onCreateView.
     */
    protected static TMGSFilter cachedFilter;

    protected RecyclerView resultList;
    protected TMGSResultAdapter resultAdapter;
    /**
     * Loader of the current search, or null after an empty search; uiEvent compares incoming
     * loaders with it by identity.
     */
    protected SearchLoader resultSet;
    /**
     * Only read here; while null, the app bar is neither expanded nor collapsed.
     */
    protected AppBarScrollCallback stateView;
    protected View rootView;
    protected View filterButton;
    protected View searchButton;
    protected View clearButton;
    protected View emptyView;
    protected View progressView;
    protected FilterBar filterView;
    protected AppCompatEditText searchInput;
    protected SwitchCompat topicSwitch;
    protected SwitchCompat alertSwitch;
    /**
     * May be missing from the layout; updateViewState then shows or hides the alert switch on its
     * own.
     */
    protected View monitorContainer;
    protected View extraView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        // result list
        resultAdapter = new TMGSResultAdapter(this);
        resultList = rootView.findViewById(R.id.recyclerview);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultList.setAdapter(resultAdapter);

        // filter bar
        filterView = new FilterBar((ViewGroup) rootView, this);

        // Only the first screen builds the default filter; later instances reuse the last one,
        // including a filter stored by onFilterChanged.
        if (cachedFilter == null) {
            cachedFilter = createDefaultFilter();
        }
        filterView.setFilter(cachedFilter, false);

        topicSwitch = rootView.findViewById(R.id.switch_topic_alert);
        if (topicSwitch != null) {
            topicSwitch.setOnCheckedChangeListener(this);
            // Compact mode follows the topic switch's initial state; without the switch the normal
            // layouts are used.
            resultAdapter.setCompactMode(topicSwitch.isChecked());
        } else {
            resultAdapter.setCompactMode(false);
        }

        alertSwitch = rootView.findViewById(R.id.switch_alert_any);
        if (alertSwitch != null) {
            alertSwitch.setOnCheckedChangeListener(this);
        }

        filterButton = rootView.findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(this);

        // search text input
        searchButton = rootView.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        searchInput = rootView.findViewById(R.id.search_input);
        searchInput.setOnEditorActionListener(this);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.addTextChangedListener(this);
        clearButton = rootView.findViewById(R.id.cancel_btn);
        clearButton.setOnClickListener(this);

        // helper views
        monitorContainer = rootView.findViewById(R.id.monitor_container);
        extraView = rootView.findViewById(R.id.extra_container);
        progressView = rootView.findViewById(R.id.loading_spinner);
        emptyView = rootView.findViewById(R.id.full_view_container);

        // The intro is shown once, on the first plain search screen.
        if (!isCalledToAddTopic() && !App.getPreferences().getBoolean("tmgsIntroShown", false)) {
            new TMGSSearchInfoDialogFragment().show(getChildFragmentManager(), "TMGSSearchInfoDialogFragment");
        }
        // Starts in the loading layout, which stays until an empty search or a result update calls
        // updateViewState(false).
        updateViewState(true);

        // Clearing fires onTextChanged, which hides the clear button and sets the alert switch
        // silently.
        searchInput.setText("");
        searchInput.requestFocus();
        // getArguments() must not be null here; a phrase passed in as PHRASE_TO_FILL_IN is
        // searched at once.
        String phrase = getArguments().getString("PHRASE_TO_FILL_IN");
        if (phrase != null) {
            searchInput.setText(phrase);
            performSearch();
        }

        // Before any search resultSet is null and this call does nothing.
        applyResultState();

        return rootView;
    }

    protected TMGSFilter createDefaultFilter() {
        // A builder with its selected items cleared; subclasses may override to start from another
        // filter.
        return new TMGSFilter.FilterBuilder().clearSelectedItems().build();
    }

    protected boolean isCalledToAddTopic() {
        return getArguments().getBoolean("CALLED_TO_ADD_TOPIC");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (resultSet != null) {
            // Stores the loader's total count under the tmgsLastResultTs key.
            outState.putLong("tmgsLastResultTs", resultSet.getTotalCount());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventTracker.addListener("EV_QUERY_RESULT_SET_UPDATED", this);
        EventTracker.addListener("EV_TOPIC_FOLDERS_UPDATED", this);
        if (resultSet != null) {
            // Rebinding the adapter to the kept loader restores the shown results when the screen
            // comes back.
            resultAdapter.setResultSet(resultSet);
        }
        // The topic list tells the alert switch whether the query is already a topic.
        SearchLoader.start(SearchLoader.SearchMode.TOPIC_MONITOR_LIST, null, null, null);
    }

    @Override
    public void onClick(View view) {
        if (view == filterButton) {
            // In the add-topic flow the button closes the screen; otherwise it shows or hides the
            // filter bar.
            if (isCalledToAddTopic()) {
                getParentFragmentManager().popBackStack();
            } else {
                View bar = rootView.findViewById(R.id.filter_bar);
                bar.setVisibility(bar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
            return;
        }
        if (view == searchButton) {
            performSearch();
        } else if (view == clearButton) {
            // Clearing also fires onTextChanged, which hides the clear button again.
            searchInput.setText("");
            searchInput.performClick();
        }
    }

    /**
     * Starts a search for the input with the bar's filter. An empty input drops the result and
     * shows the empty state.
     */
    private void performSearch() {
        // Trimmed, so input made only of spaces counts as empty.
        String phrase = searchInput.getText().toString().trim();
        hideKeyboard(searchInput);
        if (phrase.isEmpty()) {
            // With the loader dropped, late updates from the old search no longer match resultSet
            // and are ignored in uiEvent.
            resultSet = null;
            updateViewState(false);
            return;
        }
        // The new loader replaces the old one at once, so an update still arriving from the
        // previous search is not shown.
        resultSet = SearchLoader.start(SearchLoader.SearchMode.SEARCH, phrase, filterView.getFilter(), null);
        updateViewState(true);
    }

    @Override
    public void onFilterChanged(TMGSFilter filter) {
        // Stored in the static field before searching, so a recreated screen starts from the
        // changed filter.
        cachedFilter = filter;
        performSearch();
    }

    /**
     * isLoading true shows the spinner and hides the list. False picks the empty layout when there
     * is no loader, no result or no matched items, and the result layout otherwise. Example: a
     * result with 0 matched items shows emptyView and hides the spinner.
     */
    public void updateViewState(boolean isLoading) {
        if (isLoading) {
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.INVISIBLE);
            if (monitorContainer != null) {
                monitorContainer.setVisibility(View.INVISIBLE);
            } else if (alertSwitch != null) {
                alertSwitch.setVisibility(View.INVISIBLE);
            }
            if (extraView != null) {
                extraView.setVisibility(View.INVISIBLE);
            }
            // In the add-topic flow the filter bar is hidden and error_view is shown while
            // loading; otherwise error_view is hidden.
            if (getArguments().getBoolean("CALLED_TO_ADD_TOPIC")) {
                viewGONE(rootView, R.id.filter_bar);
                viewVISIBLE(rootView, R.id.error_view);
            } else {
                progressView.setVisibility(View.VISIBLE);
                viewGONE(rootView, R.id.error_view);
            }
            if (stateView != null) {
                stateView.setExpanded(true, true);
            }
        } else {
            if (resultSet == null || resultSet.getResult() == null || resultSet.getResult().getMatchedItems().size() <= 0) {
                progressView.setVisibility(View.GONE);
                if (monitorContainer != null) {
                    monitorContainer.setVisibility(View.VISIBLE);
                    topicSwitch.setVisibility(View.GONE);
                } else if (alertSwitch != null) {
                    alertSwitch.setVisibility(View.VISIBLE);
                }
                emptyView.setVisibility(View.VISIBLE);
                viewVISIBLE(rootView, R.id.filter_bar);
                viewGONE(rootView, R.id.error_view);
                if (stateView != null) {
                    stateView.setExpanded(true, true);
                }
            } else {
                emptyView.setVisibility(View.GONE);
                progressView.setVisibility(View.INVISIBLE);
                resultList.setVisibility(View.VISIBLE);
                if (monitorContainer != null) {
                    monitorContainer.setVisibility(View.VISIBLE);
                    topicSwitch.setVisibility(View.VISIBLE);
                } else {
                    if (alertSwitch != null) {
                        alertSwitch.setVisibility(View.VISIBLE);
                    }
                }
                if (extraView != null) {
                    extraView.setVisibility(View.VISIBLE);
                }
                viewVISIBLE(rootView, R.id.filter_bar);
                viewGONE(rootView, R.id.error_view);
                // The app bar collapses only when results are shown; both other states expand it.
                if (stateView != null) {
                    stateView.setExpanded(false, true);
                }
            }
        }
    }

    private void setAlertSwitchSilently(boolean checked) {
        // Detaching the listener around setChecked keeps a programmatic change out of
        // onCheckedChanged, which would otherwise start a topic add or delete.
        alertSwitch.setOnCheckedChangeListener(null);
        alertSwitch.setChecked(checked);
        alertSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean uiEvent(String event, Object value) {
        // Returns false only when canHandleUIEvent refuses; every other path returns true, whether
        // or not the event changed anything.
        if (!canHandleUIEvent()) {
            return false;
        }

        if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            SearchLoader rs = (SearchLoader) value;
            // Identity check: only the loader of the current search updates the list.
            if (rs == resultSet) {
                // A current loader without a result yet leaves the view untouched.
                if (rs.getResult() == null) {
                    return true;
                }
                resultAdapter.setResultSet(resultSet);
                updateViewState(false);
                // Only a first page scrolls to the top, so pages added by load-more keep the
                // scroll position.
                if (resultSet.getResult().isFirstPage()) {
                    resultList.scrollToPosition(0);
                }
            } else {
                // A loaded topic add in the add-topic flow closes the screen through the filter
                // button's click path. An add that is not loaded turns the alert switch back off
                // without firing it.
                if (rs.getMode() == SearchLoader.SearchMode.TOPIC_MONITOR_ADD) {
                    if (getArguments().getBoolean("CALLED_TO_ADD_TOPIC") && rs.isLoaded()) {
                        filterButton.performClick();
                    } else if (!rs.isLoaded() && alertSwitch != null) {
                        setAlertSwitchSilently(false);
                    }
                }
                return true;
            }
        } else if (event.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            // nothing to do here
        } else {
            return true;
        }

        // Reached after a current-loader update with a result, or after a topic folder update. The
        // alert switch is rechecked, so a topic saved or deleted elsewhere shows on the switch.
        applyResultState();
        return true;
    }

    protected void applyResultState() {
        if (resultSet != null) {
            resultSet.refresh();
            if (alertSwitch != null) {
                // A saved topic whose folder matches the query turns the switch on; no match turns
                // it off.
                setAlertSwitchSilently(SearchLoader.findFolder(resultSet.getQuery()) != null);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search IME action is consumed; any other action returns false for the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            performSearch();
            return true;
        }
        return false;
    }

    // accepts also check state changes from topic alert switch
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == topicSwitch) {
            // The topic switch only toggles compact layouts.
            resultAdapter.setCompactMode(isChecked);
        } else if (buttonView == alertSwitch) {
            // On saves the query as a topic, off deletes the topic of that query.
            String phrase = searchInput.getText().toString().trim();
            // Uses the trimmed phrase. Switching off with no saved topic matching the phrase
            // starts nothing.
            if (isChecked) {
                SearchLoader.start(SearchLoader.SearchMode.TOPIC_MONITOR_ADD, phrase, filterView.getFilter(), null);
            } else if (SearchLoader.findFolder(phrase) != null) {
                SearchLoader.start(SearchLoader.SearchMode.TOPIC_MONITOR_DELETE, SearchLoader.findFolder(phrase).getId(), null, null);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // shows the clear button while the input has text
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (alertSwitch != null) {
            // Typing keeps the alert switch in step with whether the raw text is a saved topic,
            // set silently so that no add or delete starts.
            setAlertSwitchSilently(SearchLoader.findFolder(s.toString()) != null);
        }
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

    @Override
    public void onLoadMoreRequested(int loadMoreIndex) {
        // Ignored before any search; the adapter calls this when a load-more row is bound.
        if (resultSet != null) {
            resultSet.loadMore();
        }
    }
}
