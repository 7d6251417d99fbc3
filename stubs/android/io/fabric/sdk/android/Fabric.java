// Stand-in for the Fabric entry point (Twitter sign-in): starts the kits given to with() and holds the shared logger.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Logger LOGGER = new Logger();

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart();
        }
        return new Fabric();
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
