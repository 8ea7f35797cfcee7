/*
 * Holds one query's results by sku: item details and verified owned purchases, filled by
 * BillingClient through the package-private maps.
 */
package com.f.a.receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	Map<String, StorePurchase> purchaseMap = new HashMap<String, StorePurchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public StorePurchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	/**
	 * A new list on each call, in the map's unspecified order.
	 */
	public List<StorePurchase> getAllPurchases() {
		return new ArrayList<StorePurchase>(purchaseMap.values());
	}
}
