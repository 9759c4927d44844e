/*
 * Loads or saves the subscription to the push topic in a background UiTask, showing the indicator
 * before the work and hiding it after, then hands the resulting settings to the listener. A save
 * writes the wanted state to the topic, commits it and reads it back, so the listener gets the
 * state the push library reports. PushSettings is an immutable value, and setEnabled makes the
 * changed copy that gets saved.
 */
package com.obnomex.p4p.push;

import com.obnomex.p4p.UiTask;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.gui.LoadingIndicator;

/**
 * The reader's choice of the app's own push messages (the "p4p" topic of the push library),
 * loaded and saved off the main thread while the screen shows that it is loading. Without a
 * push library (not started) the settings can't be had: state -1, not successful.
 */
public class PushSettingsManager {

	/** The push topic of the app's own messages. */
	static final String TOPIC = "p4p";

	/**
	 * PushSettings.save uses this instance, so saving goes through the same run path as loading.
	 */
	private static final PushSettingsManager instance = new PushSettingsManager();

	/** Hears of settings loaded or saved. */
	public interface Listener {
		void onPushSettingsLoaded(PushSettings settings);
	}

	/** The push settings: state 1 on, 0 off, -1 not available. */
	public static class PushSettings {
		private final int state;
		private final boolean success;

		PushSettings(int state, boolean success) {
			this.state = state;
			this.success = success;
		}

		public int getState() {
			return state;
		}

		/** False when the settings could not be loaded or saved. */
		public boolean isSuccess() {
			return success;
		}

		/** The settings with push on or off; null when that changes nothing or push is not available. */
		public PushSettings setEnabled(boolean enabled) {
			int newState = enabled ? 1 : 0;
			// For example, state 0 with enabled true gives a new state 1, while state 1 with
			// enabled true gives null because nothing would change.
			if (state == -1 || state == newState)
				return null;
			return new PushSettings(newState, true);
		}

		public void save(LoadingIndicator indicator, Listener listener) {
			instance.run(indicator, listener, this);
		}
	}

	public static PushSettingsManager getInstance() {
		return instance;
	}

	public void load(LoadingIndicator indicator, Listener listener) {
		run(indicator, listener, null);
	}

	/** Loads the settings, or saves toSave first; the listener hears of the settings then in force. */
	private void run(final LoadingIndicator indicator, final Listener listener, final PushSettings toSave) {
		new UiTask<Void, Void, PushSettings>() {
			@Override
			protected void onPreExecute() {
				// The indicator is hidden again in onPostExecute, which pairs each show with one
				// hide.
				indicator.showLoading();
			}

			@Override
			protected PushSettings doInBackground(Void... params) {
				PushManager push = PushManager.getInstance();
				if (push == null)
					return new PushSettings(-1, false);
				if (toSave != null) {
					push.getTopic(TOPIC).setSubscribed(toSave.getState() == 1);
					push.saveChanges();
				}
				// Read back after the save, so the listener sees what the library holds rather
				// than what was requested.
				return new PushSettings(push.getTopic(TOPIC).isSubscribed() ? 1 : 0, true);
			}

			@Override
			protected void onPostExecute(PushSettings result) {
				indicator.hideLoading();
				// The listener gets a result in every case, including the -1 case.
				listener.onPushSettingsLoaded(result);
			}
		}.execute();
	}
}
