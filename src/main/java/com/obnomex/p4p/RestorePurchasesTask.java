/*
 * Runs a store restore on a background thread and waits on a latch until the billing manager
 * reports purchasesLoaded, counting each purchase callback on the way. Loading is shown from
 * onPreExecute to onPostExecute. The callbacks forward every purchase to the app, and the result
 * is true when the count is above zero.
 */
package com.obnomex.p4p;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kiosk.core.billing.BillingManager;

/**
 * Asks the store for the reader's purchases again (e.g. on a new device). Each purchase the store
 * returns is handed to the app, which takes it in as when it was bought; the listener hears
 * whether anything was restored. The parameter says whether subscriptions count as well as
 * single purchases. The main screen shows that it is busy meanwhile.
 */
public class RestorePurchasesTask extends UiTask<Boolean, Void, Boolean> implements BillingManager.Listener {

	public interface Listener {
		void onRestoreResult(boolean restored);
	}

	private final Listener listener;
	private final P4PMainActivity activity;
	/**
	 * Counted down once by purchasesLoaded; the background thread blocks on it for up to 60
	 * seconds.
	 */
	private final CountDownLatch loaded = new CountDownLatch(1);
	private volatile boolean withAbos;
	private volatile int restored = 0;

	public RestorePurchasesTask(Listener listener, P4PMainActivity activity) {
		this.listener = listener;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		activity.showLoading();
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		withAbos = params.length > 0 && params[0];
		// No billing manager means nothing to restore; onPostExecute still hides the loading.
		if (BillingManager.getInstance() == null)
			return false;
		BillingManager.getInstance().restorePurchases(activity, this);
		try {
			// The store answers through purchasesLoaded; one that never answers restores nothing.
			if (!loaded.await(60, TimeUnit.SECONDS))
				return false;
		} catch (InterruptedException e) {
			return false;
		}
		return restored > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		activity.hideLoading();
		listener.onRestoreResult(result);
	}

	@Override
	public void added(String productId, String payload, Object extra, String orderId,
			String receipt, String signature) {
		App.getInstance().added(productId, payload, extra, orderId, receipt, signature);
		restored++;
	}

	@Override
	public void aboAdded(String productId, String payload, Object extra, String orderId,
			Date aboStart, Date aboEnd, String receipt, String signature) {
		App.getInstance().aboAdded(productId, payload, extra, orderId, aboStart, aboEnd, receipt,
				signature);
		// A subscription is passed to the app either way; only the count, and so the result,
		// depends on withAbos.
		if (withAbos)
			restored++;
	}

	@Override
	public void purchasesLoaded() {
		loaded.countDown();
	}
}
