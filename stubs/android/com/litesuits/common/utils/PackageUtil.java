// Stand-in for the LiteSuits PackageUtil helper: reads this app's package info and version code.
package com.litesuits.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtil {
    /** Null if the package manager does not know this app. */
    public static PackageInfo getAppPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** -1 if the package info cannot be read. */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getAppPackageInfo(context);
        return info == null ? -1 : info.versionCode;
    }
}
