/*
 * A one-method callback that receives the app state once it is ready.
 */
package com.obnomex.p4p.state;

import com.obnomex.p4p.AppState;

/**
 * An activity that wants to know when the app has its state: P4PMainActivity calls onReady from
 * onAppInit.
 */
public interface AppStateListener {
	void onReady(AppState state);
}
