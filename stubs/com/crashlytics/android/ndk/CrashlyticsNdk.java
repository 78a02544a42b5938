/*
 * Stand-in for com.crashlytics.android.ndk.CrashlyticsNdk (the retired Crashlytics NDK kit, not
 * on Maven Central): no native crash capture.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
