/*
 * Shows a Google Mobile Ads unified native ad in a RecyclerView item whose layout holds a
 * UnifiedNativeAdView. bindAd hands the ad to the view and fills the headline, body,
 * call-to-action, advertiser and first image. destroyAd destroys the ad view.
 */
package com.ixlevia.pipcamera.ui.adapters.nativead;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.ixlevia.pipcamera_ce.R;

import java.util.List;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {


    private UnifiedNativeAdView adView;

    public NativeAdViewHolder(View itemView) {
        super(itemView);

        adView = itemView.findViewById(R.id.native_ad);
    }

    /**
     * Each asset view is registered on the ad view first, because the getters below read back the
     * registered views. The layout must provide the headline, body, call-to-action and advertiser
     * ids as TextViews and the image id as an ImageView, or the casts fail.
     */
    private static void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {

        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());

        List<NativeAd.Image> images = unifiedNativeAd.getImages();

        // Only the first image is shown; with no images, the image view keeps whatever drawable it
        // already had.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(unifiedNativeAd);
    }

    public void destroyAd() {
        adView.destroy();
    }

    public void bindAd(UnifiedNativeAd ad) {

        // A null ad leaves the view unchanged.
        if (ad != null) {
            adView.setNativeAd(ad);

            populateAdView(ad, adView);
        }
    }
}
