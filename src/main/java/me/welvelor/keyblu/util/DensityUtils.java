package me.welvelor.keyblu.util;

import android.content.Context;

public class DensityUtils {

    /**
     * dp to pixels for the screen density, rounded to the nearest pixel, e.g. 25 dp at density 2
     * gives 50.
     */
    public static int dp2px(Context context, float dpVal) {
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
