/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads, not on Maven Central).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
