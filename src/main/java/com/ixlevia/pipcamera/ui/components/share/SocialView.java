/*
 * Shows a row of share buttons, each tagged with a SocialAction, forwards clicks to an
 * OnSocialClickListener and hides the buttons that the ShareActionChecker rejects. For each
 * target, SocialAction holds an app URI, a web URI and a package name, and it shares or opens
 * pages through GalleryPicker. init inflates and binds the layout and tags the buttons. setAdapter
 * then stores the checker and refreshes visibility, and updateButtons can refresh it again later.
 */
package com.ixlevia.pipcamera.ui.components.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.pipcamera.helpers.GalleryPicker;
import com.ixlevia.pipcamera.helpers.ViewUtils;
import com.ixlevia.pipcamera_ce.R;

public class SocialView extends FrameLayout implements View.OnClickListener {
    @BindView(R.id.facebook)
    View uiFaceBook;

    @BindView(R.id.twitter)
    View uiTwitter;

    @BindView(R.id.instagram)
    View uiInstagram;

    @BindView(R.id.whatsapp)
    View uiWhatsapp;

    @BindView(R.id.vk)
    View uiVK;

    @BindView(R.id.share)
    View uiShare;

    @BindView(R.id.viewShareLayout)
    LinearLayout viewShareLayout;

    private View view;

    /**
     * WHATSAPP has no links, and SHARE has neither links nor a package.
     */
    public enum SocialAction {
        FACEBOOK("https://www.facebook.com/pg/sampleapps/home/", "https://www.facebook.com/sampleapps", "com.facebook.katana"),
        FACEBOOK_LITE("https://www.facebook.com/pg/sampleapps/home/", "https://www.facebook.com/sampleapps", "com.facebook.lite"),

        INSTAGRAM("http://instagram.com/_u/sampleapps", "https://instagram.com/sampleapps", "com.instagram.android"),
        TWITTER("twitter://user?user_id=10000000", "https://twitter.com/sampleapps", "com.twitter.android"),
        WHATSAPP(null, null, "com.whatsapp"),
        VK("vk://vk.com/public10000000", "http://vk.com/public10000000", "com.vkontakte.android"),
        SHARE(null, null, null);

        private final String appUri;
        private final String webUri;
        private final String pkg;

        SocialAction(String appUri, String webUri, String pkg) {
            this.appUri = appUri;
            this.webUri = webUri;
            this.pkg = pkg;
        }

        public void share(Context context, PhotoPath photoPath) {
            // SHARE uses a generic share with no target. Every other constant sends the image to
            // its own package.
            if (this == SHARE) {
                GalleryPicker.shareImage(context, photoPath);
            } else {
                GalleryPicker.shareImageToPackage(context, pkg, photoPath);
            }
        }

        public boolean hasLink() {
            return appUri != null || webUri != null;
        }

        public boolean isInstalled(Context context) {
            // SHARE always counts as available. The others need their package to be installed.
            return this == SHARE || GalleryPicker.isPackageInstalled(context, pkg);
        }

        public boolean canHandleView(Context context) {
            // Checks the app URI when it is set and falls back to the web URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri != null ? appUri : webUri));
            return GalleryPicker.canHandleIntent(context, intent, pkg);
        }

        public void openPage(Context context) {
            // First tries the app URI pinned to the package. If that cannot be handled, it opens
            // the web URI, pinned to the package only when the package can handle it and otherwise
            // left to any handler.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
            if (GalleryPicker.canHandleIntent(context, intent, pkg)) {
                intent.setPackage(pkg);
                context.startActivity(intent);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
                if (GalleryPicker.canHandleIntent(context, intent, pkg)) {
                    intent.setPackage(pkg);
                }
                context.startActivity(intent);
            }
        }
    }

    public interface OnSocialClickListener {
        void onSocialClick(SocialView.SocialAction action);
    }

    protected OnSocialClickListener clickListener;

    private ShareActionChecker availability;

    public SocialView(Context context) {
        super(context);
        init(context, null);
    }

    public SocialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SocialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Passing this view as the parent with attach set to true makes the share layout a child
        // of this FrameLayout, so ButterKnife can then find the buttons inside it.
        view = LayoutInflater.from(context).inflate(R.layout.view_share, SocialView.this, true);
        ButterKnife.bind(this, view);

        // handle clicks
        ViewUtils.setOnClickListener(this, uiFaceBook, uiTwitter, uiInstagram, uiWhatsapp, uiVK, uiShare);

        // use Facebook Lite only when the regular app cannot open the page but Lite can
        uiFaceBook.setTag(!SocialAction.FACEBOOK.canHandleView(getContext()) && SocialAction.FACEBOOK_LITE.canHandleView(getContext())
                ? SocialAction.FACEBOOK_LITE : SocialAction.FACEBOOK);
        // onClick and setUpShareButtons both read these tags, so a button without a SocialAction
        // tag never reaches the listener.
        uiInstagram.setTag(SocialAction.INSTAGRAM);
        uiTwitter.setTag(SocialAction.TWITTER);
        uiWhatsapp.setTag(SocialAction.WHATSAPP);
        uiVK.setTag(SocialAction.VK);
        uiShare.setTag(SocialAction.SHARE);
    }

    private void setViewVisible(View v, boolean visible) {
        ViewParent parent = v.getParent();
        (parent instanceof View ? (View) parent : v).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setUpShareButtons(View... views) {
        for (View v : views) {
            // The checker is asked once per button, using the action stored in that button's tag.
            Boolean available = availability != null ? availability.isActionAvailable((SocialAction) v.getTag()) : null;
            setViewVisible(v, available);
        }
    }

    /**
     * Can be called again, for example after apps are installed or removed, to re-check every
     * button.
     */
    public void updateButtons() {
        setUpShareButtons(uiFaceBook, uiInstagram, uiTwitter, uiVK, uiWhatsapp, uiShare);
    }

    public void setTransparentBackground() {
        viewShareLayout.setBackgroundColor(getResources().getColor(R.color.share_transparent));
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Only views tagged with a SocialAction are forwarded. With no listener set, clicks are
        // dropped.
        if (tag != null && tag instanceof SocialAction) {
            if (clickListener != null) {
                clickListener.onSocialClick((SocialAction) tag);
            }
        }
    }

    public void setAdapter(ShareActionChecker availability) {
        // A null checker is ignored, so the previous checker and the current visibility stay as
        // they were.
        if (availability == null) {
            return;
        }

        this.availability = availability;
        updateButtons();
    }

    public void setOnSocialClickListener(OnSocialClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
