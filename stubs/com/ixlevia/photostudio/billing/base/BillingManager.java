/*
 * Stand-in for the store billing service (Google Play billing). There is no store here, so it
 * answers as for a user who has paid for nothing: setup succeeds, the purchase list is empty and
 * every purchase fails. Nothing here ever reports a purchase.
 */
package com.ixlevia.photostudio.billing.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingManager extends BillingHelper {
    public interface SetupListener {
        void onBillingSetupFinished();
    }

    public interface PurchaseListener {
        void onPurchaseUpdated(List<String> skus, boolean isChecked);

        void onPurchaseError();
    }

    private final List<PurchaseListener> listeners = new CopyOnWriteArrayList<>();
    private BillingCallback callback;
    private boolean released;

    public BillingManager(Activity activity) {
    }

    public void setup(SetupListener listener) {
        if (callback != null) {
            callback.onReady();
        }
        listener.onBillingSetupFinished();
    }

    public void addPurchaseListener(PurchaseListener listener) {
        listeners.add(listener);
    }

    public void removePurchaseListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setCallback(BillingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void purchase(Activity activity, String sku) {
        for (PurchaseListener listener : listeners) {
            listener.onPurchaseError();
        }
    }

    @Override
    public void release() {
        released = true;
        listeners.clear();
    }

    @Override
    public boolean isReady() {
        return !released;
    }

    @Override
    public void queryPurchases() {
        if (callback != null) {
            callback.onPurchasesChecked(new ArrayList<>(), false);
        }
    }
}
