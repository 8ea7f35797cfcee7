// Stand-in for the Play store's billing service: the binder that a bind to
// IInAppBillingService.BIND_ACTION receives. It supports billing, knows no product,
// owns nothing and refuses to sell (it never answers paid).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class StandInBillingService extends Binder implements IInAppBillingService {
    private static final String TAG = "StandInBillingService";

    public StandInBillingService() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(String packageName) {
        Log.i(TAG, "isBillingSupported for " + packageName);
        return 0;
    }

    @Override
    public Bundle getSkuDetails(String packageName, ArrayList<String> skus) {
        Log.i(TAG, "getSkuDetails for " + packageName + ": " + skus + " (none known)");
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, 0);
        answer.putStringArrayList(DETAILS_LIST, new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getBuyIntent(String packageName, String sku) {
        Log.i(TAG, "getBuyIntent for " + packageName + ": " + sku + " refused, this store sells nothing");
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, 6);
        return answer;
    }

    /**
     * Play's getPurchases also takes an api version, item type and continuation token and answers
     * with an INAPP_PURCHASE_ITEM_LIST; this one takes only the package name and gives two empty
     * lists.
     */
    @Override
    public Bundle getPurchases(String packageName) {
        Log.i(TAG, "getPurchases for " + packageName + ": none owned");
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, 0);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return answer;
    }
}
