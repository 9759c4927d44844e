package com.obnomex.p4p.search;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.R;

/**
 * Intro dialog that closes only through its dismiss button: neither back press nor touches outside
 * cancel it.
 */
public class TMGSSearchInfoDialogFragment extends P4PDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame is drawn, so dialog_tmgs_intro supplies the whole look; theme 0 keeps the
        // default.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tmgs_intro, container, false);
        addDismissBtn(view, R.id.dimiss_btn);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // shown once: the search screen checks this flag
        App.editPreferences().putBoolean("tmgsIntroShown", true).apply();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getFragmentManager() is null once the fragment is detached; the transaction is skipped
        // then. A dialog torn down with its screen (tab switch, rotation) is dismissed after the
        // manager has stopped, so the removal allows state loss.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(TMGSSearchInfoDialogFragment.this).commitAllowingStateLoss();
        }
    }
}
