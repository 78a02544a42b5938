/*
 * Callback contract through which a camera view reports readiness, errors, a preferred preview
 * size and flip changes.
 */
package com.ixlevia.pipcamera.callbacks;

import com.ixlevia.pipcamera.ui.components.CameraView;

public interface CameraEventListener {
    void onCameraReady();

    void onCameraError(String reason);

    void onPreviewSizePreferred(CameraView.PreferPreviewSize size);

    void onFlipStateChanged(boolean flipX, boolean flipY);
}
