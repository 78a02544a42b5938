/*
 * Stand-in for com.crashlytics.android.answers.Answers (the retired Fabric Answers kit, not on
 * Maven Central): an analytics kit that records nothing.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
