package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric SDK (crash-reporting kit loader), which no package registry serves. It
 * only notes the kits it is given; nothing is sent anywhere.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "Crash reporting stand-in: " + kits.length + " kit(s), nothing is reported");
    }
}
