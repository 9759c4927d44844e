/*
 * Fills the settings layout's version line from the package manager's versionName, read anew at
 * each bind call and formatted into the settingsVersion string.
 */
package com.obnomex.baseapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.sz.obnomex.R;

/**
 * The parts of the settings layout that only show facts about the app: its version.
 */
public class SettingsLayoutHolder {

    private final RelativeLayout layout;

    public SettingsLayoutHolder(RelativeLayout layout) {
        this.layout = layout;
    }

    public void bind() {
        Context context = layout.getContext();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the line is still set, with an empty version.
            version = "";
        }
        // The layout must contain settingsVersionText, since bind calls setText on the result
        // without a check.
        TextView versionText = layout.findViewById(R.id.settingsVersionText);
        versionText.setText(context.getString(R.string.settingsVersion, version));
    }
}
