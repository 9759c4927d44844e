/*
 * Holds the work that runs once each time the user launches MainActivity, which here is only the
 * AppRater check.
 */
package com.obnomex.baseapp;

/**
 * What happens when the user launches the app (not when Android recreates the screen): the
 * launch is counted for AppRater's rating prompt, which shows from the fifth launch on.
 */
public class AppLaunchHandler {

    public static void onFirstCreate(MainActivity activity) {
        AppRater.showIfNeeded(activity);
    }
}
