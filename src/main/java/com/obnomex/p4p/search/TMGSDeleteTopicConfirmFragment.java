/*
 * Confirmation dialog for deleting a topic. It takes the topic id from its arguments and starts a
 * TOPIC_MONITOR_DELETE search when confirm is tapped. It closes itself once
 * EV_TOPIC_FOLDERS_UPDATED arrives.
 */
package com.obnomex.p4p.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.sz.obnomex.R;

import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.uilib.PositionableDialogFragment;

public class TMGSDeleteTopicConfirmFragment
    extends PositionableDialogFragment implements View.OnClickListener, UiEventListener {
    protected View confirmButton;
    protected String deletedTopicId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deletedTopicId = getArguments().getString("DELETED_TOPIC_GS_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.tmgs_delete_topic_confirm, container, false);

        confirmButton = contentView.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);

        return contentView;
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            // The dialog stays open after the tap. It is dismissed only when the folder update
            // event comes back.
            SearchLoader.start(SearchLoader.SearchMode.TOPIC_MONITOR_DELETE, deletedTopicId, null, null);
        }
    }

    @Override
    public boolean isTabletLayout() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is added on each resume, so the dialog reacts only while it is resumed.
        EventTracker.addListener("EV_TOPIC_FOLDERS_UPDATED", this);
    }

    @Override
    public boolean uiEvent(String eventName, Object objEvent) {
        // Returns false while events cannot be handled. Every other event returns true, even one
        // it does not act on.
        if (!canHandleUIEvent()) {
            return false;
        }

        if (eventName.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            dismiss();
        }
        return true;
    }
}
