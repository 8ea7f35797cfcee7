/*
 * Pairs a response code with a message; isSuccess holds exactly for code 0.
 */
package com.f.a.receipt;

public class BillingResult {
	private int response;
	private String message;

	public BillingResult(int response, String message) {
		super();
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}
}
