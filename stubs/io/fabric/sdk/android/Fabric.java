// Stand-in for Fabric's io.fabric.sdk.android.Fabric: a plain stand-in for crash reporting set-up;
// it starts no kit and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    private Fabric() { }

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
