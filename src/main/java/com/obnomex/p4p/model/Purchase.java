/*
 * A billing result for an issue bundle or a server offer. parse splits the payload on ":" and
 * builds either an offer purchase or an issue purchase whose issue and bundle are looked up in the
 * catalog of the App's state. The price is attached later with setPrice and read back as text or
 * as a number.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

/**
 * A purchase delivered by billing: what was bought (a bundle and issue, or an offer) and the
 * store's receipt. The billing payload names the item: "offer:&lt;offerId&gt;" or
 * "issue:&lt;issueId&gt;:&lt;productId&gt;".
 */
public class Purchase {

	public static final int TYPE_ISSUE = 1;
	public static final int TYPE_OFFER = 2;

	/**
	 * Defaults to an issue purchase; only parse changes it, for offers.
	 */
	private int type = TYPE_ISSUE;
	private String offerId;
	private String productId;
	private Bundle bundle;
	private Issue issue;
	private String orderId;
	private String receipt;
	private String signature;
	private String price;
	private String currency;

	public Purchase(Bundle bundle, Issue issue, String receipt, String signature) {
		this.bundle = bundle;
		this.issue = issue;
		// The product id follows the bundle; parse overwrites it with the payload's id.
		this.productId = bundle != null ? bundle.getProductId() : null;
		this.receipt = receipt;
		this.signature = signature;
	}

	/** Null when the payload names nothing this app knows. */
	public static Purchase parse(String orderId, String receipt, String signature, String payload) {
		if (payload == null)
			return null;
		// String.split drops trailing empty parts, so "offer:" gives one part and is rejected;
		// "offer:a:b" has three parts and is rejected too.
		String[] parts = payload.split(":");
		Purchase result;
		if (parts.length == 2 && parts[0].equals("offer")) {
			result = new Purchase(null, null, receipt, signature);
			result.type = TYPE_OFFER;
			result.offerId = parts[1];
		} else if (parts.length == 3 && parts[0].equals("issue")) {
			SetCatalog catalog = App.getInstance().getState() != null
					? App.getInstance().getState().getCatalog() : null;
			// Without a state or catalog an issue payload cannot be resolved, so null.
			if (catalog == null)
				return null;
			Issue issue;
			try {
				// A non-numeric issue id, e.g. "issue:x:abo.post.30", makes the whole purchase
				// null.
				issue = catalog.getIssue(Integer.parseInt(parts[1]));
			} catch (NumberFormatException e) {
				return null;
			}
			Bundle bundle = catalog.getBundle(parts[2]);
			result = new Purchase(bundle, issue, receipt, signature);
			// Kept from the payload even when the catalog has no bundle with that id.
			result.productId = parts[2];
		} else
			return null;
		result.orderId = orderId;
		return result;
	}

	Purchase setOrderId(String orderId) {
		this.orderId = orderId;
		return this;
	}

	public Purchase setPrice(String price, String currency) {
		this.price = price;
		this.currency = currency;
		return this;
	}

	public int getType() {
		return type;
	}

	public String getOfferId() {
		return offerId;
	}

	public String getProductId() {
		return productId;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public Issue getIssue() {
		return issue;
	}

	public IssueSet getIssueSet() {
		return bundle != null ? bundle.getIssueSet() : null;
	}

	public boolean isConsumable() {
		// A purchase without a bundle, such as an offer, is never consumable.
		return bundle != null && bundle.isConsumable();
	}

	public String getOrderId() {
		return orderId;
	}

	public String getReceipt() {
		return receipt;
	}

	public String getSignature() {
		return signature;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}

	public double getPriceValue() {
		// E.g. "4.99" gives 4.99; a null or unparsable price such as "4,99" gives 0.
		try {
			return Double.parseDouble(price);
		} catch (Throwable t) {
			return 0;
		}
	}

	public String getPriceCurrency() {
		return currency;
	}
}
