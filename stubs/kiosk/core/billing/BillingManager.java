// Stand-in for the kiosk core library's billing (kiosk.core.billing) over Google Play billing,
// which can't run here. It answers unpaid: it knows no purchase, starts none and restores none.
// Purchases reach the app only where a test calls the app's Listener methods itself.
package kiosk.core.billing;

import android.app.Activity;
import android.content.Context;

import kiosk.core.billing.google.GooglePlayBilling;

import java.util.List;

public abstract class BillingManager {

	public enum PurchaseMode {
	}

	/** Hears of purchases the store delivers or restores. */
	public interface Listener {
		void added(String productId, String payload, Object extra, String orderId,
				String receipt, String signature);

		void aboAdded(String productId, String payload, Object extra, String orderId,
				java.util.Date aboStart, java.util.Date aboEnd, String receipt, String signature);

		void purchasesLoaded();
	}

	private static BillingManager instance;
	private static String publicKey;

	protected Listener listener;

	/** Starts billing; the context, when it is a Listener, hears of purchases. */
	public static synchronized void init(Context context) {
		if (instance == null)
			instance = new GooglePlayBilling();
		if (context instanceof Listener)
			instance.listener = (Listener) context;
	}

	public static BillingManager getInstance() {
		return instance;
	}

	public static void setPublicKey(String key) {
		publicKey = key;
	}

	/** No store account here, so no user id. */
	public String getUserId() {
		return null;
	}

	/** Returns null: no purchase can be started. */
	public String startPurchase(Activity activity, PurchaseMode mode, Product product, Object info) {
		return null;
	}

	public void confirmPurchases(List<?> purchases) {
	}

	/** The store holds no purchases: the listener hears at once that loading is done. */
	public void restorePurchases(Context context, Listener listener) {
		Listener target = listener != null ? listener : this.listener;
		if (target != null)
			target.purchasesLoaded();
	}
}
