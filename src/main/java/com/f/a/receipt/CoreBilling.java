/*
 * Implements BillingService on a BillingClient and turns the client's asynchronous callbacks into
 * BillingListener events, which are posted through a MainThreadListener. The constructor starts
 * client setup, which sets ready. loadProducts, purchase and restorePurchases each run only when
 * ready is true and busy is false. Each one sets busy and passes one of the listeners below to the
 * client, and that listener clears busy and calls endAsync when it completes. A call made while
 * busy or not ready is answered at once with a failure event. Per-SKU cancel and refund flags are
 * kept in SharedPreferences, so revocation and refund events fire only when the stored flag is not
 * already set.
 */
package com.f.a.receipt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.store.billing.BillingListener;
import com.store.billing.BillingService;
import com.store.billing.Product;
import com.store.billing.Purchase;
import com.store.billing.PurchaseResult;

import java.util.ArrayList;
import java.util.List;

public class CoreBilling implements BillingService {

	BillingClient client;
	MainThreadListener dispatcher;
	private List<String> productIds;
	List<Product> products;
	List<StorePurchase> ownedPurchases;
	/**
	 * True while a client call started here is outstanding. Each completion listener clears it,
	 * and so does each catch block.
	 */
	boolean busy;
	/**
	 * Set from the setup result. Until onSetupFinished runs it stays false, so every operation
	 * fails at once.
	 */
	boolean ready;
	private SharedPreferences prefs;
	/**
	 * SKU of the last purchase launched. Failures are reported under it, because the client may
	 * give no purchase object.
	 */
	String pendingSku;
	ReceiptVerifier verifier;
	/**
	 * May be null. Only SKUs listed here go through receipt verification after a successful
	 * purchase.
	 */
	List<String> consumableSkus;

