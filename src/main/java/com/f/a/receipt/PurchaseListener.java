/*
 * Gets a purchase flow's outcome; purchase is non-null only on success.
 */
package com.f.a.receipt;

public interface PurchaseListener {

	public void onPurchaseFinished(BillingResult result, StorePurchase purchase);
}
