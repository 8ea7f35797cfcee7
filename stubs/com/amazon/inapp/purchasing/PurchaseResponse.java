// Stand-in for Amazon's in-app purchasing SDK: the answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    private final PurchaseRequestStatus status;

    public PurchaseResponse(PurchaseRequestStatus status) {
        this.status = status;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }
}
