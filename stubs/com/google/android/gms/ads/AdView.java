/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads, not on Maven Central): a
 * plain View that loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad is served, so the listener is never told of a loaded ad.
     */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Always false here, since loadAd starts no request.
     */
    public boolean isLoading() {
        return false;
    }
}
