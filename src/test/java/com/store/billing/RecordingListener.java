package com.store.billing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Writes down what billing reports, one line each, e.g. "purchase g2 FAILED". */
public class RecordingListener implements BillingListener {
	public final List<String> events = new ArrayList<String>();

	/** Runs the main looper until an event starting with prefix arrives, and returns it. */
	public String await(String prefix) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String event : events) {
				if (event.startsWith(prefix)) {
					return event;
				}
			}
			Thread.sleep(20);
		}
		fail("no \"" + prefix + "\" in " + events);
		return null;
	}

	public void onReady(boolean success) {
		events.add("ready " + success);
	}

	public void onItemDataLoaded(boolean success) {
		events.add("items " + success);
	}

	public void onPurchaseResult(String sku, PurchaseResult result) {
		events.add("purchase " + sku + " " + result);
	}

	public void onPurchaseUpdatesLoaded(boolean success) {
		events.add("updates " + success);
	}

	public void onProductRevoked(String sku) {
		events.add("revoked " + sku);
	}

	public void onProductRefunded(String sku) {
		events.add("refunded " + sku);
	}

	public void onError(Exception error) {
		events.add("error " + error);
	}
}
