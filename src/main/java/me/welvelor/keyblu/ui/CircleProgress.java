/*
 * Draws a spinner. onSizeChanged fits a square oval into the view, and onDraw strokes the full
 * ring plus, only while an animator exists, a 90 degree arc from startAngle. startAnim replaces
 * any running animator with one that moves startAngle from 0 to 360 at a constant rate and redraws
 * on each frame. stopAnim cancels it and redraws, so the arc disappears. Detaching from the window
 * stops the animation as well.
 */
package me.welvelor.keyblu.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.util.DensityUtils;

/**
 * A faint ring with a quarter arc that turns around it once a second between startAnim and
 * stopAnim.
 */
public class CircleProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator animator;
    /**
     * In degrees, clockwise from the three o'clock position, as Canvas arcs measure them.
     */
    private float startAngle;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = DensityUtils.dp2px(context, 4);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        // Black at alpha 0x22 (34 of 255, about 13%).
        ringPaint.setColor(0x22000000);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centred square inset by half the stroke, so the ring is not cut at the edges.
        float r = (Math.min(w, h) - ringPaint.getStrokeWidth()) / 2f;
        oval.set(w / 2f - r, h / 2f - r, w / 2f + r, h / 2f + r);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(oval, ringPaint);
        if (animator != null) {
            canvas.drawArc(oval, startAngle, 90, false, arcPaint);
        }
    }

    public void startAnim() {
        // Stopping first means repeated calls never leave two animators driving startAngle.
        stopAnim();
        animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
            // onDraw tests this null to leave the arc out.
            animator = null;
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops frame updates and redraws once the view has left the window.
        stopAnim();
    }
}
