/*
 * The outcome of a purchase attempt, as delivered to BillingListener.onPurchaseResult.
 */
package com.store.billing;

public enum PurchaseResult {
	SUCCESS, SKU_INVALID, FAILED, PRODUCT_ALREADY_OWNED, RECEIPT_INVALID
};
