// Stand-in for Fabric (crash reporting host, not served): starts the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric instance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            for (Kit kit : kits) {
                kit.start(context.getApplicationContext());
            }
        }
        return instance;
    }
}
