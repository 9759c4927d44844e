package com.obnomex.p4p.compat;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's activities: a FragmentActivity, so every screen can host support fragments and
 * dialogs.
 */
public class P4PActivityBase extends FragmentActivity {
}
