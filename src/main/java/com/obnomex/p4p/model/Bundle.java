/*
 * Describes one sellable product of an issue set. The numeric type from the server is mapped to a
 * Type, which also carries the period length of the fixed abos; unknown codes become INVALID. The
 * short constructor makes only single purchases consumable.
 */
package com.obnomex.p4p.model;

/**
 * A product of an issue set: a single issue or an abo of some length. The type codes are the
 * ones the server sends in collections and the catalog.
 */
public class Bundle {

	public enum Type {
		SINGLE_PURCHASE(1, 1), ABO_30(2, 30), ABO_60(3, 60), ABO_90(4, 90), ABO_180(5, 180),
		ABO_365(6, 365), ABO_XDAYS(7, 0), COUPON_PURCHASE(8, 0), PROBE_ABO(9, 0), INVALID(0, 0);

		final int code;
		final int days;

		Type(int code, int days) {
			this.code = code;
			this.days = days;
		}

		/**
		 * Linear search over the constants; any code not listed, e.g. 12, gives INVALID rather
		 * than an exception.
		 */
		public static Type of(int code) {
			for (Type t : values()) {
				if (t.code == code)
					return t;
			}
			return INVALID;
		}
	}

	/** Texts describing each bundle type to the reader. */
	public static class DisplayStrings {
		public final CharSequence single, aboXDays, abo180, abo30, abo365, abo60, abo90;

		public DisplayStrings(CharSequence single, CharSequence aboXDays, CharSequence abo180,
				CharSequence abo30, CharSequence abo365, CharSequence abo60, CharSequence abo90) {
			this.single = single;
			this.aboXDays = aboXDays;
			this.abo180 = abo180;
			this.abo30 = abo30;
			this.abo365 = abo365;
			this.abo60 = abo60;
			this.abo90 = abo90;
		}
	}

	public static final String ABO_PREFIX = "abo.";

	private final IssueSet issueSet;
	private final String productId;
	private final Type type;
	private final int days;
	private final boolean consumable;

	/**
	 * Consumable exactly when the code is 1 (a single purchase); days stays 0, so ABO_XDAYS
	 * bundles built here have a period of 0.
	 */
	public Bundle(IssueSet issueSet, String productId, int type) {
		this(issueSet, productId, type, 0, type == 1);
	}

	public Bundle(IssueSet issueSet, String productId, int type, int days, boolean consumable) {
		this.issueSet = issueSet;
		this.productId = productId;
		this.type = Type.of(type);
		this.days = days;
		this.consumable = consumable;
	}

	/** Abo products are named "abo.&lt;set&gt;.&lt;days&gt;", in any case. */
	public static boolean isAboProductId(String productId) {
		// Null gives false; "ABO.post.30" counts because the id is lowercased first.
		return productId != null && productId.toLowerCase().startsWith(ABO_PREFIX);
	}

	public IssueSet getIssueSet() {
		return issueSet;
	}

	public String getProductId() {
		return productId;
	}

	public Type getType() {
		return type;
	}

	public boolean isConsumable() {
		return consumable;
	}

	/** The length of one abo period in days; ABO_XDAYS bundles carry their own. */
	public int getPeriodType() {
		// E.g. ABO_90 gives 90, SINGLE_PURCHASE gives 1, ABO_XDAYS built with 45 days gives 45,
		// and COUPON_PURCHASE, PROBE_ABO and INVALID give 0.
		return type == Type.ABO_XDAYS ? days : type.days;
	}
}
