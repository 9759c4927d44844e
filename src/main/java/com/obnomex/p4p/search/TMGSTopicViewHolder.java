/*
 * Serves the rows of a saved-search list, in two layouts: topic rows that show a phrase and an
 * on/off state, and an action row. The adapter passes in its host and calls bind for each topic
 * row. A tap on a topic row flips the topic's active flag, updates the row's activated look and
 * posts a state-changed event. A tap on the action row hands off to the host fragment's
 * submitSearch. A long press on a topic row opens a delete-confirmation popup just below the row,
 * carrying the topic id.
 */
package com.obnomex.p4p.search;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import de.sz.obnomex.R;

import com.obnomex.events.EventTracker;

class TMGSTopicViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnLongClickListener {
	protected View rootView;
	protected SavedSearchAdapter host;

	protected int maxTextLength;
	protected TextView titleView;

	protected SavedSearch topic;


	public TMGSTopicViewHolder(View itemView, int viewType,
							   SavedSearchAdapter host) {

		super(itemView);
		this.rootView = itemView;
		this.host = host;

		// Only the topic layout has a title view, so for other row types titleView stays null and
		// bind skips setting the text.
		if(viewType == R.layout.tmgs_topic_entry)
			titleView = itemView.findViewById(R.id.tmgs_topic_title);

		itemView.setOnClickListener(this);
		itemView.setOnLongClickListener(this);

		maxTextLength = itemView.getResources().getInteger(R.integer.tmgs_topic_max_length);
	}


	public void bind(SavedSearch topic){
		this.topic = topic;

		String txt = topic.getPhrase();

		// Long phrases are cut and marked; with a limit of 20, a 25-character phrase shows its
		// first 20 characters plus "...", 23 in all.
		if(txt.length() > maxTextLength)
			txt = txt.substring(0, maxTextLength) + "...";

		if(titleView != null)
			titleView.setText(txt);

		// Recycled rows are reused for other topics, so the activated state must be set again on
		// every bind.
		rootView.setActivated(this.topic.isActive());
	}

	@Override
	public void onClick(View v) {
		if(v == itemView){
			if(getItemViewType() == R.layout.tmgs_topic_entry) {
				// a tap switches the topic on or off for the monitor's hit list
				topic.setActive(!topic.isActive());
				rootView.setActivated(topic.isActive());
				EventTracker.postEvent("EV_TOPIC_FOLDERS_STATE_CHANGED", topic);
			}
			else if(getItemViewType() == R.layout.tmgs_action_entry) {
				// the action entry saves the typed phrase as a new topic
				if(host.fragment instanceof TMGSTopicMonitorFragment)
					((TMGSTopicMonitorFragment) host.fragment).submitSearch();
			}
		}

	}

	@Override
	public boolean onLongClick(View v) {
		if(v == itemView) {
			if (getItemViewType() == R.layout.tmgs_topic_entry){
				FragmentManager fm = host.fragment.getChildFragmentManager();
				// Reuses a popup already registered under this tag instead of adding a second one,
				// then refreshes its arguments and position.
				TMGSDeleteTopicConfirmFragment fragment = (TMGSDeleteTopicConfirmFragment) fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment");
				if(fragment == null)
					fragment = new TMGSDeleteTopicConfirmFragment();

				Bundle args = new Bundle();
				args.putString("DELETED_TOPIC_GS_ID", topic.getId());
				fragment.setArguments(args);
				fragment.setGravity(Gravity.TOP | Gravity.LEFT);

				Rect viewRect = new Rect();
				Rect wndRect = new Rect();

				rootView.getGlobalVisibleRect(viewRect);
				rootView.getWindowVisibleDisplayFrame(wndRect);

				// Full-width popups start at the row's left edge and span the visible window.
				// Otherwise the popup is titlePadding wide and centred on the row.
				if(host.fragment.getResources().getBoolean(R.bool.popup_full_width) ) {
					fragment.setPositionY(viewRect.bottom, rootView);
					fragment.setPositionX(viewRect.left - wndRect.left, rootView);
					fragment.setPopupWidth(wndRect.width());
				}else {
					fragment.setPositionY(viewRect.bottom - host.itemPadding, rootView);
					//Center dialog relative to position of list item
					Rect popupRect = new Rect();
					rootView.getGlobalVisibleRect(popupRect);
					// Example: row at x 0, window at x 0, titlePadding 200, row width 600: x = 0 -
					// 100 + 300 = 200, so the 200-wide popup spans 200 to 400 around the row's
					// middle at 300.
					fragment.setPositionX(popupRect.left - wndRect.left - (host.titlePadding >> 1) + (rootView.getMeasuredWidth() >> 1), rootView);
					fragment.setPopupWidth(host.titlePadding);
				}

				fragment.show(fm, "TMGSDeleteTopicConfirmFragment");
				return true;
			}
		}
		// Rows without the delete popup report the long press as not consumed.
		return false;

	}

}
