/*
 * Builds a popup with one row per date period. It finds the oldest document date in the catalog,
 * starting from the filter's original start date. It then parses the fixed period list into
 * DateFilters that run from that date to DateUtil.startOfDay of the original end date, and marks
 * the row whose start and end equal the builder's. A tap copies that row's dates into the builder
 * and closes the popup.
 */
package com.obnomex.p4p.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.R;
import com.obnomex.p4p.model.Document;
import com.obnomex.util.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * Date popup: one row per period ("0,0d,1d,7d,2w,1m,1y"), from the catalog's oldest issue to
 * today. A tap sets the period and closes the popup.
 */
public class TMGSFilterDatesFragment extends TMGSBaseFilterFragment implements View.OnClickListener {
    protected List<DateFilter> dateFilters;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tmgs_filter_list, container, false);
        LinearLayout list = view.findViewById(R.id.filterList);
        // a new filter's dates are both now: the periods reach back to the catalog's oldest issue
        Date earliest = filter.originalStartDate;
        for (Document doc : App.getInstance().getState().getCatalog().getDocuments()) {
            // Uses a strict before, so earliest only moves back; with an empty catalog it stays at
            // the original start date.
            if (doc.getDate().before(earliest)) {
                earliest = doc.getDate();
            }
        }
        dateFilters = DateFilter.parseList("0,0d,1d,7d,2w,1m,1y", earliest, DateUtil.startOfDay(filter.originalEndDate));
        for (int i = 0; i < dateFilters.size(); i++) {
            DateFilter dateFilter = dateFilters.get(i);
            TextView row = (TextView) inflater.inflate(R.layout.tmgs_filter_row, list, false);
            row.setText(dateFilter.getLabel(getContext()));
            // Each row carries its DateFilter, so onClick reads the dates back without needing an
            // index.
            row.setTag(dateFilter);
            // A row is marked only when both dates match exactly, so a range not in the list marks
            // no row.
            row.setActivated(dateFilter.getStartDate().equals(filterBuilder.getStartDate())
                    && dateFilter.getEndDate().equals(filterBuilder.getEndDate()));
            row.setOnClickListener(this);
            list.addView(row);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        DateFilter dateFilter = (DateFilter) v.getTag();
        filterBuilder.setStartDate(dateFilter.getStartDate());
        filterBuilder.setEndDate(dateFilter.getEndDate());
        // Closing on every tap makes the popup a single choice.
        dismiss();
    }
}