	public CoreBilling(Context context, List<String> productIds, String publicKey,
			BillingListener listener, List<String> consumableSkus) {
		super();

		client = null;
		dispatcher = null;
		this.productIds = null;
		products = null;
		ownedPurchases = null;
		busy = false;
		ready = false;
		prefs = null;
		pendingSku = "";
		purchases = new ArrayList<Purchase>();

		// The defaults above are assigned before these checks. consumableSkus is not checked.
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null!");
		}
		if (productIds == null) {
			throw new IllegalArgumentException("Products cannot be null!");
		}
		if (publicKey == null) {
			throw new IllegalArgumentException("CP cannot be null!");
		}
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null!");
		}

		this.productIds = productIds;

		dispatcher = new MainThreadListener(this, listener);
		client = new BillingClient(context, publicKey);
		// Setup is asynchronous, so ready only changes once setupListener receives a result.
		client.startSetup(setupListener);

		this.consumableSkus = consumableSkus;

		prefs = context.getSharedPreferences("com.dorrevo.billing",
				Context.MODE_PRIVATE);

		verifier = new ReceiptVerifier(context);
		// Outcomes of the verifier's retried work are reported through the dispatcher in the same
		// way as fresh purchase results.
		verifier.retryPending(new VerificationListener() {
			public void onVerified(StorePurchase purchase) {
				dispatcher.onPurchaseResult(purchase.sku,
						PurchaseResult.SUCCESS);
			}

			public void onInvalid(StorePurchase purchase) {
				dispatcher.onPurchaseResult(purchase.sku,
						PurchaseResult.RECEIPT_INVALID);
			}

			public void onError(Exception error) {
				dispatcher.onError(error);
			}
		});
	}

	private ConnectionListener connectionListener = new ConnectionListener() {

	};

	private SetupListener setupListener = new SetupListener() {

		@Override
		public void onSetupFinished(BillingResult result) {
			// A null result leaves ready and busy unchanged and sends no onReady event.
			if (result != null) {
				ready = result.isSuccess();
				busy = false;

				client.endAsync();
				dispatcher.onReady(result.isSuccess());
			}
		}

	};

	@Override
	public void loadProducts() {
		try {
			if (!busy && ready) {
				busy = true;
				client.queryInventory(true, productIds, loadListener);
			} else {
				dispatcher.onItemDataLoaded(false);
			}
		} catch (Exception e) {
			busy = false;
			dispatcher.onItemDataLoaded(false);
		}
	}

	/**
	 * Shared by loadListener and restoreListener and sends no event itself. It rebuilds products
	 * from each SKU key in the inventory's skuMap and replaces ownedPurchases with all of the
	 * inventory's purchases. A null inventory leaves both lists as they were.
	 */
	InventoryListener productsListener = new InventoryListener() {
		@Override
		public void onInventoryLoaded(BillingResult result, Inventory inventory) {
			if (inventory != null) {
				products = new ArrayList<Product>();

				List<String> skuList = new ArrayList<String>(inventory.skuMap
						.keySet());

				ownedPurchases = inventory.getAllPurchases();

				if (skuList != null) {
					for (int i = 0; i < skuList.size(); i++) {
						String sku = skuList.get(i);

						SkuDetails skuInfo = inventory.getSkuDetails(sku);
						products.add(new Product(sku, skuInfo.getPrice(), skuInfo.getTitle()));
					}
				}
			}
		}
	};

	private InventoryListener loadListener = new InventoryListener() {
		@Override
		public void onInventoryLoaded(BillingResult result, Inventory inventory) {
			busy = false;

			client.endAsync();
			productsListener.onInventoryLoaded(result, inventory);

			// A null result sends no onItemDataLoaded event.
			if (result != null) {
				dispatcher.onItemDataLoaded(result.isSuccess());
			}
		}
	};

	@Override
	public void purchase(String sku, Activity activity) {
		try {
			// sku must be non-null. It is recorded in pendingSku so that a later failure can be
			// reported under it.
			if (!busy && sku != null && ready) {
				busy = true;
				pendingSku = sku;
				// onActivityResult forwards to the client only results that carry this same
				// request code.
				client.launchPurchaseFlow(activity, sku, 5621, purchaseListener);
			} else {
				dispatcher.onPurchaseResult(sku, PurchaseResult.FAILED);
			}
		} catch (Exception e) {
			busy = false;
			dispatcher.onPurchaseResult(sku, PurchaseResult.FAILED);
		}
	}

	/**
	 * Holds the list built by the last completed restore. getPurchases returns this object itself.
	 */
	List<Purchase> purchases = new ArrayList<Purchase>();

	/**
	 * On success it clears the SKU's stored cancel and refund flags and appends the purchase to
	 * ownedPurchases. It then maps the response code to a PurchaseResult and reports it.
	 */
	private PurchaseListener purchaseListener = new PurchaseListener() {

		@Override
		public void onPurchaseFinished(BillingResult result, StorePurchase purchase) {
			busy = false;
			client.endAsync();

			if (result != null) {
				// Stays as the SKU when purchase is null. A code of 0 with no purchase is then
				// reported as SUCCESS under "undefined".
				String sku = "undefined";
				if (purchase != null) {
					sku = purchase.getSku();
					if (result.isSuccess()) {
						setCancelled(sku, false);
						setRefunded(sku, false);

						if (ownedPurchases == null) {
							ownedPurchases = new ArrayList<StorePurchase>();
						}
						ownedPurchases.add(purchase);
					}
				}

				// Any code not handled by the switch stays FAILED; for example, 1 is reported as
				// FAILED under pendingSku.
				PurchaseResult purchaseResult = PurchaseResult.FAILED;
				// Response codes: 0 success, 4 invalid SKU, 7 already owned
				switch (result.getResponse()) {
				case 0:
					purchaseResult = PurchaseResult.SUCCESS;
					break;
				case 4:
					purchaseResult = PurchaseResult.SKU_INVALID;
					break;
				case 7:
					purchaseResult = PurchaseResult.PRODUCT_ALREADY_OWNED;
					break;
				}

				if (purchaseResult.equals(PurchaseResult.FAILED)) {
					dispatcher.onPurchaseResult(pendingSku, purchaseResult);
				} else if (purchaseResult.equals(PurchaseResult.SUCCESS)) {
					// Consumable SKUs are reported only after the verifier answers. Every other
					// SKU is reported as SUCCESS at once.
					if (consumableSkus != null && consumableSkus.contains(sku)) {
						// Copied to a final local so the anonymous listener can capture it.
						final String verifiedSku = sku;
						verifier.verify(purchase, new VerificationListener() {

							public void onVerified(StorePurchase alt) {
								dispatcher.onPurchaseResult(verifiedSku,
										PurchaseResult.SUCCESS);
							}

							public void onInvalid(StorePurchase alt) {
								dispatcher.onPurchaseResult(verifiedSku,
										PurchaseResult.RECEIPT_INVALID);
							}

							public void onError(Exception error) {
								dispatcher.onError(error);
							}

						});
					} else {
						dispatcher.onPurchaseResult(sku,
								PurchaseResult.SUCCESS);
					}
				} else {
					// SKU_INVALID and PRODUCT_ALREADY_OWNED are reported under pendingSku, not
					// under the purchase's SKU.
					dispatcher.onPurchaseResult(pendingSku, purchaseResult);
				}
			}
		}

	};

	@Override
	public void restorePurchases() {
		// Gated like loadProducts. A rejected call reports onPurchaseUpdatesLoaded(false).
		try {
			if (!busy && ready) {
				busy = true;
				client.queryInventory(true, productIds, restoreListener);
			} else {
				dispatcher.onPurchaseUpdatesLoaded(false);
			}
		} catch (Exception e) {
			busy = false;
			dispatcher.onPurchaseUpdatesLoaded(false);
		}
	}

	/**
	 * Refreshes products first, then rebuilds the purchase list from each skuMap SKU that has a
	 * purchase. An owned purchase is added to the list and clears both flags. A cancelled or
	 * refunded purchase notifies the listener only when the matching flag is unset, and then sets
	 * both flags, so a SKU refunded on two restores in a row reports only on the first.
	 */
	private InventoryListener restoreListener = new InventoryListener() {
		@Override
		public void onInventoryLoaded(BillingResult result, Inventory inventory) {
			productsListener.onInventoryLoaded(result, inventory);
			busy = false;
			client.endAsync();
			if (result != null) {
				String sku;
				if (inventory != null) {
					// This local shadows the field and replaces it only after the loop finishes.
					List<Purchase> purchases = new ArrayList<Purchase>();

					StorePurchase p;
					List<String> skuList = new ArrayList<String>(
							inventory.skuMap.keySet());
					for (int i = 0; i < skuList.size(); i++) {
						p = inventory.getPurchase(skuList.get(i));
						if (p != null) {
							sku = p.getSku();

							// Purchase state: 0 owned, 1 cancelled, 2 refunded
							switch (p.getPurchaseState()) {
							case 0:
								purchases.add(new Purchase(sku,
										p.token));
								setRefunded(sku, false);
								setCancelled(sku, false);
								break;
							case 1:
								if (!isCancelled(sku)) {
									dispatcher.onProductRevoked(sku);
									setRefunded(sku, true);
									setCancelled(sku, true);
								}
								break;
							case 2:
								if (!isRefunded(sku)) {
									dispatcher.onProductRefunded(sku);
									setRefunded(sku, true);
									setCancelled(sku, true);
								}
								break;
							}
						}
					}
					// Lists that getPurchases returned earlier are not changed by this swap.
					CoreBilling.this.purchases = purchases;
					dispatcher.onPurchaseUpdatesLoaded(result.isSuccess());
				} else {
					// A null inventory reports failure and leaves purchases unchanged.
					dispatcher.onPurchaseUpdatesLoaded(false);
				}
			}
		}
	};

	@Override
	public List<Purchase> getPurchases() {
		return purchases;
	}

	/**
	 * A SKU with no stored flag reads as true, so no event fires for it until an owned state or a
	 * successful purchase has stored false.
	 */
	final boolean isCancelled(String sku) {
		return this.prefs
				.getBoolean(sku + "Cancel", true);
	}
	
	final boolean isRefunded(String sku) {
		return this.prefs
				.getBoolean(sku + "Refund", true);
	}

	private void setRefunded(String sku, boolean refunded) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean(sku + "Refund", refunded);
		// commit writes synchronously, so the flag is stored before the caller goes on.
		editor.commit();
	}

	final void setCancelled(String sku, boolean cancelled) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean(sku + "Cancel", cancelled);
		editor.commit();
	}

	@Override
	public boolean isAvailable() {
		// Uses the same condition as the gate on each operation.
		return (!busy && ready);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 5621) {
			try {
				this.client.handleActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				busy = false;
				dispatcher.onPurchaseResult(pendingSku, PurchaseResult.FAILED);
			}
		}

	}

	@Override
	public void dispose() {
		// Verifier work is cancelled before the client is disposed.
		verifier.cancelAll();
		client.dispose();
	}
}
