/*
 * Binds to the store's billing service, keeps only purchases whose signature checks against the
 * RSA key, and runs purchase flows for an activity. startSetup must succeed before queryInventory
 * or launchPurchaseFlow, which otherwise throw BillingException. Both also claim one shared async
 * slot through startAsync, which endAsync frees. queryInventory asks the store on a new thread,
 * while a purchase's listener is kept until handleActivityResult sees the matching request code.
 */
package com.f.a.receipt;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	private static final String TAG = "BillingClient";

	// Response codes: the store's (0 ok, 1 user cancelled, 3 billing unavailable,
	// 6 error) and the client's own
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ERROR = 6;
	/**
	 * Negative, so these client-side failures differ from the store codes above: BAD_RESPONSE for
	 * missing or unparseable data, VERIFICATION_FAILED for a signature that fails.
	 */
	static final int BAD_RESPONSE = -1002;
	static final int VERIFICATION_FAILED = -1003;

	private Context context;
	/**
	 * Base64 X.509 RSA public key, decoded anew by verify on each check.
	 */
	private String key;
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * True only after the service bound and reported billing support; checkSetupDone also needs a
	 * non-null service.
	 */
	private boolean setupDone;
	private boolean disposed;
	/**
	 * Read and written only under the instance lock, in startAsync and endAsync; asyncOperation
	 * names the holder for the error text.
	 */
	private boolean asyncInProgress;
	private String asyncOperation;
	/**
	 * Describe the one flow awaiting its activity result; a null purchaseListener means none
	 * waits.
	 */
	private int requestCode;
	private PurchaseListener purchaseListener;

	public BillingClient(Context context, String key) {
		super();
		this.context = context;
		this.key = key;
		setupDone = false;
		disposed = false;
		asyncInProgress = false;
		asyncOperation = "";
	}

	/**
	 * Binds asynchronously: listener hears from onServiceConnected, or at once if bindService
	 * refuses.
	 */
	public void startSetup(final SetupListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (disposed) {
					return;
				}
				// queryLocalInterface gives an implementation only when the binder lives in this
				// process; otherwise service stays null on a first setup and billing is reported
				// unavailable.
				if (binder != null) {
					service = (IInAppBillingService) binder
							.queryLocalInterface(IInAppBillingService.DESCRIPTOR);
				}
				if (service == null) {
					listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				// A non-zero answer, such as 3, becomes the result code and setupDone stays false.
				int response = service.isBillingSupported(context.getPackageName());
				if (response != 0) {
					listener.onSetupFinished(new BillingResult(response,
							"Error checking for billing support."));
					return;
				}
				setupDone = true;
				listener.onSetupFinished(new BillingResult(0, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// setupDone keeps its value, but checkSetupDone still fails on the null service
				// until a new connection arrives.
				service = null;
			}
		};

		Intent intent = new Intent(IInAppBillingService.BIND_ACTION);
		intent.setPackage(IInAppBillingService.STORE_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Throws before starting if not set up or busy; the listener is then called on the worker
	 * thread.
	 */
	public void queryInventory(final boolean querySkuDetails,
			final List<String> moreSkus, final InventoryListener listener)
			throws BillingException {
		checkSetupDone("queryInventory");
		startAsync("refresh inventory");
		// Captured so the worker keeps this instance even if dispose or a disconnect nulls the
		// field.
		final IInAppBillingService service = this.service;
		// the store is asked off the main thread
		new Thread(new Runnable() {
			public void run() {
				BillingResult result = new BillingResult(0, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					// On a BillingError inventory stays null, so the listener gets success with an
					// inventory or an error with null.
					inventory = queryInventory(service, querySkuDetails, moreSkus);
				} catch (BillingError e) {
					result = e.getResult();
				}
				listener.onInventoryLoaded(result, inventory);
			}
		}).start();
	}

	private Inventory queryInventory(IInAppBillingService service,
			boolean querySkuDetails, List<String> moreSkus) throws BillingError {
		String packageName = context.getPackageName();
		Inventory inventory = new Inventory();

		Bundle owned = service.getPurchases(packageName);
		int response = owned.getInt(IInAppBillingService.RESPONSE_CODE);
		if (response != 0) {
			throw new BillingError(response, "Error refreshing inventory (querying owned items).");
		}
		List<String> dataList = owned
				.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
		List<String> signatureList = owned
				.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
		// The lists are parallel by index; a purchase failing verify is dropped silently, and a
		// later one with the same sku replaces an earlier one.
		for (int i = 0; i < dataList.size(); i++) {
			if (verify(dataList.get(i), signatureList.get(i))) {
				StorePurchase purchase = parsePurchase(dataList.get(i), signatureList.get(i));
				inventory.purchaseMap.put(purchase.sku, purchase);
			}
		}

		if (querySkuDetails) {
			// Owned skus first, then each extra not yet listed: owned [a] and moreSkus [a, b] ask
			// for [a, b].
			ArrayList<String> skus = new ArrayList<String>(inventory.purchaseMap.keySet());
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) {
					skus.add(sku);
				}
			}
			Bundle details = service.getSkuDetails(packageName, skus);
			response = details.getInt(IInAppBillingService.RESPONSE_CODE);
			if (response != 0) {
				throw new BillingError(response, "Error refreshing inventory (querying prices of items).");
			}
			for (String json : details.getStringArrayList(IInAppBillingService.DETAILS_LIST)) {
				try {
					SkuDetails skuDetails = new SkuDetails(json);
					inventory.skuMap.put(skuDetails.sku, skuDetails);
				} catch (JSONException e) {
					// One bad entry aborts the whole query, discarding details already parsed.
					throw new BillingError(BAD_RESPONSE, "Failed to parse item details.", e);
				}
			}
		}
		return inventory;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseListener listener) throws BillingException {
		checkSetupDone("launchPurchaseFlow");
		startAsync("launchPurchaseFlow");

		Bundle buyIntentBundle = service.getBuyIntent(context.getPackageName(), sku);
		int response = buyIntentBundle.getInt(IInAppBillingService.RESPONSE_CODE);
		if (response != 0) {
			listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
			return;
		}

		PendingIntent pendingIntent = buyIntentBundle
				.getParcelable(IInAppBillingService.BUY_INTENT);
		// Stored only once a buy intent exists, so an early store error leaves nothing for
		// handleActivityResult.
		this.requestCode = requestCode;
		purchaseListener = listener;
		try {
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			purchaseListener = null;
			listener.onPurchaseFinished(new BillingResult(ERROR, "Failed to send intent."), null);
		}
	}

	/**
	 * The listener is taken and cleared first, so it hears at most once per flow.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) {
			return;
		}
		PurchaseListener listener = purchaseListener;
		purchaseListener = null;

		// Anything but RESULT_OK counts as a user cancel, code 1, whatever data holds.
		if (resultCode != Activity.RESULT_OK) {
			listener.onPurchaseFinished(new BillingResult(USER_CANCELED, "Purchase canceled."), null);
			return;
		}
		// A missing extra reads as 0, success; a missing intent as BAD_RESPONSE, which returns
		// before data is used.
		int response = data != null ? data.getIntExtra(IInAppBillingService.RESPONSE_CODE, 0)
				: BAD_RESPONSE;
		if (response != 0) {
			listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
			return;
		}

		String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE);
		// Checked before parsing, so a purchase handed to the listener has always passed verify.
		if (!verify(purchaseData, signature)) {
			listener.onPurchaseFinished(new BillingResult(VERIFICATION_FAILED,
					"Signature verification failed."), null);
			return;
		}
		StorePurchase purchase;
		try {
			purchase = parsePurchase(purchaseData, signature);
		} catch (BillingError e) {
			listener.onPurchaseFinished(e.getResult(), null);
			return;
		}
		listener.onPurchaseFinished(new BillingResult(0, "Success."), purchase);
	}

	/**
	 * Frees the slot startAsync claims; while held, queryInventory and launchPurchaseFlow throw.
	 */
	public synchronized void endAsync() {
		asyncInProgress = false;
		asyncOperation = "";
	}

	/**
	 * disposed is set before unbinding so a late connection callback does nothing; a second call
	 * skips the unbind.
	 */
	public void dispose() {
		setupDone = false;
		disposed = true;
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
		service = null;
		purchaseListener = null;
	}

	private void checkSetupDone(String operation) throws BillingException {
		if (!setupDone || service == null) {
			throw new BillingException("Billing client is not set up: can't " + operation);
		}
	}

	private synchronized void startAsync(String operation) throws BillingException {
		if (asyncInProgress) {
			throw new BillingException("Can't " + operation + " while " + asyncOperation
					+ " is in progress.");
		}
		asyncInProgress = true;
		asyncOperation = operation;
	}

	private StorePurchase parsePurchase(String purchaseData, String signature)
			throws BillingError {
		try {
			return new StorePurchase(purchaseData, signature);
		} catch (JSONException e) {
			throw new BillingError(BAD_RESPONSE, "Failed to parse purchase data.", e);
		}
	}

	// the data must carry a SHA1withRSA signature made with the private half of
	// the key (Base64, X.509); anything else, an empty key too, is refused
	private boolean verify(String purchaseData, String signature) {
		// Any exception, from an undecodable key or signature or a null purchaseData, ends in
		// refusal instead of propagating.
		try {
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(purchaseData.getBytes("UTF-8"));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return true;
			}
		} catch (Exception e) {
			Log.w(TAG, "Signature check failed: " + e);
		}
		Log.w(TAG, "Purchase refused, its signature does not verify: " + purchaseData);
		return false;
	}
}
