// Stand-in for the LiteSuits Toastor utility: shows short or long toasts through one reused Toast.
package com.litesuits.common.assist;

import android.content.Context;
import android.widget.Toast;

public class Toastor {
    private final Context context;
    private Toast toast;

    public Toastor(Context context) {
        this.context = context;
    }

    public void showSingletonToast(int resId) {
        show(context.getString(resId), Toast.LENGTH_SHORT);
    }

    public void showSingletonToast(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public void showSingleLongToast(int resId) {
        show(context.getString(resId), Toast.LENGTH_LONG);
    }

    public void showSingleLongToast(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    /** A new message replaces the one on screen instead of queueing behind it. */
    private void show(String text, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context, text, duration);
        } else {
            toast.setText(text);
            toast.setDuration(duration);
        }
        toast.show();
    }
}
