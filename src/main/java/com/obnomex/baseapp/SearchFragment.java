/*
 * Hosts the search and the topic monitor in a child container, switching between them with two
 * tabs whose activated state marks the one shown. A phrase given to search waits in pendingPhrase
 * until a TMGSSearchFragment is created, at once if the view exists and otherwise in
 * onViewCreated. Each switch replaces the container's fragment with a new instance, so changing
 * tabs discards the previous one's state.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.search.TMGSSearchFragment;
import com.obnomex.p4p.search.TMGSTopicMonitorFragment;

import de.sz.obnomex.R;

/**
 * The search screen of the main container: the full-text search (TMGSSearchFragment) and, on its
 * second tab, the topic monitor (TMGSTopicMonitorFragment).
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener {
    protected View searchTab;
    protected View monitorTab;
    /**
     * Consumed and cleared by showSearch, so a phrase is filled in only once.
     */
    protected String pendingPhrase;

    /**
     * Shows the search for the text; the screen runs it as soon as it is shown. A null text is
     * not accepted.
     */
    public boolean search(String text) {
        if (text == null) {
            return false;
        }
        pendingPhrase = text;
        // Before the view exists there are no tabs and no container, so the phrase waits for
        // onViewCreated.
        if (getView() != null) {
            showSearch();
        }
        return true;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.tmgs_search);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_host, container, false);
        searchTab = view.findViewById(R.id.search_tab);
        searchTab.setOnClickListener(this);
        monitorTab = view.findViewById(R.id.monitor_tab);
        monitorTab.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The search is shown when a phrase is waiting or when the container is empty, as on first
        // creation; otherwise a child restored after recreation is kept.
        if (pendingPhrase != null || getChildFragmentManager().findFragmentById(R.id.search_host_container) == null) {
            showSearch();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == searchTab) {
            showSearch();
        } else if (v == monitorTab) {
            show(new TMGSTopicMonitorFragment());
            searchTab.setActivated(false);
            monitorTab.setActivated(true);
        }
    }

    /** TMGSSearchFragment reads its phrase from the arguments it is created with. */
    protected void showSearch() {
        Bundle args = new Bundle();
        // Stored even when null, which opens the search with no phrase filled in.
        args.putString("PHRASE_TO_FILL_IN", pendingPhrase);
        pendingPhrase = null;
        TMGSSearchFragment fragment = new TMGSSearchFragment();
        fragment.setArguments(args);
        show(fragment);
        searchTab.setActivated(true);
        monitorTab.setActivated(false);
    }

    protected void show(Fragment fragment) {
        // replace removes whatever fragment the container held before adding the new one.
        getChildFragmentManager().beginTransaction().replace(R.id.search_host_container, fragment).commit();
    }
}
