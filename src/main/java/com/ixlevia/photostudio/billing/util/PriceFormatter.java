package com.ixlevia.photostudio.billing.util;

import android.content.Context;

/**
 * Buy-button labels. The billing service in use knows no prices, so the label is the plain text.
 */
public class PriceFormatter {
    public static String getBuyText(Context context, String sku, int labelResId) {
        // The sku is not read, so every pack gets the same label.
        return context.getString(labelResId);
    }
}
