/*
 * Base class for MainActivity's screens. Subclasses supply a header icon and title, which
 * onViewCreated puts into a HeaderView when the layout has a headerName view. It also holds shared
 * helpers for layout checks, opening downloaded issues and leaving the back stack. handleBack
 * relies on back stack entries that are named with the screen's full class name.
 */
package com.obnomex.baseapp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.baseapp.subscription.HeaderView;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.download.state.DownloadState;

import de.sz.obnomex.R;

/**
 * A screen of MainActivity's mainContainer. MainActivity tags it by class name and builds the
 * navigation bar from its type.
 */
public class BaseFragment extends Fragment {

    public MainActivity getMainActivity() {
        // The cast fails for a host other than MainActivity, and the result is null while the
        // fragment is detached.
        return (MainActivity) getActivity();
    }

    /** The icon of the screen's header, 0 for none. */
    public int getHeaderIcon() {
        return 0;
    }

    /** The title of the screen's header, null for none. */
    public String getHeaderTitle() {
        return null;
    }

    /** Fills the screen's header (headerImage, headerName), where its layout has one. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view.findViewById(R.id.headerName) != null) {
            // An icon of 0 is passed to HeaderView as -1.
            new HeaderView(this).setHeader(getHeaderTitle(), getHeaderIcon() == 0 ? -1 : getHeaderIcon());
        }
    }

    public boolean isTablet() {
        return App.getInstance().isTablet();
    }

    public boolean isPortrait() {
        // Every orientation but landscape, including square and undefined, counts as portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** True on screens wide enough to put the kiosk sections side by side. */
    public boolean isWideLayout() {
        return getResources().getBoolean(R.bool.isWideLayout);
    }

    /**
     * Opens a downloaded issue in its reader: HTML issues in the HTML reader, all others in the
     * PDF reader, at the first page.
     */
    public boolean openIssue(Issue issue, DownloadState state) {
        // Only status 3 opens an issue; a null state or any other status returns false and opens
        // nothing.
        if (state == null || state.getStatus() != 3) {
            return false;
        }
        if (issue.isHtml()) {
            // Both readers get -1 and false; the result is the reader's own answer.
            return getMainActivity().openIssueHtml(issue, -1, false);
        }
        return getMainActivity().openIssuePdf(issue, -1, false);
    }

    /**
     * Removes this screen from the back stack. Returns false when it is not shown.
     */
    public boolean dismiss() {
        if (!isAdded()) {
            return false;
        }
        // popBackStack runs later and pops the top entry, which is not checked to be this
        // screen's.
        getParentFragmentManager().popBackStack();
        return true;
    }

    /**
     * Lets the screen consume the back press. A screen shown without a back stack entry of its
     * own (the voucher screen) dismisses itself; the others leave it to MainActivity.
     */
    public boolean handleBack() {
        FragmentManager fm = getParentFragmentManager();
        // An entry named like this class, such as "com.obnomex.baseapp.ArchivFragment" for
        // ArchivFragment, means MainActivity handles the back press, so false is returned.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (getClass().getName().equals(fm.getBackStackEntryAt(i).getName())) {
                return false;
            }
        }
        // Only screens without such an entry pop the stack themselves, and only while added.
        return dismiss();
    }
}
