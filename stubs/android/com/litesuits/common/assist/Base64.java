// Stand-in for the LiteSuits Base64 helper: encodes through android.util.Base64.
package com.litesuits.common.assist;

public class Base64 {
    public static final int DEFAULT = android.util.Base64.DEFAULT;

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
