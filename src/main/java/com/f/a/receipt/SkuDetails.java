/*
 * Parses one item-details JSON entry; a missing productId throws, while a missing price or title
 * becomes an empty string.
 */
package com.f.a.receipt;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String sku;
	private String price;
	private String title;

	SkuDetails(String json) throws JSONException {
		super();
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		price = o.optString("price");
		title = o.optString("title");
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}
}
