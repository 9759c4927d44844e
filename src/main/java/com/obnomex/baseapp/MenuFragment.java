/*
 * Builds the menu as a plain list in which each label in the adapter is paired with a Runnable in
 * actions at the same index; a tap runs the Runnable at its position. Audio, news, gallery and
 * video gallery are added only when BaseApp enables them, so positions shift with the
 * configuration. For that reason both lists are always filled together through add.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.sz.obnomex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu: the screens MainActivity offers (those switched off in BaseApp left out) and the
 * publisher's pages; a tap calls MainActivity's show method for it.
 */
public class MenuFragment extends BaseFragment {

	/**
	 * Kept index-aligned with the adapter's rows; filling one without the other would make a tap
	 * run another entry's action.
	 */
	private final List<Runnable> actions = new ArrayList<>();

	@Override
	public int getHeaderIcon() {
		return R.drawable.icon_header_menu;
	}

	@Override
	public String getHeaderTitle() {
		return getString(R.string.headerMenu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_list_screen, container, false);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
		// Captured once here, so the lambdas act on this activity when they run later.
		final MainActivity main = getMainActivity();
		BaseApp app = BaseApp.getInstance();
		add(adapter, R.string.menuArchiv, main::showArchivFragment);
		// Search opens with no phrase. Imprint, privacy and help go through showMenuWebView with
		// page names that MenuWebViewFragment maps to AppSettings URLs.
		add(adapter, R.string.menuSearch, () -> main.showSearchFragment(null));
		add(adapter, R.string.menuBookmarks, main::showBookmarksFragment);
		if (app.isAudioEnabled())
			add(adapter, R.string.menuAudio, main::showAudioFragment);
		if (app.isNewsEnabled())
			add(adapter, R.string.headerNews, main::showNewsFragment);
		add(adapter, R.string.headerPuzzle, main::showPuzzleFragment);
		if (app.isGalleryEnabled())
			add(adapter, R.string.headerGallery, main::showGalleryFragment);
		if (app.isVideoGalleryEnabled())
			add(adapter, R.string.headerVideoGallery, main::showVideoGalleryFragment);
		add(adapter, R.string.menuSettings, main::showSettingsFragment);
		add(adapter, R.string.menuLogin, main::showLoginFragment);
		add(adapter, R.string.headerContact, main::showContactFragment);
		add(adapter, R.string.menuImprint, () -> main.showMenuWebView("imprint"));
		add(adapter, R.string.menuPrivacy, () -> main.showMenuWebView("privacy"));
		add(adapter, R.string.menuHelp, () -> main.showMenuWebView("help"));
		ListView list = layout.findViewById(R.id.screenList);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> actions.get(position).run());
		return layout;
	}

	/**
	 * Both lists are appended in one place, so each label keeps the position of its action.
	 */
	private void add(ArrayAdapter<String> adapter, int label, Runnable action) {
		adapter.add(getString(label));
		actions.add(action);
	}
}
