package com.ixlevia.photostudio.utils;

import android.app.Activity;

import com.ixlevia.photostudio.core.AppContext;

/**
 * Records that the user has bought something, which turns the ads off.
 */
public class PurchaseNotifier {
    public static void notifyPurchased(Activity activity) {
        // Stored as "1", the flag convention of the settings store.
        AppContext.getSettings().putString("IS_WAS_IAP", "1");
    }
}
