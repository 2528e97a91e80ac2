/*
 * Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK (not served by any package
 * repository). A kit is a service that Fabric.with starts; Crashlytics is the only one the code uses.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
