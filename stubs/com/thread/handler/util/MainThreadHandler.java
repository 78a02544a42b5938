/*
 * Stand-in for the main-thread handler library behind com.thread.handler.util.MainThreadHandler
 * (not on Maven Central): a Handler on the main looper.
 */
package com.thread.handler.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler extends Handler {
    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }
}
