package com.ixlevia.photostudio.algorithm;

/**
 * Completion callback of one pixel task; width and height give the size of the output, which may
 * differ from the input's.
 */
public interface ImageCallback {
    void onComplete(int[] pixels, int width, int height);

    /**
     * Receives whatever the task threw.
     */
    void onError(Throwable t);
}
