/*
 * Tests Billing.create, purchase and restorePurchases against PayingStore, a Binder implementing
 * IInAppBillingService that Robolectric hands back when the store's bind intent is bound. Purchase
 * data are small JSON strings signed with SHA1withRSA using a key pair made once per run, and the
 * Base64 public half is the key Billing gets. Billing reports to RecordingListener, whose await
 * idles the main looper until an event with the given text arrives, so the tests assert on those
 * texts. The store's data and signatures lists, filled by own, are what getPurchases returns.
 */
package com.store.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Billing.create against a Play store of the test's own that sells, signing with the test's key pair. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Generated on the first setUp and kept static, so every test in the run shares one pair.
	 */
	private static KeyPair keys;
	private static String publicKey;

	private final PayingStore store = new PayingStore();
	private final RecordingListener listener = new RecordingListener();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		if (keys == null) {
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		}
		// Binding with the store's action and package now connects to this test's store object.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE),
				new ComponentName(IInAppBillingService.STORE_PACKAGE, "PayingStore"), store);
		// A started activity, which purchase needs to launch the buy intent and the store needs
		// for its PendingIntent.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void paidPurchaseIsAcceptedOnlyWhenItsSignatureVerifiesWithTheKey() throws Exception {
		String data = data("g2", 0);
		// A g2 purchase in state 0, correctly signed, verifies against the public key.
		assertEquals("purchase g2 SUCCESS", buy(publicKey, data, sign(data), null));
		// the app's key is empty: nothing passes
		assertEquals("purchase g2 FAILED", buy("", data, sign(data), null));
		// a signature made for other data
		assertEquals("purchase g2 FAILED", buy(publicKey, data, sign(data("g3", 0)), null));
	}

	@Test
	public void consumablePurchaseIsCheckedByTheReceiptServer() throws Exception {
		String data = data("coins", 0);
		// The signature is valid, but with coins listed as a consumable the purchase also goes to
		// a receipt check, which reports it invalid here.
		assertEquals("purchase coins RECEIPT_INVALID",
				buy(publicKey, data, sign(data), Arrays.asList("coins")));
	}

	@Test
	public void restoreKeepsSignedPurchasesAndReportsRevokedAndRefundedOnce() throws Exception {
		// c's signature is made over other data, so restore must drop it.
		store.own("a", 0, true);
		store.own("b", 0, true);
		store.own("c", 0, false);
		Billing billing = create(publicKey, null);
		billing.restorePurchases();
		// Restore reports once it has read the store's purchases.
		assertEquals("updates true", listener.await("updates"));
		assertEquals(Arrays.asList("a", "b"), skus(billing));

		// The store's purchases are replaced with a and b in states 1 and 2, which restore reports
		// as revoked and refunded.
		store.data.clear();
		store.signatures.clear();
		store.own("a", 1, true);
		store.own("b", 2, true);
		// Restore runs twice to show that the revoke and the refund are each reported only the
		// first time, and both purchases are gone after each run.
		for (int i = 0; i < 2; i++) {
			listener.events.clear();
			billing.restorePurchases();
			listener.await("updates");
			List<String> expected = i == 0 ? Arrays.asList("revoked a", "refunded b", "updates true")
					: Arrays.asList("updates true");
			assertEquals(expected, listener.events);
			assertEquals(Collections.emptyList(), skus(billing));
		}
		billing.dispose();
	}

	private Billing create(String key, List<String> consumables) throws Exception {
		// Cleared so that await finds this billing's ready event and not an earlier one.
		listener.events.clear();
		// g2 and coins are the products Billing is given; consumables stays null unless a test
		// passes a list.
		Billing billing = Billing.create(activity, key, Arrays.asList("g2", "coins"), listener,
				consumables);
		assertEquals("ready true", listener.await("ready"));
		return billing;
	}

	/** Buys g2 or coins: the store's screen opens for result and answers with data and signature. */
	private String buy(String key, String data, String signature, List<String> consumables)
			throws Exception {
		Billing billing = create(key, consumables);
		String sku = data.contains("coins") ? "coins" : "g2";
		billing.purchase(sku, activity);
		// purchase must start the store's intent for a result with request code 5621, the code
		// then passed to onActivityResult.
		assertEquals(5621, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// Feeds back the store's answer directly: response code 0 with the purchase data and its
		// signature.
		billing.onActivityResult(5621, Activity.RESULT_OK, new Intent()
				.putExtra(IInAppBillingService.RESPONSE_CODE, 0)
				.putExtra(IInAppBillingService.INAPP_PURCHASE_DATA, data)
				.putExtra(IInAppBillingService.INAPP_DATA_SIGNATURE, signature));
		String result = listener.await("purchase ");
		// Disposed so that the next create in the same test opens its own connection.
		billing.dispose();
		return result;
	}

	private static List<String> skus(Billing billing) {
		List<String> skus = new ArrayList<String>();
		for (Purchase purchase : billing.getPurchases()) {
			skus.add(purchase.getSku());
		}
		// Sorted so the check does not depend on the order of the store's purchases.
		Collections.sort(skus);
		return skus;
	}

	private static String data(String sku, int state) {
		// purchaseState 0 marks a bought product; the other states are the ones the restore test
		// uses.
		return "{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
				+ ",\"purchaseToken\":\"token-" + sku + "\"}";
	}

	private static String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		// Signs the UTF-8 bytes of data with the private key and returns them Base64 encoded
		// without line breaks.
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	/** A Play store that knows every product, owns what the test gives it and sells. */
	private class PayingStore extends Binder implements IInAppBillingService {
		final ArrayList<String> data = new ArrayList<String>();
		final ArrayList<String> signatures = new ArrayList<String>();

		PayingStore() {
			// attachInterface makes queryLocalInterface on this binder return the store itself, so
			// calls stay in-process.
			attachInterface(this, DESCRIPTOR);
		}

		void own(String sku, int state, boolean signed) throws Exception {
			data.add(data(sku, state));
			// An unsigned purchase gets a real signature over different data, the sku with an x
			// appended, so it fails verification.
			signatures.add(sign(signed ? data(sku, state) : data(sku + "x", state)));
		}

		public IBinder asBinder() {
			return this;
		}

		public int isBillingSupported(String packageName) {
			// 0 is the billing result code for OK, so every check that billing is supported
			// passes.
			return 0;
		}

		public Bundle getSkuDetails(String packageName, ArrayList<String> skus) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skus) {
				// Every requested sku gets details, with the sku as its title.
				details.add("{\"productId\":\"" + sku + "\",\"price\":\"$1\",\"title\":\"" + sku + "\"}");
			}
			Bundle answer = new Bundle();
			answer.putStringArrayList(DETAILS_LIST, details);
			return answer;
		}

		public Bundle getBuyIntent(String packageName, String sku) {
			Bundle answer = new Bundle();
			// The intent's action carries the sku, so each buy request differs.
			answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(activity, 0,
					new Intent("buy " + sku), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		public Bundle getPurchases(String packageName) {
			Bundle answer = new Bundle();
			// Copies, so clearing the store's lists later does not change an answer already handed
			// out.
			answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(data));
			answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>(signatures));
			return answer;
		}
	}
}
