/*
 * Shows two radio groups that mirror the builder's access type and format type. onCreateView
 * builds one filter to read the current choices and checks the matching buttons. It adds the
 * listeners only afterwards, so those first checks don't write back. Each later change maps the
 * checked button back to its enum value and sets it on the builder.
 */
package com.obnomex.p4p.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.obnomex.p4p.R;

/**
 * Options popup: which issues (all, accessible, downloaded) and which format (all, PDF, HTML).
 */
public class TMGSFilterOptionsFragment extends TMGSBaseFilterFragment implements RadioGroup.OnCheckedChangeListener {
    protected RadioGroup accessGroup;
    protected RadioGroup formatGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tmgs_filter_options, container, false);
        accessGroup = view.findViewById(R.id.filterAccessGroup);
        formatGroup = view.findViewById(R.id.filterFormatGroup);
        TMGSFilter current = filterBuilder.build();
        // Any access type other than accessible or downloaded shows as all issues; the format
        // group below falls back the same way.
        accessGroup.check(current.getAccessType() == TMGSFilter.AccessType.ACCESSIBLE_ISSUES ? R.id.filterAccessible
                : current.getAccessType() == TMGSFilter.AccessType.DOWNLOADED_ISSUES ? R.id.filterDownloaded : R.id.filterAllIssues);
        formatGroup.check(current.getFormatType() == TMGSFilter.FormatType.PDF_ISSUES ? R.id.filterPdf
                : current.getFormatType() == TMGSFilter.FormatType.HTML_ISSUES ? R.id.filterHtml : R.id.filterAllFormats);
        // Listeners are attached after the first check calls so those calls don't reach
        // onCheckedChanged.
        accessGroup.setOnCheckedChangeListener(this);
        formatGroup.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any group other than accessGroup is treated as the format group.
        if (group == accessGroup) {
            // An unknown button id falls back to ALL_ISSUES, the same default the reverse mapping
            // above uses.
            filterBuilder.setAccessType(checkedId == R.id.filterAccessible ? TMGSFilter.AccessType.ACCESSIBLE_ISSUES
                    : checkedId == R.id.filterDownloaded ? TMGSFilter.AccessType.DOWNLOADED_ISSUES : TMGSFilter.AccessType.ALL_ISSUES);
        } else {
            filterBuilder.setFormatType(checkedId == R.id.filterPdf ? TMGSFilter.FormatType.PDF_ISSUES
                    : checkedId == R.id.filterHtml ? TMGSFilter.FormatType.HTML_ISSUES : TMGSFilter.FormatType.ALL_ISSUES);
        }
    }
}
