/*
 * Builds one check box for each PDF group from TopicItemSource whose id is listed in the
 * "PDF_GROUP_IDS_ARRAY_LIST" argument. Boxes for groups the builder already has selected start
 * ticked, and each change to a box goes straight to the builder. The popup stays open, and changes
 * take effect as they are made.
 */
package com.obnomex.p4p.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.obnomex.p4p.R;

import com.obnomex.p4p.model.PdfGroup;

import java.util.List;

/**
 * Region popup: a check box per PDF group whose id is in PDF_GROUP_IDS_ARRAY_LIST. The checked
 * groups narrow the search; none checked means all.
 */
public class TMGSFilterPdfGroupsFragment extends TMGSBaseFilterFragment implements CompoundButton.OnCheckedChangeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tmgs_filter_list, container, false);
        LinearLayout list = view.findViewById(R.id.filterList);
        // When this argument is missing (null), no group passes the test below and the list is
        // empty.
        List<Integer> ids = getArguments().getIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST");
        for (PdfGroup group : new TopicItemSource().getGroups()) {
            if (ids == null || !ids.contains(group.getGroupId())) {
                continue;
            }
            CheckBox box = (CheckBox) inflater.inflate(R.layout.tmgs_filter_check, list, false);
            box.setText(group.getTitle());
            // The group is stored in the box's tag so the listener knows which group changed.
            box.setTag(group);
            box.setChecked(filterBuilder.isItemSelected(group));
            // Attached after setChecked so the starting state is not sent back to the builder.
            box.setOnCheckedChangeListener(this);
            list.addView(box);
        }
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        filterBuilder.setItemSelected((PdfGroup) buttonView.getTag(), isChecked);
    }
}
