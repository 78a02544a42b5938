/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android, the retired Fabric SDK, not on Maven
 * Central): the common type of the kits Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
    protected void onStart() {
    }
}
