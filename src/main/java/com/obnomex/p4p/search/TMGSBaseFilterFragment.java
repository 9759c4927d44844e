/*
 * Base class for filter popups. On creation it reads the TMGSFilter from the "FILTER_OBJ" argument
 * and opens a builder on a copy of it for subclasses to edit. On dismissal it posts the event
 * named by the "FILTER_POPUP_CLOSE_EVENT" argument.
 */
package com.obnomex.p4p.search;

import android.content.DialogInterface;
import android.os.Bundle;

import de.sz.obnomex.R;

import com.obnomex.events.EventTracker;
import com.obnomex.uilib.PositionableDialogFragment;

public class TMGSBaseFilterFragment extends PositionableDialogFragment {
    protected TMGSFilter filter;
    protected TMGSFilter.FilterBuilder filterBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        filter = getArguments().getParcelable("FILTER_OBJ");
        // Edits land in the builder's working copy, so the parcelled filter stays the baseline
        // that isModified compares against.
        filterBuilder = filter.toBuilder();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // only a changed filter is handed on, otherwise null
        TMGSFilter changedFilter = null;
        if (filterBuilder.isModified())
        {
            changedFilter = filterBuilder.build();
        }

        EventTracker.postEvent(getArguments().getString("FILTER_POPUP_CLOSE_EVENT"), changedFilter);
    }

    @Override
    public final boolean isTabletLayout() {
        return getResources().getBoolean(R.bool.is_tablet);
    }
}
