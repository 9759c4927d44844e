/*
 * Collects the codes of the given messages as coupons, logs them as purchases, marks every message
 * shown and then announces that document access changed.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.UiTask;

import java.util.Vector;

/**
 * Takes in the coupon of a "COUPON" message: the server's collections are applied again (they
 * now hold the coupon's access) and the coupon purchases are logged; the message then counts
 * as shown.
 */
public class CouponMessageTask extends UiTask<InappMessage, Void, Boolean> {

	@Override
	protected Boolean doInBackground(InappMessage... messages) {
		Vector<ServerApi.Coupon> coupons = new Vector<ServerApi.Coupon>();
		for (InappMessage m : messages) {
			// Messages without a code add no coupon but are still marked shown below.
			if (m.getCode() == null)
				continue;
			ServerApi.Coupon coupon = new ServerApi.Coupon();
			coupon.code = m.getCode();
			coupons.add(coupon);
		}
		// Called even when no message had a code, so it may receive an empty vector.
		App.getInstance().logCouponPurchases(coupons);
		for (InappMessage m : messages)
			InappMessageHandler.getInstance().markShown(m);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs after doInBackground, so listeners see the access change only once the logging and
		// marking are done.
		App.getInstance().notifyDocAccessUpdated();
	}
}
