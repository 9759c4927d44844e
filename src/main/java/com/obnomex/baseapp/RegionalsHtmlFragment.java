/*
 * Lists BaseApp's primary groups in a single-choice list whose titles follow the order of groups,
 * so a tapped position picks its group directly. A tap saves the region and the change day, posts
 * ev_region_selected and leaves the screen through dismiss.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obnomex.events.EventTracker;
import com.obnomex.p4p.model.DocumentGroup;

import de.sz.obnomex.R;

import java.util.List;

/**
 * The region choice of the HTML edition, as a screen of the main container: the regional
 * editions, the selected one checked. Picking one selects it, notes the day of the change, posts
 * ev_region_selected and goes back.
 */
public class RegionalsHtmlFragment extends BaseFragment {

	@Override
	public String getHeaderTitle() {
		return getString(R.string.regionsTitle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_list_screen, container, false);
		final BaseApp app = BaseApp.getInstance();
		final List<DocumentGroup> groups = app.getPrimaryGroups();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice);
		for (DocumentGroup group : groups) {
			adapter.add(app.getGroupTitle(group));
		}
		ListView list = layout.findViewById(R.id.screenList);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(adapter);
		// List.indexOf finds the selected group by equals; a selected group that is not in the
		// list gives -1.
		list.setItemChecked(groups.indexOf(app.getSelectedRegionGroup()), true);
		list.setOnItemClickListener((parent, view, position, id) -> {
			// The region and date are stored before the event is posted, so listeners read the new
			// selection.
			app.setSelectedRegion(groups.get(position));
			app.updateLastChangedLocalRegionDate();
			EventTracker.postEvent("ev_region_selected", groups.get(position));
			dismiss();
		});
		return layout;
	}
}
