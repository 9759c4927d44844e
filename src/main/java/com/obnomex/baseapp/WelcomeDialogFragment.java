/*
 * Keeps one boolean in a private SharedPreferences file: the start button sets it and pops the
 * fragment, and onResume pops the fragment straight away whenever the flag is already set.
 */
package com.obnomex.baseapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.sz.obnomex.R;

/**
 * The welcome overlay in MainActivity's fullscreen container. It shows on the first start only:
 * once its button has been pressed, later starts remove it at once.
 */
public class WelcomeDialogFragment extends BaseFragment {

	private static final String PREFS = "welcome";
	private static final String SEEN = "welcomeSeen";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_welcome, container, false);
		layout.findViewById(R.id.welcomeStartButton).setOnClickListener(v -> {
			// apply writes in the background, but the in-memory value is already true for the next
			// prefs() read.
			prefs().edit().putBoolean(SEEN, true).apply();
			getMainActivity().popFullscreenFragment();
		});
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, not only on creation, so a restored fragment also leaves once
		// the flag is set.
		if (prefs().getBoolean(SEEN, false)) {
			getMainActivity().popFullscreenFragment();
		}
	}

	private SharedPreferences prefs() {
		return requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
