package com.ixlevia.photostudio.billing.base;

/**
 * An activity that hands out its billing object.
 */
public interface BillingManagerProvider {
    BillingManager getBillingManager();
}
