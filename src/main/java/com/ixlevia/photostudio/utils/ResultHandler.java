/*
 * ActivityResultHandler whose onActivityResult does nothing, so every request code, result code
 * and returned Intent is dropped.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Intent;

public class ResultHandler extends ActivityResultHandler {

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // results are ignored
    }
}
