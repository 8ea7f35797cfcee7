/*
 * Parses the store's purchase JSON and keeps the raw data and signature that ReceiptVerifier
 * resends. productId is required; a missing purchaseToken reads as empty and a missing
 * purchaseState as 0.
 */
package com.f.a.receipt;

import org.json.JSONException;
import org.json.JSONObject;

public class StorePurchase {
	String sku;
	String token;
	private int purchaseState;
	String purchaseData;
	String signature;

	StorePurchase(String purchaseData, String signature) throws JSONException {
		super();
		JSONObject o = new JSONObject(purchaseData);
		sku = o.getString("productId");
		token = o.optString("purchaseToken");
		purchaseState = o.optInt("purchaseState");
		this.purchaseData = purchaseData;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	// Purchase state: 0 owned, 1 cancelled, 2 refunded
	public int getPurchaseState() {
		return purchaseState;
	}
}
