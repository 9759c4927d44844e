package com.obnomex.baseapp;

import com.obnomex.uilib.RateAppHelper;

/**
 * What happens when the user launches the app (not when Android recreates the screen): the
 * launch is counted for the rating prompts. AppRater's shows from the fifth launch on; the
 * reader's (RateAppHelper) from the fifth session, after 20 interactions, "later" meaning in
 * three days.
 */
public class AppLaunchHandler {

    public static void onFirstCreate(MainActivity activity) {
        AppRater.showIfNeeded(activity);
        RateAppHelper.init(activity, 5, 20, 3 * 24 * 60 * 60 * 1000L);
    }
}
