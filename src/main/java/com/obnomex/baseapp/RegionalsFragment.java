/*
 * Fills a popup without a title bar with one entry per primary group from BaseApp, each labelled
 * by getGroupTitle. The entry that is the very object returned by getSelectedRegionGroup is drawn
 * activated. A tap stores the region and the day of the change in BaseApp before the event is
 * posted, so listeners find the new selection in place; then the popup closes.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.events.EventTracker;
import com.obnomex.p4p.model.DocumentGroup;

import de.sz.obnomex.R;

/**
 * The kiosk's region choice: the app's regional editions, the selected one marked. Picking one
 * makes it the selected region, notes the day of the change and posts ev_region_selected, on
 * which the kiosk loads that region's issues.
 */
public class RegionalsFragment extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a dialog has a window whose title can be removed; the feature must be requested
        // before the content is set.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View ret = inflater.inflate(R.layout.fragment_popup_list, container, false);
        ((TextView) ret.findViewById(R.id.popupListTitle)).setText(R.string.regionsTitle);
        LinearLayout list = ret.findViewById(R.id.popupListItems);

        final BaseApp app = BaseApp.getInstance();
        DocumentGroup selected = app.getSelectedRegionGroup();
        for (final DocumentGroup group : app.getPrimaryGroups()) {
            TextView item = (TextView) inflater.inflate(R.layout.popup_list_item, list, false);
            item.setText(app.getGroupTitle(group));
            // This is an identity comparison, so the selected group is marked only if it is the
            // same instance as one in the primary list.
            item.setActivated(group == selected);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.setSelectedRegion(group);
                    app.updateLastChangedLocalRegionDate();
                    EventTracker.postEvent("ev_region_selected", group);
                    dismiss();
                }
            });
            list.addView(item);
        }
        return ret;
    }
}
