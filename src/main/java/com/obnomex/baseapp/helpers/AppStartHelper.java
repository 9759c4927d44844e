/*
 * Starts App's background sync with its flag set to true; the class keeps no state and has no
 * instance members.
 */
package com.obnomex.baseapp.helpers;

import com.obnomex.p4p.App;

/**
 * Work for the moment the app has its state: purchases and access entries not yet confirmed by
 * the server are validated in the background.
 */
public class AppStartHelper {

    public static void start() {
        App.getInstance().startSync(true);
    }
}
