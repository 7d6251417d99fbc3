package me.welvelor.keyblu.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import me.welvelor.keyblu.util.DensityUtils;

/**
 * A spinner in a dark rounded box over a transparent window, shown while a request runs.
 */
public class CustomProgress extends Dialog {

    public CustomProgress(Context context) {
        super(context);
    }

    /**
     * Shows a new progress dialog that a touch outside does not close.
     *
     * @param cancelable whether the back key closes it, calling cancelListener
     */
    public static CustomProgress show(Context context, boolean cancelable,
                                      DialogInterface.OnCancelListener cancelListener) {
        return show(context, cancelable, false, cancelListener);
    }

    /**
     * @param cancelable             whether the back key closes it
     * @param canceledOnTouchOutside whether a touch outside closes it (only when cancelable)
     */
    public static CustomProgress show(Context context, boolean cancelable, boolean canceledOnTouchOutside,
                                      DialogInterface.OnCancelListener cancelListener) {
        CustomProgress dialog = new CustomProgress(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progressBar = new ProgressBar(context);
        int padding = DensityUtils.dp2px(context, 20);
        progressBar.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(DensityUtils.dp2px(context, 8));
        progressBar.setBackground(background);
        dialog.setContentView(progressBar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
