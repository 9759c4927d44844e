/*
 * Builds one JSON object per business event and writes it as a single info log line. It covers
 * purchases, issue openings, page views and downloads. PurchaseInfo carries a purchase's billing
 * details and is filled by chained setters before it is handed to logPurchase. Every event goes
 * through log, which checks the opt-out flag at the moment of writing.
 */
package com.obnomex.p4p.tracking;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs the app's business events (purchases, downloads) as JSON lines under the tag
 * "EventLogger", unless the reader opted out.
 */
public class EventLogger {

	public static final String TAG = "EventLogger";

	public enum PurchaseType {
		BUNDLE, COUPON, AUTORENEWAL, PRINTABO
	}

	/** The billing details of a purchase event. */
	public static class PurchaseInfo {
		/**
		 * The order id is fixed at construction; every other field stays null or false until its
		 * setter is called, and each setter returns the same object so calls can be chained.
		 */
		final String orderId;
		String price, currency, signature, receipt;
		boolean restored, renewal, firstSlot;

		public PurchaseInfo(String orderId) {
			this.orderId = orderId;
		}

		public PurchaseInfo setPrice(String price) {
			this.price = price;
			return this;
		}

		public PurchaseInfo setCurrency(String currency) {
			this.currency = currency;
			return this;
		}

		public PurchaseInfo setSignature(String signature) {
			this.signature = signature;
			return this;
		}

		public PurchaseInfo setReceipt(String receipt) {
			this.receipt = receipt;
			return this;
		}

		public PurchaseInfo setRestored(boolean restored) {
			this.restored = restored;
			return this;
		}

		public PurchaseInfo setRenewal(boolean renewal) {
			this.renewal = renewal;
			return this;
		}

		public PurchaseInfo setFirstSlot(boolean firstSlot) {
			this.firstSlot = firstSlot;
			return this;
		}
	}

	private final boolean anonymous;
	/**
	 * Volatile, so an opt-out set on one thread is seen by events logged on another thread.
	 */
	private volatile boolean optOut = false;

	public EventLogger(Context context, boolean anonymous) {
		this.anonymous = anonymous;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setOptOut(boolean optOut) {
		this.optOut = optOut;
	}

	/**
	 * A fresh formatter is built on each call because SimpleDateFormat is not thread-safe.
	 * Locale.US keeps the digits ASCII whatever the device locale is. A null date stays null, and
	 * JSONObject.put with a null value leaves the key out of the event.
	 */
	private static String day(Date date) {
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/**
	 * Opt-out is checked when the event is written, not when it is built, so an event built just
	 * before opt-out is still dropped.
	 */
	private void log(JSONObject event) {
		if (!optOut)
			Log.i(TAG, event.toString());
	}

	/** A purchase or access grant of a product for an issue or set over start..end. */
	public void logPurchase(String productId, PurchaseType type, int issueId, int setId,
			Date start, Date end, PurchaseInfo info) {
		// A JSONException drops the event silently. info must not be null: reading its fields
		// would throw a NullPointerException, which is not caught here.
		try {
			// A null type, like a null start or end date, leaves its key out of the event instead
			// of writing null.
			JSONObject e = new JSONObject().put("event", "purchase").put("productId", productId)
					.put("type", type != null ? type.name() : null).put("issueId", issueId)
					.put("setId", setId).put("start", day(start)).put("end", day(end))
					.put("orderId", info.orderId).put("price", info.price)
					.put("currency", info.currency).put("restored", info.restored)
					.put("renewal", info.renewal).put("firstSlot", info.firstSlot);
			log(e);
		} catch (JSONException ignored) {
		}
	}

	/** An issue opened in a reader ("pdf", "html") at a page. */
	public void logIssueOpened(int issueId, int setId, int page, String format) {
		try {
			log(new JSONObject().put("event", "open").put("issueId", issueId).put("setId", setId)
					.put("page", page).put("format", format));
		} catch (JSONException ignored) {
		}
	}

	/** A page of a title seen in a reader ("pdf", "html") at a time in milliseconds. */
	public void trackPageView(long millis, int titleId, int page, String format) {
		try {
			// The time of this event is in milliseconds, while logDownload writes its time in
			// seconds.
			log(new JSONObject().put("event", "pageView").put("time", millis).put("titleId", titleId)
					.put("page", page).put("format", format));
		} catch (JSONException ignored) {
		}
	}

	/** A started issue download, in the background or not, at a time in seconds. */
	public void logDownload(int issueId, boolean background, long seconds) {
		try {
			log(new JSONObject().put("event", "download").put("issueId", issueId)
					.put("background", background).put("time", seconds));
		} catch (JSONException ignored) {
		}
	}
}
