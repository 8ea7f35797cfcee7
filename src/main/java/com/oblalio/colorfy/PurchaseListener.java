package com.oblalio.colorfy;

/**
 * Told by BillingManager when the product it asked for is bought or already owned.
 */
public interface PurchaseListener {
    void onPurchased(String sku);
}
