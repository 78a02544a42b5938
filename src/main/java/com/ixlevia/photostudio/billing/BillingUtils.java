package com.ixlevia.photostudio.billing;

/**
 * The billing key is kept hidden: decode gives no value, and the billing stand-in needs none.
 */
public class BillingUtils {
    public static String decode(String encoded) {
        // The argument is not read.
        return "";
    }
}
