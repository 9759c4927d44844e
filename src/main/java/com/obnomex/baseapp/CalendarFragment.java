/*
 * Lists one entry per main group of the loaded IssueModel in a popup without a title bar, each
 * labelled with its item's date as a German weekday and date. The caller sets selectedDate before
 * the view is built, and the entry falling on that day is drawn activated. Tapping an entry posts
 * eventCalendarDocSetSelected with its ItemGroup and closes the dialog, so the choice reaches the
 * rest of the app only through EventTracker.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.baseapp.subscription.IssueModel;
import com.obnomex.baseapp.subscription.ItemGroup;
import com.obnomex.baseapp.subscription.LoadableModel;
import com.obnomex.events.EventTracker;
import com.obnomex.util.DateUtil;

import de.sz.obnomex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The kiosk's date choice: the days the selected region has an issue, newest first, the shown
 * one marked. Picking a day posts eventCalendarDocSetSelected with that day's ItemGroup.
 */
public class CalendarFragment extends BaseDialogFragment {

    /**
     * Full weekday name, then day, month and four-digit year; Locale.GERMANY keeps the weekday
     * names German whatever the device language is.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMANY);
    /**
     * Read only in onCreateView, so it must be set before the view is created; null leaves every
     * entry unmarked.
     */
    private Date selectedDate;

    public void setSelectedDate(Date date) {
        this.selectedDate = date;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, and
        // then there is no title bar to remove.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View ret = inflater.inflate(R.layout.fragment_popup_list, container, false);
        ((TextView) ret.findViewById(R.id.popupListTitle)).setText(R.string.calendarTitle);
        LinearLayout list = ret.findViewById(R.id.popupListItems);

        // If the model is not loaded or has no groups, the popup shows only its title.
        IssueModel model = LoadableModel.getLoaded(IssueModel.class);
        if (model != null && model.getMainGroups() != null) {
            for (final ItemGroup group : model.getMainGroups()) {
                TextView item = (TextView) inflater.inflate(R.layout.popup_list_item, list, false);
                item.setText(dayFormat.format(group.getItem().getDate()));
                // The match is by day through DateUtil.isSameDay, so different times on the same
                // date still mark the entry.
                item.setActivated(selectedDate != null && DateUtil.isSameDay(selectedDate, group.getItem().getDate()));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.postEvent("eventCalendarDocSetSelected", group);
                        dismiss();
                    }
                });
                list.addView(item);
            }
        }
        return ret;
    }
}
