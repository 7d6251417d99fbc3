// Stand-in for the LiteSuits AndroidUtil helper: a text report of the device's Build fields.
package com.litesuits.common.utils;

import android.os.Build;

public class AndroidUtil {
    public static String printSystemInfo() {
        StringBuilder sb = new StringBuilder("_______ SYSTEM_INFO _______");
        line(sb, "BRAND", Build.BRAND);
        line(sb, "MANUFACTURER", Build.MANUFACTURER);
        line(sb, "MODEL", Build.MODEL);
        line(sb, "PRODUCT", Build.PRODUCT);
        line(sb, "DEVICE", Build.DEVICE);
        line(sb, "HARDWARE", Build.HARDWARE);
        line(sb, "RELEASE", Build.VERSION.RELEASE);
        line(sb, "SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        line(sb, "DISPLAY", Build.DISPLAY);
        line(sb, "FINGERPRINT", Build.FINGERPRINT);
        line(sb, "TIME", String.valueOf(Build.TIME));
        return sb.toString();
    }

    private static void line(StringBuilder sb, String name, String value) {
        sb.append('\n').append(name);
        for (int i = name.length(); i < 20; i++) {
            sb.append(' ');
        }
        sb.append(':').append(value);
    }
}
