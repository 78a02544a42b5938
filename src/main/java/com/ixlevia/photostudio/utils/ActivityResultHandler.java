package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Handles a result delivered to an activity.
 */
public abstract class ActivityResultHandler {
    /**
     * Gets the arguments of Activity.onActivityResult; data may be null.
     */
    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
