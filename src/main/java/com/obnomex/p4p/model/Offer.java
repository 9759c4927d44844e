/*
 * An offer pairs an offer id with a product id; Offers keeps them in a list and looks one up by
 * id.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A special offer from the state; buying it is redeemed on the server.
 */
public class Offer {

	/** The offers listed in the state. */
	public static class Offers {
		private final List<Offer> offers = new ArrayList<Offer>();

		public void add(Offer offer) {
			offers.add(offer);
		}

		public Offer getOffer(String id) {
			for (Offer o : offers) {
				// The first offer with that id wins; ids must not be null, and an unknown id gives
				// null.
				if (o.getId().equals(id))
					return o;
			}
			return null;
		}
	}

	private final String id;
	private final String productId;

	public Offer(String id, String productId) {
		this.id = id;
		this.productId = productId;
	}

	public String getId() {
		return id;
	}

	public String getProductId() {
		return productId;
	}
}
