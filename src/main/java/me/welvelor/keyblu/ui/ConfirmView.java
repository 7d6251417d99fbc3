/*
 * Draws a setup status in one of three looks chosen by animatedWithState. Each call cancels the
 * previous animator, resets value to 0 and starts a new one. Progressing gets a one-second linear
 * loop from 0 to 360. Success and Fail get a single 600 ms eased run from 0 to 1, with the paint
 * colour set to match. onDraw recomputes the circle from the current size on every frame. It then
 * strokes either a 270 degree arc starting at value, or a closing circle from the top plus the
 * tick or cross cut to the same share of its length.
 */
package me.welvelor.keyblu.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.util.DensityUtils;

/**
 * Shows how a device setup goes: a three-quarter arc spinning while Progressing; for Success or
 * Fail the circle closes while a tick or a cross is drawn in, in the success or fail colour.
 */
public class ConfirmView extends View {

    public enum State {
        Progressing, Success, Fail
    }

    /**
     * Until animatedWithState is first called, no animator runs and a still 270 degree arc from 0
     * is drawn.
     */
    private State state = State.Progressing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path mark = new Path();
    /**
     * Rebuilt on every frame from the part of mark drawn so far.
     */
    private final Path drawn = new Path();
    private ValueAnimator animator;
    /**
     * Progressing: the arc's start angle. Success and Fail: the share of circle and mark drawn,
     * 0 to 1.
     */
    private float value;

    public ConfirmView(Context context) {
        this(context, null);
    }

    public ConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtils.dp2px(context, 4));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public void animatedWithState(State state) {
        this.state = state;
        if (animator != null) {
            animator.cancel();
        }
        if (state == State.Progressing) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            animator = ValueAnimator.ofFloat(0, 360);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
        } else {
            paint.setColor(ContextCompat.getColor(getContext(),
                    state == State.Success ? R.color.config_success_device : R.color.config_fail_device));
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(600);
            animator.setInterpolator(new EaseInOutCubicInterpolator());
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // The new state starts from empty, not from the old state's last value.
        value = 0;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Inset by the full stroke width. For example, a 100 by 120 view with stroke 8 gives
        // cx=50, cy=60 and r=42.
        float r = Math.min(cx, cy) - paint.getStrokeWidth();
        oval.set(cx - r, cy - r, cx + r, cy + r);
        if (state == State.Progressing) {
            canvas.drawArc(oval, value, 270, false, paint);
            return;
        }
        // Starts at the top (-90) and sweeps clockwise. At value 0.5 it is a half circle down the
        // right side.
        canvas.drawArc(oval, -90, 360 * value, false, paint);
        mark.reset();
        if (state == State.Success) {
            mark.moveTo(cx - r * 0.45f, cy);
            mark.lineTo(cx - r * 0.1f, cy + r * 0.35f);
            mark.lineTo(cx + r * 0.5f, cy - r * 0.3f);
        } else {
            mark.moveTo(cx - r * 0.35f, cy - r * 0.35f);
            mark.lineTo(cx + r * 0.35f, cy + r * 0.35f);
            mark.moveTo(cx + r * 0.35f, cy - r * 0.35f);
            mark.lineTo(cx - r * 0.35f, cy + r * 0.35f);
        }
        // The mark is drawn stroke by stroke: the cross's second line starts once the first ends.
        PathMeasure measure = new PathMeasure(mark, false);
        float length = 0;
        // Adds up every contour's length. The tick has one contour; the cross has two equal
        // diagonals of about 0.99r each.
        do {
            length += measure.getLength();
        } while (measure.nextContour());
        // Rewinds the measure to the first contour for the second pass.
        measure.setPath(mark, false);
        float left = length * value;
        drawn.reset();
        do {
            // For example, a cross with r=40 has lines of about 39.6 each, 79.2 in all. At value
            // 0.75, left is 59.4: the first line is drawn in full, 19.8 remains, and half of the
            // second line is drawn. Passing true starts each piece with its own moveTo.
            measure.getSegment(0, Math.min(left, measure.getLength()), drawn, true);
            left -= measure.getLength();
        } while (left > 0 && measure.nextContour());
        canvas.drawPath(drawn, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops frame updates after the view leaves the window.
        if (animator != null) {
            animator.cancel();
        }
    }
}
