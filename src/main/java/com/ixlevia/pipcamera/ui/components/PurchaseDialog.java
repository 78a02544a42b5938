/*
 * Shows a purchase dialog for one content pack and reports the user's choice through
 * PurchaseListener. show2 inflates the layout and shows the AlertDialog at once, then fills in the
 * banner, name, description and two buttons using the pack registry and the given pack id. Each
 * button calls a private handler, which notifies the listener when one is given and then dismisses
 * the same dialog.
 */
package com.ixlevia.pipcamera.ui.components;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.photostudio.billing.util.PriceFormatter;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.pipcamera_ce.R;

public class PurchaseDialog {
    public interface PurchaseListener {
        void onBuy();

        void onWatch();
    }

    /**
     * The dialog is shown before its views are filled in, because the inflated content is already
     * its view and later setText calls update what is on screen. isWatchVisible changes both the
     * description text and the label of the negative button.
     */
    public static void show2(Context context, int packId, boolean isWatchVisible, PurchaseListener purchaseListener) {
        View content = View.inflate(context, R.layout.purchase_dialog, null);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(content)
                .show();

        ImageView preview = (ImageView) content.findViewById(R.id.banner);
        String bannerUrl = AppContext.getPackRegistry().getPackBanner(packId);
        // The banner is centre-cropped, shown without a fade-in and never written to Glide's disk
        // cache.
        Glide.with(context).load(bannerUrl).apply(new RequestOptions().dontAnimate().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE)).into(preview);
        ((TextView) content.findViewById(R.id.name)).setText(AppContext.getPackRegistry().getPackName(packId));
        TextView description = (TextView) content.findViewById(R.id.description);
        String descText = context.getResources().getString(R.string.purchase_message);
        if (isWatchVisible) {
            // With the watch option on, the extra text goes after the base message, separated by
            // one space.
            descText = String.format("%s %s", descText, context.getResources().getString(R.string.dialog_buyorwatch_desc));
        }
        description.setText(descText);

        TextView watchButton = (TextView) content.findViewById(R.id.negative_btn);
        if (isWatchVisible) {
            watchButton.setText(R.string.dialog_buyorwatch_btn_watch);
        } else {
            watchButton.setText(R.string.common_cancel);
        }

        // This button reports onWatch in both modes, including when its label is the cancel
        // string.
        watchButton.setOnClickListener((view) -> onWatchClick(purchaseListener, dialog, view));

        TextView positiveButton = (TextView) content.findViewById(R.id.positive_btn);
        // PriceFormatter builds the buy label from the pack's SKU and the purchase_buy string.
        positiveButton.setText(PriceFormatter.getBuyText(context, AppContext.getPackRegistry().getPack(packId).getSku(), R.string.purchase_buy));
        positiveButton.setOnClickListener((view) -> onBuyClick(purchaseListener, dialog, view));
    }

    private static void onBuyClick(PurchaseListener purchaseListener, AlertDialog dialog, View view) {
        // The listener may be null, and the dialog is dismissed in either case, after the callback
        // has run.
        if (purchaseListener != null) {
            purchaseListener.onBuy();
        }
        dialog.dismiss();
    }

    private static void onWatchClick(PurchaseListener purchaseListener, AlertDialog dialog, View view) {
        if (purchaseListener != null) {
            purchaseListener.onWatch();
        }
        dialog.dismiss();
    }
}
