/*
 * Pairs a purchase's sku with its token; getSku is the one accessor.
 */
package com.store.billing;

public class Purchase {

	private String sku;
	@SuppressWarnings("unused")
	private String token;

	public Purchase(String sku, String token) {
		super();
		this.sku = sku;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

}
