package com.oblalio.colorfy;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.colorfy.app.R;
import com.oblalio.colorfy.content.ContentManager;
import com.oblalio.colorfy.content.Gallery;
import com.store.billing.Billing;
import com.store.billing.BillingListener;
import com.store.billing.Purchase;
import com.store.billing.PurchaseResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The store billing for the paid galleries. Once the store is ready, owned galleries are restored
 * and unlocked.
 */
public class BillingManager implements BillingListener {

    private static BillingManager instance = null;

    private Activity activity;
    private Billing billing;
    // the purchase in progress and who waits for it
    private String pendingSku;
    private PurchaseListener pendingListener;

    /**
     * Each call replaces the instance, so purchases run on the most recent activity.
     */
    public static void init(Activity activity) {
        synchronized (BillingManager.class) {
            instance = new BillingManager(activity);
        }
    }

    public static BillingManager getInstance() {
        synchronized (BillingManager.class) {
            if (instance == null) {
                throw new IllegalStateException("Call init() first");
            }
            return instance;
        }
    }

    /**
     * The products are the skus of the galleries that have one; none is consumable. The key is
     * the billing_key string.
     */
    private BillingManager(Activity activity) {
        this.activity = activity;
        List<String> productIds = new ArrayList<>();
        for (Gallery gallery : ContentManager.getInstance().getGalleries()) {
            if (gallery.getSku() != null) {
                productIds.add(gallery.getSku());
            }
        }
        billing = Billing.create(activity, activity.getString(R.string.billing_key), productIds, this,
                new ArrayList<String>());
    }

    /**
     * listener hears of the purchase only when it succeeds, or when the product is already owned
     * and the restored purchases hold it.
     */
    public void purchase(String sku, PurchaseListener listener) {
        pendingSku = sku;
        pendingListener = listener;
        billing.purchase(sku, activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        billing.onActivityResult(requestCode, resultCode, data);
    }

    public void dispose() {
        billing.dispose();
    }

    //----------------------------------------------------------------------------------------------
    // BillingListener
    //----------------------------------------------------------------------------------------------

    @Override
    public void onReady(boolean success) {
        if (success) {
            billing.restorePurchases();
        }
    }

    @Override
    public void onItemDataLoaded(boolean success) {
    }

    @Override
    public void onPurchaseResult(String sku, PurchaseResult result) {
        if (pendingSku == null || !pendingSku.equals(sku)) {
            return;
        }
        if (result == PurchaseResult.PRODUCT_ALREADY_OWNED) {
            // This answer carries no signed purchase: the listener waits for the restored ones.
            billing.restorePurchases();
            return;
        }
        PurchaseListener listener = pendingListener;
        pendingSku = null;
        pendingListener = null;
        if (result == PurchaseResult.SUCCESS && listener != null) {
            listener.onPurchased(sku);
        }
    }

    @Override
    public void onPurchaseUpdatesLoaded(boolean success) {
        if (!success) {
            return;
        }
        List<String> ownedSkus = new ArrayList<>();
        for (Purchase purchase : billing.getPurchases()) {
            ownedSkus.add(purchase.getSku());
        }
        for (Gallery gallery : ContentManager.getInstance().getGalleries()) {
            if (gallery.getSku() != null && ownedSkus.contains(gallery.getSku())) {
                gallery.unlock(activity);
            }
        }
        if (pendingSku != null && ownedSkus.contains(pendingSku)) {
            onPurchaseResult(pendingSku, PurchaseResult.SUCCESS);
        }
    }

    @Override
    public void onProductRevoked(String sku) {
    }

    @Override
    public void onProductRefunded(String sku) {
    }

    @Override
    public void onError(Exception error) {
        Log.w("BillingManager", "Billing error", error);
    }
}
