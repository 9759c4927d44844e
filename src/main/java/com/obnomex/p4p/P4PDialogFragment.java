/*
 * Gives the app's dialog fragments a helper that wires a view in their layout to close the dialog.
 */
package com.obnomex.p4p;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs.
 */
public class P4PDialogFragment extends DialogFragment {

	/** Makes the view with the given id in root close the dialog. */
	public void addDismissBtn(View root, int id) {
		// A missing id leaves nothing wired rather than throwing.
		View button = root.findViewById(id);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
}
