/*
 * Binds the four size buttons of a settings view, marks the current size, and keeps the static
 * selectedSize and the app's stored font level in step when a button is tapped. buttonIds and
 * FontSize are in the same order, so a button's array index is also the enum ordinal and the
 * stored level.
 */
package com.obnomex.baseapp;

import android.view.View;

import com.obnomex.events.EventTracker;

import de.sz.obnomex.R;

/**
 * The font-size overlay of the article screens: one button per size. A tap stores the size as
 * the app's font level and posts "evFontSizeChanged".
 */
public class FontSizeSelector implements View.OnClickListener {

	public enum FontSize {
		SMALL, MEDIUM, LARGE, XLARGE;

		public int getIndex() {
			return ordinal();
		}
	}

	protected static final int[] buttonIds = {R.id.fontSizeSmall, R.id.fontSizeMedium, R.id.fontSizeLarge, R.id.fontSizeXLarge};

	/**
	 * Static, so every selector shares it and it can be read without one; each constructor
	 * overwrites it from the stored level.
	 */
	public static FontSize selectedSize = FontSize.SMALL;

	protected final View[] buttons = new View[buttonIds.length];

	public FontSizeSelector(View settingsView) {
		int level = BaseApp.getInstance().getSelectedFontLevel();
		// The stored level is clamped to 0..3, so 7 becomes XLARGE and -1 becomes SMALL, and a bad
		// saved value never indexes past the enum.
		selectedSize = FontSize.values()[Math.max(0, Math.min(buttonIds.length - 1, level))];
		for (int i = 0; i < buttonIds.length; i++) {
			buttons[i] = settingsView.findViewById(buttonIds[i]);
			buttons[i].setOnClickListener(this);
		}
		updateButtons();
	}

	protected void updateButtons() {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setActivated(i == selectedSize.getIndex());
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < buttons.length; i++) {
			if (v == buttons[i]) {
				selectedSize = FontSize.values()[i];
				BaseApp.getInstance().setSelectedFontLevel(i);
				updateButtons();
				EventTracker.postEvent("evFontSizeChanged", selectedSize);
			}
		}
	}
}
