/*
 * Wraps a BillingResult in a checked exception whose message comes from that result, so callers
 * can get the code and text back through getResult.
 */
package com.f.a.receipt;

public class BillingError extends Exception {
	BillingResult result;

	public BillingError(BillingResult result) {
		this(result, null);
	}

	public BillingError(int resultCode, String message) {
		this(new BillingResult(resultCode, message));
	}

	public BillingError(BillingResult result, Exception cause) {
		// The message is read from result before the field is set, so a null result throws here.
		super(result.getMessage(), cause);
		this.result = result;
	}

	public BillingError(int resultCode, String message, Exception cause) {
		this(new BillingResult(resultCode, message), cause);
	}

	public BillingResult getResult() {
		return result;
	}
}
