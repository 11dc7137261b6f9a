// Stand-in for com.crashlytics.android.Crashlytics: a plain stand-in crash reporting kit that does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
