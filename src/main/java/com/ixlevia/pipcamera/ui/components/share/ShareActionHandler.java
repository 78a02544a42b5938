/*
 * Runs share actions on the current photo and counts an action as available when its target app is
 * installed. One object can therefore serve SocialView as both its click listener and its
 * availability checker. Clicks do nothing until setPhotoPath has stored a non-null path.
 */
package com.ixlevia.pipcamera.ui.components.share;

import android.content.Context;

import com.ixlevia.photostudio.data.PhotoPath;

/**
 * This class defines how to handle clicks on share buttons
 */
public class ShareActionHandler implements SocialView.OnSocialClickListener, ShareActionChecker {
    private final Context context;
    private PhotoPath photoPath;

    public ShareActionHandler(Context context) {
        this.context = context;
    }

    public void setPhotoPath(PhotoPath photoPath) {
        this.photoPath = photoPath;
    }

    @Override
    public void onSocialClick(SocialView.SocialAction action) {
        if (photoPath == null) {
            return;
        }

        // The action itself picks either the generic share or its own target package.
        action.share(context, photoPath);
    }

    @Override
    public boolean isActionAvailable(SocialView.SocialAction action) {
        return action.isInstalled(context);
    }
}
