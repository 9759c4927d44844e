/*
 * Hosts TMGSBookmarksFragment as a child fragment under the bookmarks header title, with no header
 * icon.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.search.TMGSBookmarksFragment;

import de.sz.obnomex.R;

/**
 * The bookmark screen of the main container, showing TMGSBookmarksFragment.
 */
public class BookmarksFragment extends BaseFragment {

    @Override
    public String getHeaderTitle() {
        return getString(R.string.tmgs_bookmarks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmarks_host, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The check stops a recreated screen, whose child the FragmentManager restores itself,
        // from getting a second copy stacked on top.
        if (getChildFragmentManager().findFragmentById(R.id.bookmarks_host_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.bookmarks_host_container, new TMGSBookmarksFragment()).commit();
        }
    }
}
