/*
 * Places a DialogFragment's window when it starts, using the gravity and offsets set beforehand;
 * setters called after onStart take effect only the next time the dialog starts.
 */
package com.obnomex.baseapp;

import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

/**
 * A popup of the kiosk. Its window is placed at the screen position the caller sets (posX/posY,
 * measured from the top left) or, with setGravity, at that gravity.
 */
public class BaseDialogFragment extends DialogFragment {

    protected int posX = 0;
    protected int posY = 0;
    protected int gravity = Gravity.TOP | Gravity.START;

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // There is no dialog while showsDialog is off, and a dialog may have no window; in either
        // case nothing is placed.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = gravity;
            // A horizontally centred dialog ignores posX, so TOP|CENTER_HORIZONTAL with posX 40
            // still centres; posY always applies.
            params.x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? 0 : posX;
            params.y = posY;
            window.setAttributes(params);
        }
    }
}
