package com.obnomex.baseapp.support;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obnomex.baseapp.BaseApp;
import com.obnomex.p4p.App;

import de.sz.obnomex.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps track of (analytics) events and screens.
 */
public class AnalyticsTracker {

	/**
	 * Formats the issue-date dimension using the default locale and time zone.
	 */
	private static final SimpleDateFormat dateFormat;

	/**
	 * Built lazily by getTracker(), which is synchronized so only one tracker is ever created.
	 */
	private static Tracker tracker;

	static {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * commit() writes synchronously, so the isTrackingEnabled() call below already sees the new
	 * value.
	 */
	public static void setTrackingEnabled(boolean enabled) {
		App.editPreferences().putBoolean("traEnabledPrefKey", enabled)
				.commit();
		
		// reapply the stored preference to the analytics instance
		if (enabled == com.google.android.gms.analytics.GoogleAnalytics.getInstance(App
				.getInstance()).getAppOptOut())
			com.google.android.gms.analytics.GoogleAnalytics.getInstance(App.getInstance())
					.setAppOptOut(!isTrackingEnabled());
	}

	/**
	 * Gets the (google analytics) tracker.
	 *
	 * @return Google Analytics Tracker
	 */
	public synchronized static Tracker getTracker() {
		// Configured from the global_tracker XML resource once and reused for every hit.
		if (tracker == null) {
			tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(App.getInstance()).newTracker(R.xml.global_tracker);
			tracker.enableAdvertisingIdCollection(true);
		}
		return tracker;
	}

	/**
	 * Tracks an event using category and action.
	 * 
	 * @param category
	 *            Category name
	 * @param action
	 *            Action name
	 */
	public static void trackEvent(String category, String action, String label) {
		getTracker().send(new HitBuilders.EventBuilder()
				.setCategory(category).setAction(action).setLabel(label)
				// send the platform type along with every event
				.setCustomDimension(6, BaseApp.getInstance().isPhone() ? "Smartphone" : "Tablet")
				// send the flavor type along with every event
				.setCustomDimension(7, "prod")
				.build());
	}

	/**
	 * Dimension indices must mean the same thing in every track method: 3 issue date, 4 screen
	 * type, 5 msg_url, 6 platform, 7 flavor, 8 event id. A null issueDate makes dateFormat.format
	 * throw.
	 */
	public static void trackIssueOpen(String category, String action,
			String label, Date issueDate, String screen_type, String msg_url) {
		getTracker().send(new HitBuilders.EventBuilder()
				.setCategory(category).setAction(action).setLabel(label)
				// send the issue date along with the open event
				.setCustomDimension(3, dateFormat.format(issueDate))
				// send the screen/layout type along with the open event
				.setCustomDimension(4, screen_type)
				// send the msg_url id along with the open event
				.setCustomDimension(5, msg_url)
				// send the platform type along with every event
				.setCustomDimension(6, BaseApp.getInstance().isPhone() ? "Smartphone" : "Tablet")
				// send the flavor type along with every event
				.setCustomDimension(7, "prod")
				// send the event id along with every event
				.setCustomDimension(8, "open-issue")
				.build());
	}

	/**
	 * Also sends the article id in dimension 10, alongside the same indices as trackIssueOpen.
	 */
	public static void trackArticleShare(String category, String action,
			String label, Date issueDate, String screen_type, String msg_url,
			String article_id) {
		getTracker().send(new HitBuilders.EventBuilder()
				.setCategory(category).setAction(action).setLabel(label)
				// send the issue date along with the share event
				.setCustomDimension(3, dateFormat.format(issueDate))
				// send the screen/layout type along with the share event
				.setCustomDimension(4, screen_type)
				// send the msg_url id along with the share event
				.setCustomDimension(5, msg_url)
				// send the platform type along with every event
				.setCustomDimension(6, BaseApp.getInstance().isPhone() ? "Smartphone" : "Tablet")
				// send the flavor type along with every event
				.setCustomDimension(7, "prod")
				// send the event id along with every event
				.setCustomDimension(8, "share_article")
				// send the article id along with every event
				.setCustomDimension(10, article_id).build());
	}

	/**
	 * Tracks the display of a screen.
	 * 
	 * @param screen_name
	 *            Name of the screen
	 */
	public static void trackScreen(String screen_name) {
		// set the screen name, then send a screen view hit
		getTracker().setScreenName(screen_name);
		getTracker().send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Tracks an article screen view with its custom dimensions.
	 */
	public static void trackArticleView(String screen_name, String project_id,
			String article_id, Date date, String screen_type, String msg_url,
			boolean offline_mode) {
		// Dimensions 1 and 2 carry the project and article ids. Dimension 9 is sent as the string
		// "true" or "false".
		getTracker().setScreenName(screen_name);
		// prepare and send the hit
		getTracker().send(new HitBuilders.ScreenViewBuilder()
				// send the project id along with every event
				.setCustomDimension(1, project_id)
				// send the article id along with every event
				.setCustomDimension(2, article_id)
				// send the issue date along with every event
				.setCustomDimension(3, dateFormat.format(date))
				// send the screen/layout type along with every event
				.setCustomDimension(4, screen_type)
				// send the msg_url id along with every event
				.setCustomDimension(5, msg_url)
				// send the platform type along with every event
				.setCustomDimension(6, BaseApp.getInstance().isPhone() ? "Smartphone" : "Tablet")
				// send the flavor type along with every event
				.setCustomDimension(7, "prod")
				// send the event id along with every event
				.setCustomDimension(8, "article")
				// send the offline viewing mode along with every event
				.setCustomDimension(9, offline_mode ? "true" : "false").build());
	}

	/**
	 * A page view of the HTML edition, tracked as a screen as the PDF reader's pages are.
	 */
	public static void log(String screen_name) {
		trackScreen(screen_name);
	}

	/**
	 * Tracking is on by default when the preference has never been stored.
	 */
	public static boolean isTrackingEnabled() {
		return App.getPreferences().getBoolean("traEnabledPrefKey", true);
	}

	/**
	 * Passes the inverse of the stored preference to the analytics instance, so an enabled
	 * preference gives false.
	 */
	public static void applyTrackingPreference() {
		com.google
				.android.gms.analytics.GoogleAnalytics.getInstance(App.getInstance())
				.setAppOptOut(!isTrackingEnabled());
	}
	

}
