/*
 * Stand-in for the store billing service (the app's Google Play billing wrapper): the calls the
 * camera screen makes. BillingManager answers them.
 */
package com.ixlevia.photostudio.billing.base;

import android.app.Activity;

import java.util.List;

public abstract class BillingHelper {
    public interface BillingCallback {
        void onReady();

        void onPurchasesChecked(List<String> purchasedSkus, boolean updated);
    }

    public abstract void setCallback(BillingCallback callback);

    public abstract void purchase(Activity activity, String sku);

    public abstract void release();

    public abstract boolean isReady();

    public abstract void queryPurchases();
}
