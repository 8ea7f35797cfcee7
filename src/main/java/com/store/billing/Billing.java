/*
 * A facade that chooses a store backend at creation and forwards each BillingService call to it.
 * create builds a CoreBilling with a public key and a consumable list, and createAmazon builds an
 * AmazonBilling. After dispose the service is null, so calls do nothing, isAvailable returns false
 * and getPurchases returns a new empty list.
 */
package com.store.billing;

import android.app.Activity;
import android.content.Intent;

import com.store.billing.amazon.AmazonBilling;
import com.f.a.receipt.CoreBilling;

import java.util.ArrayList;
import java.util.List;

public class Billing implements BillingService {

	private BillingService service = null;

	/**
	 * Private, so instances come only from the factory methods.
	 */
	private Billing(BillingService service) {
		super();
		this.service = service;
	}

	public static Billing create(Activity activity, String publicKey,
			List<String> productIds, BillingListener listener,
			List<String> consumableSkus) {
		// The argument order differs from the constructor's, which takes productIds before
		// publicKey.
		return new Billing(new CoreBilling(activity, productIds, publicKey, listener,
				consumableSkus));
	}

	public static Billing createAmazon(Activity activity,
			List<String> productIds, BillingListener listener) {
		return new Billing(new AmazonBilling(activity, productIds, listener));
	}

	@Override
	public boolean isAvailable() {
		return service != null ? service.isAvailable() : false;
	}

	@Override
	public void purchase(String sku, Activity activity) {
		if (service != null) {
			service.purchase(sku, activity);
		}

	}

	@Override
	public void loadProducts() {
		if (service != null) {
			service.loadProducts();
		}
	}

	@Override
	public void restorePurchases() {
		if (service != null) {
			service.restorePurchases();
		}

	}

	@Override
	public List<Purchase> getPurchases() {
		return (service != null) ? service.getPurchases() : new ArrayList<Purchase>();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (service != null) {
			service.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void dispose() {
		if (service != null) {
			try {
				service.dispose();
			} catch (Exception e) {
				
			}
			// Cleared even when the backend's dispose throws, because that exception is swallowed
			// above.
			service = null;
		}

	}

}
