/*
 * Hears how each receipt check ends: verified, rejected by the server, or failed.
 */
package com.f.a.receipt;

public interface VerificationListener {

	public void onVerified(StorePurchase purchase);

	public void onInvalid(StorePurchase purchase);

	public void onError(Exception error);
}
