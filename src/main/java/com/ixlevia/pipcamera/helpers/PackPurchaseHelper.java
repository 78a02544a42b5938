/*
 * Gates locked content behind a purchase. requestLockedContent either unlocks at once or shows a
 * buy dialog. Its buy button calls purchaseItem, which sets up billing, registers a purchase
 * listener and then launches the purchase for the pack's sku. On a confirmed purchase, the
 * registry marks the sku, saves and notifies, and the unlock callback runs.
 */
package com.ixlevia.pipcamera.helpers;

import android.app.Activity;
import android.content.Context;

import com.ixlevia.photostudio.billing.base.BillingManager;
import com.ixlevia.photostudio.billing.base.BillingManagerProvider;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.utils.AppConstants;
import com.ixlevia.photostudio.utils.PurchaseNotifier;
import com.ixlevia.photostudio.visual.activities.BaseActivity;
import com.ixlevia.photostudio.visual.components.ContentLock;
import com.ixlevia.photostudio.visual.components.CookiesRenderer;
import com.ixlevia.photostudio.visual.components.LockedContentHandler;
import com.ixlevia.pipcamera_ce.R;

import java.util.List;

public class PackPurchaseHelper extends LockedContentHandler {
	 /**
	  * Does nothing when the provider has no billing manager; the callback is then never called.
	  * The listener removes itself after either a result or an error, so each purchase attempt
	  * handles one update.
	  */
	 private static void purchaseItem(final Activity activity, BillingManagerProvider listener, String sku, final ContentLock.OnUnlockListener callback) {
		final BillingManager helper = listener.getBillingManager();
		if (helper != null) {
			helper.setup(new BillingManager.SetupListener() {
				@Override
				public void onBillingSetupFinished() {
					final BillingManager.PurchaseListener callback1 = new BillingManager.PurchaseListener() {
						@Override
						public void onPurchaseUpdated(List<String> purchases, boolean isChecked) {
							if (AppConstants.DEBUG_MODE) {
								System.out.println("::::onPurchaseUpdated");
							}
							// Only the first sku in the list is marked. The unlock callback fires
							// whenever the purchase is checked and the list is not empty, even if
							// markPurchased returns false; in that case only the save and the
							// notification are skipped.
							if (isChecked && !purchases.isEmpty()) {
								if (AppContext.getPackRegistry().markPurchased(purchases.get(0))) {
									AppContext.getPackRegistry().save();
									PurchaseNotifier.notifyPurchased(activity);
								}

								if (callback != null)
								    callback.onUnlocked();
							}
							helper.removePurchaseListener(this);
						}

						@Override
						public void onPurchaseError() {
							if (AppConstants.DEBUG_MODE) {
								System.out.println("::::onPurchaseError");
							}
							helper.removePurchaseListener(this);
						}
					};

					// The listener is added before purchase() starts, so the update cannot arrive
					// before anything is listening.
					helper.addPurchaseListener(callback1);
					helper.purchase(activity, sku);
				}
			});
		}
	}
	
	@Override
	public String getLockedMessage(Context context, int position) {
		String packName = AppContext.getPackRegistry().getPackName(position);
		// Puts the registry's name for the pack at this position into the short locked message.
		return context.getResources().getString(R.string.locked_content_message_short, packName);
	}

	@Override
	public void requestLockedContent(BaseActivity activity, int position, String packName, ContentLock.OnUnlockListener callback) {
		ContentPack package1 = AppContext.getPackRegistry().getPack(position);
		// Position 0 and unlocked packs call the callback at once, when one is given. Locked packs
		// get the buy dialog instead.
		if (position != 0 && package1.isLocked()) {
			showBuyDialog(activity, getLockedMessage(activity, position), position, packName, callback);
		} else if (callback != null) {
			callback.onUnlocked();
		}
	}

	@Override
	public void showBuyDialog(final BaseActivity activity, String message, int position, final String name, final ContentLock.OnUnlockListener callback) {
		// The pack is looked up once, when the dialog is built, and its sku is read when Buy is
		// tapped.
		final ContentPack contentPack = AppContext.getPackRegistry().getPack(position);

		CookiesRenderer.newBuilder(position).setMessage(message)
				.setNegativeButton(R.string.close).setPositiveButton(R.string.buy_now).setIcon(R.drawable.ic_alert_buy_icon).build().
				setListener(new CookiesRenderer.ButtonClickListener() {
					@Override
					public void onClick() {
						// The activity is passed twice, as the Activity and as the
						// BillingManagerProvider, so BaseActivity must implement
						// BillingManagerProvider for this to compile.
						purchaseItem(activity, activity, contentPack.getSku(), callback);
					}
				}).show(activity);
	}
}
