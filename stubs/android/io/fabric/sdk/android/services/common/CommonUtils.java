// Stand-in for Fabric's CommonUtils: reports a misuse of the SDK in the log.
package io.fabric.sdk.android.services.common;

import io.fabric.sdk.android.Fabric;

public class CommonUtils {
    public static void logOrThrowIllegalStateException(String tag, String message) {
        Fabric.getLogger().e(tag, message);
    }
}
