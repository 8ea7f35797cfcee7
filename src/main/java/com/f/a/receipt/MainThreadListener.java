/*
 * Wraps a BillingListener so that each callback is posted to the main thread's Looper instead of
 * running on the caller's thread. Each method captures its arguments as finals and posts a
 * Runnable. Events therefore arrive in posting order, but only after the calling method has
 * returned. A null listener turns an event into a no-op at delivery time.
 */
package com.f.a.receipt;

import android.os.Handler;
import android.os.Looper;

import com.store.billing.BillingListener;
import com.store.billing.PurchaseResult;

class MainThreadListener implements BillingListener {
	final CoreBilling billing;
	BillingListener listener;
	/**
	 * Bound to the main Looper at construction, so this object can be built on any thread.
	 */
	private Handler handler;

	public MainThreadListener(CoreBilling billing, BillingListener listener) {
		super();
		this.billing = billing;
		this.listener = listener;
		this.handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onItemDataLoaded(final boolean success) {
		this.handler.post(new Runnable() {
			public void run() {
				// Checked when the Runnable runs, so clearing listener after posting drops events
				// still queued.
				if (listener != null) {
					listener.onItemDataLoaded(success);
				}
			}
		});
	}

	@Override
	public void onPurchaseUpdatesLoaded(final boolean success) {
		this.handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onPurchaseUpdatesLoaded(success);
				}
			}
		});
	}

	@Override
	public void onReady(final boolean success) {
		this.handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onReady(success);
				}
			}
		});
	}

	@Override
	public void onPurchaseResult(final String sku, final PurchaseResult result) {
		this.handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onPurchaseResult(sku, result);
				}
			}
		});
	}

	@Override
	public void onProductRevoked(final String sku) {
		this.handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onProductRevoked(sku);
				}
			}
		});
	}

	@Override
	public void onProductRefunded(final String sku) {
		this.handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onProductRefunded(sku);
				}
			}
		});
	}

	@Override
	public void onError(final Exception error) {
		this.handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onError(error);
				}
			}
		});
	}

}
