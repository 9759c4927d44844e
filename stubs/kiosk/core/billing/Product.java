// Stand-in for the kiosk core library's billing product (kiosk.core.billing): a store item to buy.
package kiosk.core.billing;

public class Product {

	private final String sku;
	private boolean consumable;
	private String payload;

	public Product(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public void setConsumable(boolean consumable) {
		this.consumable = consumable;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
}
