package com.ixlevia.pipcamera.callbacks;

public interface StatusListener {
    void onStatusUpdated(String message);

    void onStatusShown(String message);

    void onStatusHidden();

    void onStatusCleared();
}
