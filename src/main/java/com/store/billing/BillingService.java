/*
 * Common contract for store backends. Callers start loads, purchases or restores, then read the
 * outcomes through BillingListener callbacks and getPurchases.
 */
package com.store.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface BillingService {
	public boolean isAvailable();

	public void purchase(String sku, Activity activity);

	public void loadProducts();

	public void restorePurchases();

	public List<Purchase> getPurchases();

	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void dispose();
}
