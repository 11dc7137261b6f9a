// Stand-in for Fabric's io.fabric.sdk.android.Kit: a plain stand-in, a kit does nothing here.
package io.fabric.sdk.android;

public abstract class Kit {
}
