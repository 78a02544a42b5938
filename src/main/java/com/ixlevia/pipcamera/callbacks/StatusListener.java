/*
 * Callback for capture progress: start, failure, picture ready, and save start with a key.
 */
package com.ixlevia.pipcamera.callbacks;

public interface StatusListener {
    void onSaveStarted(String saveKey);

    void onCaptureFailed(String reason);

    void onPictureReady();

    void onCaptureStarted();
}
