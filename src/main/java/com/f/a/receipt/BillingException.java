/*
 * A checked exception holding only an optional text message.
 */
package com.f.a.receipt;

@SuppressWarnings("serial")
class BillingException extends Exception {
	public BillingException() {
		super();
	}

	public BillingException(String error) {
		super(error);
	}
}
