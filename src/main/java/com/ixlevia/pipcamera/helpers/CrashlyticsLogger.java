/*
 * Logger that forwards messages, keys and exceptions to Crashlytics once Fabric has been set up on
 * a background thread. Every method checks the initialized flag first, so anything logged before
 * setup finishes is silently dropped, not queued.
 */
package com.ixlevia.pipcamera.helpers;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.utils.Logger;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CrashlyticsLogger implements Logger {

    /**
     * Written by the setup thread and read by callers on other threads, hence volatile so they see
     * it once it is set.
     */
    private volatile boolean initialized;

    public CrashlyticsLogger(final Context context, boolean withNdk) {
        // Setup runs on a background thread, so the constructor returns before Fabric is ready;
        // the thread ends once setup is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> initCrashlytics(withNdk, context));
        executor.shutdown();
    }

    private void initCrashlytics(boolean withNdk, Context context) {
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .answers(new Answers())
                .core(new CrashlyticsCore.Builder().disabled(AppContext.isDebug()).build())
                .build();
        if (withNdk) {
            try {
                Fabric.with(context, crashlyticsKit, new CrashlyticsNdk());
            } catch (UnsatisfiedLinkError e) {
                // Without the native library the NDK kit cannot load, so Fabric is started with
                // the Java kit alone.
                Fabric.with(context, crashlyticsKit);
            }
        } else {
            Fabric.with(context, crashlyticsKit);
        }
        // Set only after Fabric.with returns; if setup throws, the flag stays false and every
        // logging method keeps returning early.
        initialized = true;
    }

    @Override
    public void log(String message) {
        if (!initialized) {
            return;
        }
        Crashlytics.log(message);
    }

    @Override
    public void setInt(String key, int value) {
        if (!initialized) {
            return;
        }
        Crashlytics.setInt(key, value);
    }

    @Override
    public void setString(String key, String value) {
        if (!initialized) {
            return;
        }
        Crashlytics.setString(key, value);
    }

    @Override
    public void setBool(String key, boolean value) {
        if (!initialized) {
            return;
        }
        Crashlytics.setBool(key, value);
    }

    @Override
    public void logException(Throwable throwable) {
        if (!initialized) {
            return;
        }
        Crashlytics.logException(throwable);
    }
}
