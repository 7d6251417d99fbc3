package me.welvelor.keyblu.util;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import me.welvelor.keyblu.R;

/**
 * Alert dialogs with a single OK button.
 */
public class HekrAlert {

    /**
     * Shows the message for a cloud error code under the app name.
     */
    public static void hekrAlert(Activity activity, int errorCode) {
        hekrAlert(activity, activity.getString(R.string.app_name), HekrCommandUtil.errorCode2Msg(errorCode));
    }

    public static void hekrAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.positive_button, null)
                .create().show();
    }
}
