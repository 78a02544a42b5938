/*
 * Callbacks the blur presenter drives, covering controls, loading, placeholder, save results and
 * errors, plus the view size and preview transform it reads back.
 */
package com.ixlevia.pipcamera.mvp;

import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.pipcamera.data.ImageTransform;

public interface EditorView extends BaseView {

    void updateControls(float radius, boolean flipX, boolean flipY, boolean hasBackground);

    void onImageSaved(PhotoPath path);

    void onError(Exception e);

    void setProcessing(boolean b);

    void showLoading();

    void hideLoading();

    void showPlaceholder();

    ImageTransform getPreviewCookies();

    float getViewHeight();

    float getViewWidth();

}
