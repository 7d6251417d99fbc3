package me.welvelor.hekrsdk.util;

import android.content.Context;

/**
 * The app's language as the cloud codes it: 1 for Chinese, 2 for anything else (English).
 */
public class HekrCodeUtil {

    public static int getLanguage(Context context) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage()) ? 1 : 2;
    }
}
