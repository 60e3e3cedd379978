// Stand-in for Fabric's Kit, which no registry serves: a crash/analytics kit Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
