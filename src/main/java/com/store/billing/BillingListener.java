/*
 * Callbacks through which a billing backend reports setup, product data and purchase updates,
 * purchase outcomes, revocations, refunds and errors.
 */
package com.store.billing;

public interface BillingListener {

	public void onReady(boolean success);

	public void onItemDataLoaded(boolean success);

	public void onPurchaseResult(String sku, PurchaseResult result);

	public void onPurchaseUpdatesLoaded(boolean success);

	public void onProductRevoked(String sku);
	
	public void onProductRefunded(String sku);

	public void onError(Exception error);
}
