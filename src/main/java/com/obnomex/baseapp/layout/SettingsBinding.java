/*
 * Inflates fragment_settings and keeps typed references to its views, each found once by id in the
 * constructor, so the settings screen reads fields instead of repeating lookups. The only way in
 * is the static inflate method, since the constructor is private.
 */
package com.obnomex.baseapp.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.sz.obnomex.R;

/**
 * The views of the settings layout (fragment_settings), looked up once when it is inflated.
 */
public final class SettingsBinding {

    /**
     * The inflated root; other code reaches it only through getRoot.
     */
    private final RelativeLayout rootView;
    public final View loadingProgressView;
    public final View settingsAppModeSwitchTitle;
    public final ImageView settingsAppModeSwitch;
    public final Button settingsSdCardBtn;
    public final View settingsAboRestoreBtn;
    public final View settingsRedeemCodeBtn;
    public final View settingsAppIdBtn;
    public final View settingsSubscriptionsSettings;
    public final TextView settingsRemoveCache;
    public final CompoundButton settAutoRemoveOldIssuesSwitch;
    public final CompoundButton settingsTrackingSwitch;
    public final Switch settingsP4PLifeTrackingSwitch;
    public final View pushEveningSwitchContainer;
    public final CompoundButton pushEveningSwitch;
    public final CompoundButton pushNewIssueSwitch;

    /**
     * findViewById returns null for an id the layout lacks, so a field can be null; a view whose
     * class differs from the field's type fails here with a ClassCastException.
     */
    private SettingsBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        loadingProgressView = rootView.findViewById(R.id.loadingProgressView);
        settingsAppModeSwitchTitle = rootView.findViewById(R.id.settingsAppModeSwitchTitle);
        settingsAppModeSwitch = rootView.findViewById(R.id.settingsAppModeSwitch);
        settingsSdCardBtn = rootView.findViewById(R.id.settingsSdCardBtn);
        settingsAboRestoreBtn = rootView.findViewById(R.id.settingsAboRestoreBtn);
        settingsRedeemCodeBtn = rootView.findViewById(R.id.settingsRedeemCodeBtn);
        settingsAppIdBtn = rootView.findViewById(R.id.settingsAppIdBtn);
        settingsSubscriptionsSettings = rootView.findViewById(R.id.settingsSubscriptionsSettings);
        settingsRemoveCache = rootView.findViewById(R.id.settingsRemoveCache);
        settAutoRemoveOldIssuesSwitch = rootView.findViewById(R.id.settAutoRemoveOldIssuesSwitch);
        settingsTrackingSwitch = rootView.findViewById(R.id.settingsTrackingSwitch);
        settingsP4PLifeTrackingSwitch = rootView.findViewById(R.id.settingsP4PLifeTrackingSwitch);
        pushEveningSwitchContainer = rootView.findViewById(R.id.pushEveningSwitchContainer);
        pushEveningSwitch = rootView.findViewById(R.id.pushEveningSwitch);
        pushNewIssueSwitch = rootView.findViewById(R.id.pushNewIssueSwitch);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach false and adds the view by hand, so the binding wraps the
        // inflated root rather than the parent; with attachToParent true, parent must be non-null.
        View root = inflater.inflate(R.layout.fragment_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The cast fails if fragment_settings has a root other than a RelativeLayout.
        return new SettingsBinding((RelativeLayout) root);
    }
}
