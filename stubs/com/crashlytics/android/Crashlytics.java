/*
 * Stand-in for com.crashlytics.android.Crashlytics (the retired Crashlytics SDK, not on Maven
 * Central): once started through Fabric.with and not disabled, its reports go to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static volatile boolean enabled;

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart() {
        enabled = core == null || !core.isDisabled();
    }

    /**
     * Messages and keys go to logcat here, while the Crashlytics SDK attaches them to its crash
     * reports.
     */
    public static void log(String message) {
        if (enabled) Log.i(TAG, message);
    }

    public static void setInt(String key, int value) {
        if (enabled) Log.i(TAG, key + "=" + value);
    }

    public static void setString(String key, String value) {
        if (enabled) Log.i(TAG, key + "=" + value);
    }

    public static void setBool(String key, boolean value) {
        if (enabled) Log.i(TAG, key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        if (enabled) Log.e(TAG, "non-fatal", throwable);
    }

    public static class Builder {
        private CrashlyticsCore core;

        /**
         * The Answers kit passed in is dropped here.
         */
        public Builder answers(Answers answers) {
            return this;
        }

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
