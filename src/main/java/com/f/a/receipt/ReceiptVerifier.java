/*
 * Sends signed purchases to a receipt server and reports its verdict. verify stores each receipt
 * in private preferences under its purchase token, then posts it on a new thread. An entry is
 * removed only once the server answers, so a failed check leaves it for retryPending. After
 * cancelAll, results are dropped and entries stay.
 */
package com.f.a.receipt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.colorfy.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReceiptVerifier {
	private static final String TAG = "ReceiptVerifier";

	/**
	 * Server address from the receipt_server_url string resource.
	 */
	private String url;
	// receipts whose check has not finished, by purchase token
	private SharedPreferences pending;
	/**
	 * volatile because worker threads read it after another thread sets it.
	 */
	private volatile boolean cancelled;

	public ReceiptVerifier(Context context) {
		super();
		url = context.getString(R.string.receipt_server_url);
		pending = context.getSharedPreferences("com.f.a.receipt.pending",
				Context.MODE_PRIVATE);
		cancelled = false;
	}

	public void verify(StorePurchase purchase, VerificationListener listener) {
		String receipt;
		try {
			JSONObject o = new JSONObject();
			o.put("purchaseData", purchase.purchaseData);
			o.put("signature", purchase.signature);
			receipt = o.toString();
		} catch (JSONException e) {
			listener.onError(e);
			return;
		}
		// Committed before sending so the receipt outlives a crash or lost network; a second
		// verify for the same token overwrites it.
		pending.edit().putString(purchase.token, receipt).commit();
		send(purchase, receipt, listener);
	}

	/**
	 * Resends every stored receipt, each on its own thread; an entry that no longer parses goes to
	 * onError and stays stored.
	 */
	public void retryPending(VerificationListener listener) {
		for (Object receipt : pending.getAll().values()) {
			try {
				JSONObject o = new JSONObject((String) receipt);
				send(new StorePurchase(o.getString("purchaseData"),
						o.getString("signature")), (String) receipt, listener);
			} catch (JSONException e) {
				listener.onError(e);
			}
		}
	}

	// checks under way still finish, but tell no one and stay pending
	public void cancelAll() {
		cancelled = true;
	}

	private void send(final StorePurchase purchase, final String receipt,
			final VerificationListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					boolean valid = post(receipt);
					if (!cancelled) {
						// Removed for both answers since either is final; an exception skips this
						// and keeps the entry.
						pending.edit().remove(purchase.token).commit();
						if (valid) {
							listener.onVerified(purchase);
						} else {
							listener.onInvalid(purchase);
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "Receipt check did not finish, kept for a retry: " + e);
					if (!cancelled) {
						listener.onError(e);
					}
				}
			}
		}).start();
	}

	// posts the receipt; the server answers {"valid": true|false}
	private boolean post(String receipt) throws IOException, JSONException, BillingError {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(receipt.getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// Any status but 200 throws, so the check counts as failed and the receipt stays
				// pending.
				throw new BillingError(BillingClient.ERROR, "Receipt server answered HTTP " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// A body lacking a boolean valid throws JSONException, also keeping the receipt
			// pending.
			return new JSONObject(body.toString("UTF-8")).getBoolean("valid");
		} finally {
			connection.disconnect();
		}
	}
}
