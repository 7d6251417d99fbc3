// Stand-in for the LiteSuits android.log.Log wrapper: writes to android.util.Log.
package com.litesuits.android.log;

public class Log {
    private static final String DEFAULT_TAG = "Log";

    public static int i(String msg) {
        return android.util.Log.i(DEFAULT_TAG, String.valueOf(msg));
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, String.valueOf(msg));
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, String.valueOf(msg));
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, String.valueOf(msg));
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, String.valueOf(msg));
    }
}
