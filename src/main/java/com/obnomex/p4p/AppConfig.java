/*
 * Holds one set of service settings per instance, with the active one in the static current,
 * beside static switches and shared formats the engine reads. The keys map derives the key of any
 * store not explicitly entered from the current configuration's constructor app id, the store name
 * and the install id. Derived names and prefixes all use the app id given to the constructor.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obnomex.p4p.model.Bundle;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's fixed configuration: its service urls and ids (from the app settings), the store
 * keys, and the switches the engine reads.
 */
public class AppConfig {

	/**
	 * Until current is set, keys returns only explicitly added entries and null for the rest.
	 */
	public static AppConfig current;
	public static Bundle.DisplayStrings displayStrings;
	/** Day format of order ids and server dates. */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/** Milliseconds before the reconnect dialog shows. */
	public static long reconnectDelay = 3000;

	public static boolean trackUnknownIssues = true;
	public static boolean shareSinglePurchases = false;
	public static boolean cloudEnabled = false;
	public static boolean cloudAvailable = false;
	public static boolean cloudSyncEnabled = false;
	public static boolean useVariants = false;
	public static boolean debug = false;
	public static boolean fullscreenMessages = false;
	public static boolean adminMode = false;
	public static boolean splashEnabled = false;
	public static int inappMessagesMode = 1;
	public static int helloMessagesMode = 1;
	public static int maxMessages = 5;
	public static int helloDialogLayout;
	public static int inAppDialogLayout;

	private static final boolean validate = true;

	/**
	 * Keys of the encrypted stores, by store name. Each is made from the app id, the store name
	 * and this install's id, so another install cannot open the files.
	 */
	public static final Map<String, String> keys = new HashMap<String, String>() {
		@Override
		public String get(Object name) {
			// A derived key is not put into the map, so each lookup builds it again from the
			// current configuration and install id.
			String key = super.get(name);
			if (key == null && current != null)
				key = current.storeKey(String.valueOf(name), UserContext.getInstallId());
			return key;
		}
	};

	/**
	 * setAppId changes appId only, so store keys built from baseAppId stay the same after the app
	 * id is switched.
	 */
	private final String baseAppId;
	public final String serverUrl, cdnUrl, shopUrl, apiKey, clientId, clientSecret, trackingId,
			publisherId, statsUrl, channelCode, catalogUrl, feedUrl, imprintUrl, privacyUrl,
			helpUrl, faqUrl, appTitle;
	private String appId;
	public String analyticsKey;
	public String orderIdPrefix;
	public String couponProductPrefix;
	public String publisherName;

	public AppConfig(String appId, String serverUrl, String cdnUrl, String shopUrl,
			String apiKey, String clientId, String clientSecret, String trackingId,
			String publisherId, String statsUrl, String channelCode, String catalogUrl,
			String feedUrl, String imprintUrl, String privacyUrl, String helpUrl, String faqUrl,
			String appTitle) {
		this.baseAppId = appId;
		this.appId = appId;
		this.serverUrl = serverUrl;
		this.cdnUrl = cdnUrl;
		this.shopUrl = shopUrl;
		this.apiKey = apiKey;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.trackingId = trackingId;
		this.publisherId = publisherId;
		this.statsUrl = statsUrl;
		this.channelCode = channelCode;
		this.catalogUrl = catalogUrl;
		this.feedUrl = feedUrl;
		this.imprintUrl = imprintUrl;
		this.privacyUrl = privacyUrl;
		this.helpUrl = helpUrl;
		this.faqUrl = faqUrl;
		this.appTitle = appTitle;
		// Built once here: app id "news" gives "news." and "news.coupon.", and a later setAppId
		// leaves them unchanged.
		this.orderIdPrefix = appId + ".";
		this.couponProductPrefix = appId + ".coupon.";
		this.publisherName = appTitle;
	}

	public static AppConfig get() {
		return current;
	}

	/** Whether purchases are validated with the server before they count. */
	public static boolean validatePurchases() {
		// validate is a compile-time constant, so this always answers true.
		return validate;
	}

	/** The tracking parameters the stats client sends besides its own keys. */
	public static List<String> getStatsKeys() {
		return Arrays.asList("app_type", "app_build_type", "push_enabled", "sso_id", "anonymous");
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getChannelCode() {
		return channelCode;
	}

	/** The version this configuration was made for (the app_version resource). */
	public String getExpectedVersion(Context context) {
		return context.getString(R.string.app_version);
	}

	/** The installed version name; empty when the package declares none. */
	public String getVersionName(Context context) {
		try {
			String name = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName may be null, which is reported as empty text.
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The configured stats url; null when none is set. */
	public String getStatsUrl() {
		// An empty url is treated as unset, so callers need only check for null.
		return statsUrl == null || statsUrl.isEmpty() ? null : statsUrl;
	}

	public String getDefaultStatsUrl() {
		// No separator is added, so serverUrl must end with its own; FeatureLoader builds its feed
		// url the same way.
		return serverUrl + "stats";
	}

	public String storeKey(String name, String seed) {
		// Name "am" with base app id "news" and seed "abc" gives "news.am.abc".
		return baseAppId + "." + name + "." + seed;
	}

	public String issueStoreKey(String seed) {
		// Issue and archive keys are the store keys under the names "am" and "arch".
		return storeKey("am", seed);
	}

	public String archiveStoreKey(String seed) {
		return storeKey("arch", seed);
	}
}
