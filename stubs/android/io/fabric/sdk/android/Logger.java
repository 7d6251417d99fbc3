// Stand-in for the Fabric Logger: writes Fabric's messages to android.util.Log.
package io.fabric.sdk.android;

public class Logger {
    public void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
