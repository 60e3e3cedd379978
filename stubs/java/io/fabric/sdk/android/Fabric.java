// Stand-in for Fabric, which no registry serves: starting kits does nothing, so no crash report
// is sent anywhere and the app runs on.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
