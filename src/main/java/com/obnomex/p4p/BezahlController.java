/*
 * Runs a voucher redemption as a UiTask. onPreExecute shows the main screen's loading indicator,
 * doInBackground asks the server with the first code passed to execute, and onPostExecute hides
 * the indicator and hands the result to the listener. Codes after the first are ignored.
 */
package com.obnomex.p4p;

import java.util.Vector;

/**
 * Redeems a voucher code on the server for this device's app id. A code the server accepts
 * comes back as a redeemed coupon: its access is taken in and logged (App.logCouponPurchases);
 * a refused code gives an empty list. A failed call gives success false. The main screen shows
 * that it is busy meanwhile.
 */
public class BezahlController extends UiTask<String, Void, ServerApi.Result<Vector<ServerApi.Coupon>>> {

	public interface RedeemResultListener {
		void onRedeemResult(ServerApi.Result<Vector<ServerApi.Coupon>> result);
	}

	private final P4PMainActivity activity;
	private final RedeemResultListener listener;

	public BezahlController(P4PMainActivity activity, RedeemResultListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		activity.showLoading();
	}

	@Override
	protected ServerApi.Result<Vector<ServerApi.Coupon>> doInBackground(String... codes) {
		// Without a loaded state there is no API URL, so the task fails with -1000 before any
		// network call.
		if (App.getInstance().getState() == null)
			return ServerApi.Result.failed(-1000);
		UserContext user = UserContext.getCurrent();
		ServerApi.Result<ServerApi.AccessResponse> result = ServerApi.redeemCoupon(
				App.getInstance().getState().getSettings().getApiUrl(), codes[0],
				user.getClientId(), user.getAppId());
		if (!result.success)
			return ServerApi.Result.failed(result.error);
		Vector<ServerApi.Coupon> coupons = new Vector<ServerApi.Coupon>();
		// Only granted access yields a coupon. A refusal still returns ok with an empty list, so
		// listeners must tell success-with-nothing apart from failure.
		if (result.data.isGranted()) {
			ServerApi.Coupon coupon = new ServerApi.Coupon();
			coupon.code = codes[0];
			coupons.add(coupon);
			App.getInstance().logCouponPurchases(coupons);
		}
		return ServerApi.Result.ok(coupons);
	}

	@Override
	protected void onPostExecute(ServerApi.Result<Vector<ServerApi.Coupon>> result) {
		activity.hideLoading();
		listener.onRedeemResult(result);
	}
}
