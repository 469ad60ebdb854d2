/*
 * Stand-in for io.fabric.sdk.android.Kit, the base of the crash-reporting kits that
 * Fabric.with takes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
