/*
 * Holds a product's SKU, display price and title. This class provides no getters for them.
 */
package com.store.billing;

public class Product {

	@SuppressWarnings("unused")
	private String price;
	@SuppressWarnings("unused")
	private String title;
	@SuppressWarnings("unused")
	private String sku;

	public Product(String sku, String price, String title) {
		super();
		this.price = price;
		this.title = title;
		this.sku = sku;
	}

}
