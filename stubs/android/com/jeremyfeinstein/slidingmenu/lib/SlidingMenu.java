// Stand-in for the jfeinstein SlidingMenu: a view that moves the activity's content above a left menu layout and slides it open and shut.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    /**
     * Only LEFT is defined here, and setMode ignores its argument, so the menu is always on the
     * left; the real SlidingMenu also offers RIGHT and LEFT_RIGHT.
     */
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private int behindOffset;
    private int touchMode = TOUCHMODE_MARGIN;
    private boolean showing;
    private float downX;
    private float startTranslation;
    private boolean candidate;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        above = new FrameLayout(context);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        above.setBackground(a.getDrawable(0));
        a.recycle();
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Only the left menu is offered. */
    public void setMode(int mode) {
    }

    /**
     * Any value other than TOUCHMODE_FULLSCREEN acts as margin mode in this stub, so the real
     * class's TOUCHMODE_NONE would still let a drag from the left edge open the menu.
     */
    public void setTouchModeAbove(int mode) {
        touchMode = mode;
    }

    /** SLIDING_CONTENT: the content view's children move above the menu and this view takes their place. */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        // slideStyle and actionbarOverlay are ignored, so this always works as SLIDING_CONTENT;
        // the real class with SLIDING_WINDOW moves the whole decor view, action bar included,
        // instead.
        ViewGroup content = activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void toggle() {
        if (showing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        showing = true;
        behind.setVisibility(VISIBLE);
        above.animate().translationX(menuWidth()).setDuration(250).start();
    }

    public void showContent() {
        showing = false;
        above.animate().translationX(0).setDuration(250).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!showing) {
                    behind.setVisibility(INVISIBLE);
                }
            }
        }).start();
    }

    /** The menu covers the width less the behind offset. */
    private int menuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        behind.layout(0, 0, menuWidth(), bottom - top);
        if (showing && !dragging) {
            above.setTranslationX(menuWidth());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - behindOffset), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    /**
     * Closed, a sideways drag from the left margin (anywhere in full-screen mode) pulls the menu out; open,
     * the content strip still showing takes every touch: a tap closes, a drag moves it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startTranslation = above.getTranslationX();
                candidate = showing ? downX >= startTranslation
                        : touchMode == TOUCHMODE_FULLSCREEN || downX <= 24 * density();
                dragging = false;
                return showing && candidate;
            case MotionEvent.ACTION_MOVE:
                if (candidate && Math.abs(ev.getX() - downX) > 8 * density()) {
                    dragging = true;
                }
                return dragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!candidate) {
            return false;
        }
        float moved = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(moved) > 8 * density()) {
                    dragging = true;
                }
                if (dragging) {
                    behind.setVisibility(VISIBLE);
                    above.setTranslationX(Math.max(0, Math.min(menuWidth(), startTranslation + moved)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                candidate = false;
                if (!dragging) {
                    if (showing) {
                        showContent();
                    }
                } else if (above.getTranslationX() > menuWidth() / 2f) {
                    showMenu();
                } else {
                    showContent();
                }
                dragging = false;
                break;
        }
        return true;
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }
}
