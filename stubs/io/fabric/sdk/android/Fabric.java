/*
 * Stand-in for io.fabric.sdk.android.Fabric (the retired Fabric SDK, not on Maven Central):
 * with(...) starts the kits it is given; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric instance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            for (Kit kit : kits) {
                kit.onStart();
            }
        }
        return instance;
    }
}
