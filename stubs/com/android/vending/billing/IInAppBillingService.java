// Stand-in for the Play store's in-app billing service: the interface that
// com.f.a.receipt.BillingClient binds, with the members it calls and the keys of
// the Bundles and result Intents that the store answers with.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    // the Intent that binds the service: this action, set to the store's package
    String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    String STORE_PACKAGE = "com.android.vending";

    // every answer has RESPONSE_CODE: 0 ok, 1 user cancelled, 3 billing unavailable,
    // 4 item unavailable, 6 error, 7 item already owned
    String RESPONSE_CODE = "RESPONSE_CODE";
    // getSkuDetails: one JSON object per known product (productId, price, title)
    String DETAILS_LIST = "DETAILS_LIST";
    // getBuyIntent: a PendingIntent to start for result
    String BUY_INTENT = "BUY_INTENT";
    // getPurchases: the owned items' purchase data (JSON) and their signatures, index for index
    String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    // extras of the buy intent's result: RESPONSE_CODE, the purchase data (JSON:
    // productId, purchaseState 0 owned / 1 cancelled / 2 refunded, purchaseToken) and its signature
    String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    int isBillingSupported(String packageName);

    Bundle getSkuDetails(String packageName, ArrayList<String> skus);

    Bundle getBuyIntent(String packageName, String sku);

    Bundle getPurchases(String packageName);
}
