/*
 * Implements BillingService on the static Amazon PurchasingManager. Its responses arrive in an
 * AmazonPurchasingObserver, which writes directly into this object's package-private fields. Each
 * request sets busy and the observer clears it when the response comes back, so only one request
 * runs at a time. Events go straight to the listener with no main-thread posting, and
 * onReady(true) is sent from the constructor because no setup step exists.
 */
package com.store.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.store.billing.BillingListener;
import com.store.billing.BillingService;
import com.store.billing.Product;
import com.store.billing.Purchase;
import com.store.billing.PurchaseResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AmazonBilling implements BillingService {
	private SharedPreferences prefs;
	private AmazonPurchasingObserver observer = null;
	List<Product> products;
	List<Purchase> purchases;
	List<String> productIds;
	BillingListener listener = null;
	String pendingSku;
	boolean busy;

	public AmazonBilling(Context context, List<String> productIds,
			BillingListener listener) {
		super();
		busy = false;
		pendingSku = "";
		// Starts empty, and the observer replaces it after a full restore.
		purchases = new ArrayList<Purchase>();

		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null!");
		}
		if (productIds == null) {
			throw new IllegalArgumentException("Products cannot be null!");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null!");
		}

		this.listener = listener;
		this.productIds = productIds;
		this.observer = new AmazonPurchasingObserver(this, context);
		this.prefs = context.getSharedPreferences("com.dorrevo.billing",
				Context.MODE_PRIVATE);
		// Responses to every request made below come back through this observer.
		PurchasingManager.registerObserver(this.observer);
		// Runs synchronously during construction, on the constructing thread.
		listener.onReady(true);
	}

	@Override
	public void restorePurchases() {
		if (!busy) {
			busy = true;
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		} else {
			if (listener != null) {
				listener.onPurchaseUpdatesLoaded(false);
			}
		}
	}

	@Override
	public boolean isAvailable() {
		// No setup step exists, so availability depends only on busy.
		return !busy;
	}

	@Override
	public void purchase(String sku, Activity activity) {
		if (!busy) {
			busy = true;
			pendingSku = sku;
			// The observer reports the purchase response under pendingSku.
			PurchasingManager.initiatePurchaseRequest(sku);
		} else {
			if (listener != null) {
				listener.onPurchaseResult(sku, PurchaseResult.FAILED);
			}
		}
	}

	@Override
	public void loadProducts() {
		if (!busy) {
			busy = true;
			PurchasingManager.initiateItemDataRequest(new HashSet<String>(
					productIds));
		} else {
			if (listener != null) {
				listener.onItemDataLoaded(false);
			}
		}
	}

	@Override
	public List<Purchase> getPurchases() {
		return purchases;
	}

	/**
	 * A SKU with no stored flag reads as cancelled, so its revocation raises no event until
	 * setCancelled(sku, false) has stored a value.
	 */
	final boolean isCancelled(String sku) {
		return this.prefs.getBoolean(sku + "Cancel", true);
	}

	void setCancelled(String sku, boolean cancelled) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean(sku + "Cancel", cancelled);
		editor.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void dispose() {
	}
}
