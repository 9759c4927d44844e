/*
 * Base for subscription sources that check with an outside service at most once per refresh
 * interval. On its first call, check restores the saved state (unless the source came from a
 * login), then runs performCheck when due, calls onCheckPassed or onCheckFailed according to the
 * result, and saves the state again. The saved blob is a version int followed by whatever
 * writeState writes, Base64-encoded into the preferences under the class name. A static map shared
 * by all sources tracks which group ids are subscribed under each name, and any change asks the
 * issue store for a refresh.
 */
package com.obnomex.p4p.model;

import android.content.SharedPreferences;
import android.util.Base64;

import com.obnomex.p4p.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A subscription source that checks the reader's subscription with an outside service (e.g. a
 * sign-in). check runs the check when it is due and keeps the source's state in the
 * "subscriptionChecks" preferences; a refused check ends the subscription (onCheckFailed).
 */
public abstract class SubscriptionCheck extends SubscriptionSource {

	public enum CheckResult {
		VALID, INVALID, FAILED_TO_CHECK
	}

	/** The groups subscribed under each subscription name. */
	private static final Map<String, Set<Integer>> subscriptions = new HashMap<String, Set<Integer>>();

	protected final int mode;
	protected final boolean fromLogin;
	protected String errorMessage;
	/**
	 * Time of the last answered check in milliseconds; the starting value 0 makes the first check
	 * due at once.
	 */
	private long lastCheck = 0;
	/**
	 * Set once check has run, so restore happens only on the first check.
	 */
	private boolean restored = false;

	public SubscriptionCheck(int mode, boolean fromLogin) {
		this.mode = mode;
		this.fromLogin = fromLogin;
	}

	/**
	 * Marks the groups as subscribed or not under the name, and asks the access to be refreshed
	 * when that changed anything.
	 */
	public static void updateSubscriptions(int[] groupIds, String name, boolean subscribed) {
		boolean changed = false;
		synchronized (subscriptions) {
			Set<Integer> groups = subscriptions.get(name);
			if (groups == null)
				subscriptions.put(name, groups = new HashSet<Integer>());
			for (int id : groupIds)
				changed |= subscribed ? groups.add(id) : groups.remove(id);
		}
		// Runs outside the lock; the refresh request is skipped while the app has no issue store.
		if (changed && App.getInstance().getIssueStore() != null)
			App.getInstance().getIssueStore().requestRefresh(name);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public long getRefreshInterval() {
		// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Subclasses may override it.
		return 24L * 60 * 60 * 1000;
	}

	/** Due when the refresh interval has passed since the last check. */
	public boolean shouldCheck() {
		// With lastCheck at 0, this is true from the start.
		return System.currentTimeMillis() - lastCheck >= getRefreshInterval();
	}

	/** Runs the check if it is due (off the main thread: it goes to the network). */
	public synchronized CheckResult check() {
		// A source created by a login keeps its fresh state instead of loading the saved one.
		if (!restored && !fromLogin)
			restore();
		restored = true;
		if (!shouldCheck())
			return null;
		CheckResult result = performCheck();
		// A failed attempt leaves lastCheck alone, so the next call tries again at once instead of
		// waiting a full interval.
		if (result != CheckResult.FAILED_TO_CHECK)
			lastCheck = System.currentTimeMillis();
		if (result == CheckResult.VALID)
			onCheckPassed();
		else if (result == CheckResult.INVALID)
			onCheckFailed();
		// Saved after every check that ran, whatever its result.
		save();
		return result;
	}

	/** Called after a check the service accepted. */
	protected void onCheckPassed() {
	}

	/** Called when the service refused the subscription. */
	public void onCheckFailed() {
	}

	protected abstract CheckResult performCheck();

	public abstract boolean canRead(Document document);

	public abstract String[] getEditionTags(Document document);

	protected abstract Date getLastCheckDate();

	protected abstract String getSubtitle();

	public abstract int getVersion();

	protected abstract boolean readState(DataInput in) throws IOException;

	protected abstract boolean writeState(DataOutput out) throws IOException;

	private SharedPreferences getStatePreferences() {
		return App.getInstance().getSharedPreferences("subscriptionChecks", 0);
	}

	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(getVersion());
			// Nothing is stored when writeState returns false, so the earlier saved state stays.
			if (writeState(out))
				getStatePreferences().edit().putString(getClass().getName(),
						Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
		} catch (IOException ignored) {
		}
	}

	/** Takes back the state an earlier run saved, if it has this source's version. */
	private void restore() {
		String saved = getStatePreferences().getString(getClass().getName(), null);
		if (saved == null)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.NO_WRAP)));
			// State saved under another version is ignored, which leaves the fields at their
			// defaults.
			if (in.readInt() == getVersion())
				readState(in);
		} catch (IOException | IllegalArgumentException ignored) {
		}
	}
}
