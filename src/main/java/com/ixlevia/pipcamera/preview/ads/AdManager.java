package com.ixlevia.pipcamera.preview.ads;

import android.content.Context;

/**
 * Interstitial ads. This build has no ads SDK that serves interstitials, so there is nothing to
 * prepare or request and no ad is ever shown.
 */
public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /**
     * Both methods do nothing, so callers need no ads state to call them.
     */
    public void initInterstitial(Context context) {
    }

    public void loadInterstitial() {
    }
}
