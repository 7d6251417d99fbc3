// Stand-in for the LiteSuits SdCardUtil helper: the path of the primary external storage.
package com.litesuits.common.utils;

import android.os.Environment;

public class SdCardUtil {
    public static String getNormalSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
