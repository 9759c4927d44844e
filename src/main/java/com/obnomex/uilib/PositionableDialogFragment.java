/*
 * Holds popup placement that callers set before the dialog is shown, and copies it into the dialog
 * window's layout attributes each time the fragment starts. The setters only store fields. Nothing
 * moves until the next onStart, which runs after the base class has created and shown the dialog,
 * so a change made after showing takes effect only when the fragment starts again.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog shown as a popup at a given place: gravity, x/y in window coordinates of an anchor view
 * and an optional width, applied to the dialog's window when it starts.
 */
public class PositionableDialogFragment extends DialogFragment {
	protected int gravity = Gravity.CENTER;
	protected int positionX;
	protected int positionY;
	protected int popupWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/** x in the coordinates of the anchor's window. */
	public void setPositionX(int x, View anchor) {
		positionX = x;
	}

	/** y in the coordinates of the anchor's window; the visible frame's top is taken off. */
	public void setPositionY(int y, View anchor) {
		Rect frame = new Rect();
		anchor.getWindowVisibleDisplayFrame(frame);
		// Shifts the value from window coordinates to the visible frame; for example y 300 with a
		// frame top of 72 stores 228.
		positionY = y - frame.top;
	}

	public void setPopupWidth(int width) {
		popupWidth = width;
	}

	/** Whether the popup is laid out for a tablet; subclasses read it from their resources. */
	public boolean isTabletLayout() {
		return false;
	}

	/** UI events are taken only while the dialog is attached and not being removed. */
	public boolean canHandleUIEvent() {
		return isAdded() && !isRemoving() && getActivity() != null;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		Window window = dialog == null ? null : dialog.getWindow();
		// Without a dialog or a window the placement is skipped and the dialog keeps its default
		// position.
		if (window == null) {
			return;
		}
		WindowManager.LayoutParams params = window.getAttributes();
		// The window manager reads x and y as offsets from the position the gravity selects, so
		// with the default CENTER, 0/0 keeps the popup centred.
		params.gravity = gravity;
		params.x = positionX;
		params.y = positionY;
		params.width = popupWidth;
		window.setAttributes(params);
	}
}
