/*
 * Full-screen popup offering five share targets. The constructor needs an Activity context; it
 * hides the soft keyboard, inflates the share layout as content and creates a ShareUtils with a
 * fixed title, text and link. showPopWin shows the window at the bottom of the decor view and
 * slides the inner panel up. Every click runs dismissPopWin, which slides the panel down and
 * closes the window only when that animation ends, and then dispatches the chosen share action.
 */
package me.welvelor.keyblu.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import me.welvelor.hekrsdk.util.ShareUtils;
import me.welvelor.keyblu.R;

public class SharePopu extends PopupWindow implements View.OnClickListener {
    private Activity activity;
    private View view_content;
    private LinearLayout ll_show;
    private ShareUtils shareUtils;

    public SharePopu(Context context) {
        super(context);
        // The cast throws ClassCastException for a context that is not an Activity; the activity
        // supplies the window, focus and input service used later.
        this.activity = (Activity) context;
        init();
        shareUtils = new ShareUtils(activity,"错诺流年","未知何时花见月，遥忆当年雨杏花","https://github.com/");
    }

    private void init() {
        closeKey();
        view_content = LayoutInflater.from(activity).inflate(R.layout.sharepopu, null);
        setTouchable(true);
        // Focusability together with a background drawable lets outside touches and the back key
        // dismiss the window.
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.FadeInPopWin);
        setContentView(view_content);
        // Filling the whole window in both directions means taps outside the panel land on
        // view_content and reach onClick.
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        initView();
    }

    private void initView() {
        // Both the full-screen content and the panel send their clicks to onClick.
        view_content.setOnClickListener(this);
        ll_show = view_content.findViewById(R.id.ll_show);
        ll_show.setOnClickListener(this);
        view_content.findViewById(R.id.iv_shareQQ).setOnClickListener(this);
        view_content.findViewById(R.id.iv_shareQZ).setOnClickListener(this);
        view_content.findViewById(R.id.iv_shareWX).setOnClickListener(this);
        view_content.findViewById(R.id.iv_shareWXC).setOnClickListener(this);
        view_content.findViewById(R.id.iv_shareWB).setOnClickListener(this);
    }

    /**
     * Does nothing when the popup is already showing, and returns this so the call can be chained.
     */
    public SharePopu showPopWin() {
        if (activity != null) {
            if (!isShowing()) {
                // Y runs from 1.0 to 0.0 of the panel's own height, so the panel starts one height
                // below its place and rises into it over 200 ms.
                TranslateAnimation trans = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                // The window is shown first so that ll_show is attached when its animation starts.
                showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                trans.setDuration(200);
                trans.setInterpolator(new AccelerateDecelerateInterpolator());
                ll_show.startAnimation(trans);
            }
        }
        return this;
    }

    public void dismissPopWin() {
        // Mirror of the show animation: Y goes from 0 to 1.0 of the panel height, accelerating as
        // it leaves.
        TranslateAnimation trans = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        trans.setDuration(200);
        trans.setInterpolator(new AccelerateInterpolator());
        trans.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // dismiss runs only at the end of the animation, so the panel stays visible while
                // it slides out; calling dismiss directly would cut the animation off.
                dismiss();
            }
        });
        ll_show.startAnimation(trans);

    }

    /**
     * Hides the soft keyboard only when the activity has a focused view, because that view's
     * window token is needed for the request.
     */
    public void closeKey() {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click starts the dismissal first, and the share call then runs while the panel
        // animates out.
        dismissPopWin();
        switch (v.getId()) {
            // A click on the panel itself only closes the popup.
            case R.id.ll_show:
                break;
            case R.id.iv_shareQQ:
                shareUtils.ShareQQ();
                break;
            case R.id.iv_shareQZ:
                shareUtils.shareToQzone();
                break;
            case R.id.iv_shareWX:
                // shareWx gets true here and false for iv_shareWXC; what the flag means is decided
                // inside ShareUtils.
                shareUtils.shareWx(true);
                break;
            case R.id.iv_shareWXC:
                shareUtils.shareWx(false);
                break;
            case R.id.iv_shareWB:
                shareUtils.shareWb();
                break;
            default:
                dismissPopWin();
                break;
        }
    }
}
