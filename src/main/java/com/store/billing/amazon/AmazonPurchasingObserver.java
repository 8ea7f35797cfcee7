/*
 * Receives PurchasingManager responses and writes the results into the owning AmazonBilling,
 * clearing its busy flag and calling its listener. Item data becomes Product entries in the order
 * of billing.productIds. Purchase updates can arrive in pages: receipts and revoked SKUs collect
 * here while isMore is true. Only the last page publishes the list and checks revocations. The
 * accumulators go back to null after each round ends, whether it finished or failed, so the next
 * restore starts fresh.
 */
package com.store.billing.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.store.billing.Product;
import com.store.billing.Purchase;
import com.store.billing.PurchaseResult;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

class AmazonPurchasingObserver extends BasePurchasingObserver {
	final AmazonBilling billing;
	/**
	 * Non-null only while a paged purchase-updates round is in progress.
	 */
	private ArrayList<Purchase> purchases = null;
	private ArrayList<String> revokedSkus = null;

	public AmazonPurchasingObserver(AmazonBilling billing, Context context) {
		super(context);
		this.billing = billing;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		super.onGetUserIdResponse(getUserIdResponse);
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		billing.busy = false;
		Map<String, Item> items = itemDataResponse.getItemData();
		if (items != null) {
			billing.products = new ArrayList<Product>();
			Item item;
			// Iterates the requested IDs rather than the returned map, so products keep request
			// order and IDs missing from the response are skipped.
			for (int i = 0; i < billing.productIds.size(); i++) {
				String sku = billing.productIds.get(i);
				item = items.get(sku);
				if (item != null) {
					// A literal "$" is prepended to whatever getPrice returns.
					billing.products.add(new Product(sku, "$"
							+ item.getPrice(), item.getTitle()));
				}
			}
		}

		// Any status other than FAILED counts as success, even when items is null.
		billing.listener.onItemDataLoaded(itemDataResponse
				.getItemDataRequestStatus().equals(
						ItemDataResponse.ItemDataRequestStatus.FAILED) ? false
				: true);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		billing.busy = false;
		if (billing.listener != null) {
			if (purchaseResponse != null
					&& purchaseResponse.getPurchaseRequestStatus() != null) {
				switch (purchaseResponse.getPurchaseRequestStatus()) {
				case SUCCESSFUL:
					billing.listener.onPurchaseResult(billing.pendingSku,
							PurchaseResult.SUCCESS);
					// Stored after the listener call, so a listener that reads the flag during the
					// callback sees the old value.
					billing.setCancelled(billing.pendingSku, false);
					break;
				case FAILED:
					billing.listener.onPurchaseResult(billing.pendingSku,
							PurchaseResult.FAILED);
					break;
				case INVALID_SKU:
					billing.listener.onPurchaseResult(billing.pendingSku,
							PurchaseResult.SKU_INVALID);
					break;
				case ALREADY_ENTITLED:
					billing.listener.onPurchaseResult(billing.pendingSku,
							PurchaseResult.PRODUCT_ALREADY_OWNED);
					break;
				// Statuses not listed send no event at all.
				default:
					break;
				}
			} else {
				// A null response or a null status is reported as FAILED.
				billing.listener.onPurchaseResult(billing.pendingSku,
						PurchaseResult.FAILED);
			}
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		billing.busy = false;
		if (billing.listener != null) {
			if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
				// First page of a round, so both accumulators are created.
				if (purchases == null) {
					purchases = new ArrayList<Purchase>();
					revokedSkus = new ArrayList<String>();
				}

				Set<Receipt> receipts = response.getReceipts();
				// Revoked SKUs from every page are collected before any of them is checked.
				revokedSkus.addAll(response.getRevokedSkus());
				String sku;
				for (Receipt receipt : receipts) {
					sku = receipt.getSku();
					this.purchases.add(new Purchase(sku, receipt
							.getPurchaseToken()));
					// Clearing the flag lets a later revocation of this SKU be reported.
					billing.setCancelled(sku, false);
				}

				Offset newOffset = response.getOffset();
				// Asks for the next page and reports nothing yet. busy was already cleared at
				// entry, so another request can start while the round continues.
				if (response.isMore()) {
					PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
				} else {
					// A revoked SKU is reported only if no receipt in this round has it and its
					// flag reads false. For example, SKU x with no receipt and a stored false
					// fires onProductRevoked(x) once and then stores true.
					for (String s : revokedSkus) {
						boolean owned = false;
						for (Purchase p : purchases) {
							owned |= p.getSku().equals(s);
						}
						if (!owned) {
							if (!billing.isCancelled(s)) {
								billing.listener.onProductRevoked(s);
								billing.setCancelled(s, true);
							}
						}
					}
					billing.purchases = purchases;
					billing.listener.onPurchaseUpdatesLoaded(true);
					// Dropped so the next round builds a new list, and billing keeps the one
					// handed over.
					purchases = null;
				}
				return;
			}
			// With purchases null, the next round also recreates revokedSkus, which discards any
			// pages gathered so far.
			purchases = null;
			billing.listener.onPurchaseUpdatesLoaded(false);
		}
	}

	@Override
	public void onSdkAvailable(boolean available) {
		super.onSdkAvailable(available);
	}

}
