// Stand-in for Amazon's in-app purchasing SDK: the receipt of an owned item.
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String sku;
    private final String purchaseToken;

    public Receipt(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
