// Stand-in for Amazon's in-app purchasing SDK entry point: each request is logged and
// answered to the registered observer on the main thread. This store knows no item,
// holds no receipt and fails every purchase (it never answers paid).
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingManager {
    private static final String TAG = "PurchasingManager";
    private static BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        Log.i(TAG, "registerObserver " + observer);
        PurchasingManager.observer = observer;
    }

    /**
     * Unlike the SDK, whose initiate methods return a request id, each here returns nothing; the
     * skus and sku passed are only logged, never looked up.
     */
    public static void initiateItemDataRequest(Set<String> skus) {
        Log.i(TAG, "item data request for " + skus + ": none known");
        ItemDataResponse response = new ItemDataResponse(
                ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, new HashMap<String, Item>());
        BasePurchasingObserver target = observer;
        post(() -> target.onItemDataResponse(response));
    }

    public static void initiatePurchaseRequest(String sku) {
        Log.i(TAG, "purchase request for " + sku + ": failed, this store sells nothing");
        PurchaseResponse response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED);
        BasePurchasingObserver target = observer;
        post(() -> target.onPurchaseResponse(response));
    }

    public static void initiatePurchaseUpdatesRequest(Offset offset) {
        Log.i(TAG, "purchase updates request from " + offset + ": no receipts");
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                new HashSet<Receipt>(), new HashSet<String>(), offset, false);
        BasePurchasingObserver target = observer;
        post(() -> target.onPurchaseUpdatesResponse(response));
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
