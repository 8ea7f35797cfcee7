/*
 * Checks the Amazon billing path under Robolectric, with a RecordingListener collecting each
 * callback as a string event in order. One test goes through Billing.createAmazon to the
 * PurchasingManager in stubs, which holds no receipt and fails every purchase. The other builds
 * AmazonBilling and AmazonPurchasingObserver directly and hands the observer purchase updates made
 * by hand, so no request reaches PurchasingManager.
 */
package com.store.billing.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.store.billing.Billing;
import com.store.billing.RecordingListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
	private final RecordingListener listener = new RecordingListener();
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void createAmazonRestoresNothingAndBuysNothingFromTheStandIn() throws Exception {
		Billing billing = Billing.createAmazon(activity, Arrays.asList("g2"), listener);
		billing.restorePurchases();
		// PurchasingManager answers by posting to the main looper, so the updates event comes
		// after restorePurchases returns, not inside it.
		assertEquals("updates true", listener.await("updates"));
		assertTrue(billing.getPurchases().isEmpty());
		billing.purchase("g2", activity);
		assertEquals("purchase g2 FAILED", listener.await("purchase"));
		assertEquals(Arrays.asList("ready true", "updates true", "purchase g2 FAILED"), listener.events);
	}

	@Test
	public void revokedSkuIsReportedOnceAndNotWhileItsReceiptIsThere() {
		AmazonBilling billing = new AmazonBilling(activity, Arrays.asList("a", "b"), listener);
		AmazonPurchasingObserver store = new AmazonPurchasingObserver(billing, activity);
		// First update: a and b both owned and nothing revoked, so both become purchases and no
		// revocation is reported.
		store.onPurchaseUpdatesResponse(updates(Arrays.asList("a", "b")));
		for (int i = 0; i < 2; i++) {
			// Twice over, only b is still owned while a and b are both listed as revoked; only a,
			// which lost its receipt, is reported, and only on the first pass.
			store.onPurchaseUpdatesResponse(updates(Arrays.asList("b"), "a", "b"));
		}
		assertEquals(Arrays.asList("ready true", "updates true", "revoked a", "updates true",
				"updates true"), listener.events);
		assertEquals(1, billing.getPurchases().size());
		assertEquals("b", billing.getPurchases().get(0).getSku());
	}

	/**
	 * Builds a successful final response (no more pages) from the start offset, with one receipt
	 * per owned sku whose token is "token-" plus the sku, and the given skus as revoked.
	 */
	private static PurchaseUpdatesResponse updates(Iterable<String> owned, String... revoked) {
		HashSet<Receipt> receipts = new HashSet<Receipt>();
		for (String sku : owned) {
			receipts.add(new Receipt(sku, "token-" + sku));
		}
		return new PurchaseUpdatesResponse(
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts,
				new HashSet<String>(Arrays.asList(revoked)), Offset.BEGINNING, false);
	}
}
