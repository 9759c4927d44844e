/*
 * Wraps the product id of an owned cross-set product; Info holds the list of them, which callers
 * fill through the returned Vector.
 */
package com.obnomex.p4p.model;

import java.util.Vector;

/**
 * A product the reader owns across sets, as the server reports it in the state.
 */
public class CrossBundle {

	/** The owned products listed in the state. */
	public static class Info {
		private final Vector<CrossBundle> bundles = new Vector<CrossBundle>();

		public Vector<CrossBundle> getBundles() {
			return bundles;
		}
	}

	private final String productId;

	public CrossBundle(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}
}
