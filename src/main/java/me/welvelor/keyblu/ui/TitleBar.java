/*
 * Builds the bar in code rather than from XML: a back arrow pinned to the left edge at full height
 * and a centred, single-line title read from the layout's android:text, cut with an ellipsis when
 * too long. The arrow's click is passed to the BackListener given to setBack, which decides what
 * going back means.
 */
package me.welvelor.keyblu.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.util.DensityUtils;

/**
 * A screen's top bar: a back button on the left and the title, taken from the layout's
 * android:text, in the middle.
 */
public class TitleBar extends RelativeLayout {

    private BackListener backListener;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only android:text is asked for, so it sits at index 0; recycling right after reading
        // hands the pooled TypedArray back before any views are built.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence title = a.getText(0);
        a.recycle();

        ImageView iv_back = new ImageView(context);
        iv_back.setImageResource(R.drawable.ic_left_black);
        iv_back.setScaleType(ImageView.ScaleType.CENTER);
        iv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the button does nothing; every screen finishes in click().
                if (backListener != null) {
                    backListener.click();
                }
            }
        });
        // The arrow's touch area is 48 dp wide, e.g. 144 px at density 3, and as tall as the bar.
        addView(iv_back, new LayoutParams(DensityUtils.dp2px(context, 48), LayoutParams.MATCH_PARENT));

        TextView tv_title = new TextView(context);
        tv_title.setText(title);
        tv_title.setTextSize(18);
        tv_title.setTextColor(ContextCompat.getColor(context, R.color.text_color));
        tv_title.setSingleLine();
        tv_title.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title is centred on the whole bar, not on the space right of the arrow.
        params.addRule(CENTER_IN_PARENT);
        addView(tv_title, params);
    }

    /**
     * A later call replaces the earlier listener; passing null leaves the arrow inert.
     */
    public void setBack(BackListener backListener) {
        this.backListener = backListener;
    }

    public interface BackListener {
        void click();
    }
}
