/*
 * Draws a short-lived floating copy of each typed character on top of the normal EditText.
 * onTextChanged records one Biu per added character, with its text offset and a timestamp from the
 * animation clock, then invalidates. onDraw places each copy at its character's position taken
 * from the Layout, derives its progress from the elapsed time, and drops copies that have
 * finished. The bius list is the state the two callbacks share. onDraw keeps requesting frames
 * until that list is empty.
 */
package me.james.biuedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An EditText whose typed characters "biu": each new character also leaves a copy at its place
 * that flies up (biu_type flyup) or down (flydown) by the view's height, growing from
 * biu_text_start_size to that size times biu_text_scale and fading out over biu_duration ms, in
 * biu_text_color.
 */
public class BiuEditText extends EditText {

    /**
     * The biu_type value that sends copies upward; onDraw draws any other value downward.
     */
    private static final int FLY_UP = 0;

    private int biuColor;
    private float biuStartSize;
    private float biuScale;
    private int biuDuration;
    private int biuType;
    /**
     * One paint serves every copy. Its color is set once in the constructor, and only its text
     * size and alpha change per copy and per frame.
     */
    private final Paint biuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The flying copies; null while the super constructor runs, which may already set text.
     */
    private List<Biu> bius;

    public BiuEditText(Context context) {
        this(context, null);
    }

    public BiuEditText(Context context, AttributeSet attrs) {
        // Passing editTextStyle as the default style attribute keeps the platform EditText look
        // when no style is given.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public BiuEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BiuEditStyle);
        biuColor = a.getColor(R.styleable.BiuEditStyle_biu_text_color,
                ContextCompat.getColor(context, R.color.white));
        biuStartSize = a.getDimension(R.styleable.BiuEditStyle_biu_text_start_size,
                getResources().getDimension(R.dimen.biu_text_start_size));
        biuScale = a.getFloat(R.styleable.BiuEditStyle_biu_text_scale, 1.5f);
        biuDuration = a.getInt(R.styleable.BiuEditStyle_biu_duration, 600);
        biuType = a.getInt(R.styleable.BiuEditStyle_biu_type, FLY_UP);
        a.recycle();
        // The configured color may carry its own alpha; onDraw scales that alpha instead of
        // replacing it.
        biuPaint.setColor(biuColor);
        bius = new ArrayList<>();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only added characters fly; deletions do not.
        if (bius == null || lengthAfter <= lengthBefore) {
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        // Only characters beyond the replaced length fly. Typing "b" after "a" gives start 1,
        // before 0, after 1, so one copy at offset 1. Pasting "xyz" over one character at offset 2
        // gives start 2, before 1, after 3, so i runs over 3 and 4 and offset 2 gets no copy.
        for (int i = start + lengthBefore; i < start + lengthAfter; i++) {
            bius.add(new Biu(String.valueOf(text.charAt(i)), i, now));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (bius == null || bius.isEmpty() || layout == null) {
            return;
        }
        // This is the same clock that onTextChanged stamps, so subtracting a copy's startTime
        // gives the elapsed animation time.
        long now = AnimationUtils.currentAnimationTimeMillis();
        int length = getText().length();
        Iterator<Biu> iterator = bius.iterator();
        while (iterator.hasNext()) {
            Biu biu = iterator.next();
            // Progress runs from 0 to 1. With biuDuration 600 and 300 ms elapsed it is 0.5: the
            // copy has travelled half the view's height, its size is biuStartSize × 1.25 at scale
            // 1.5, and its alpha is half the configured alpha.
            float fraction = (now - biu.startTime) / (float) biuDuration;
            // A copy ends after its duration, or when its character was deleted meanwhile.
            if (fraction >= 1 || biu.offset >= length) {
                // Removing through the iterator lets the list shrink while it is being walked.
                iterator.remove();
                continue;
            }
            int line = layout.getLineForOffset(biu.offset);
            // Layout coordinates are relative to the text area, so the left compound padding and
            // the top extended padding move them into view coordinates.
            float x = getCompoundPaddingLeft() + layout.getPrimaryHorizontal(biu.offset);
            float y = getExtendedPaddingTop() + layout.getLineBaseline(line);
            float distance = fraction * getHeight();
            biuPaint.setTextSize(biuStartSize * (1 + (biuScale - 1) * fraction));
            biuPaint.setAlpha((int) (Color.alpha(biuColor) * (1 - fraction)));
            canvas.drawText(biu.text, x, biuType == FLY_UP ? y - distance : y + distance, biuPaint);
        }
        if (!bius.isEmpty()) {
            // Asks for another frame only while copies remain, so the redraw loop stops after the
            // last copy expires and starts again only when new text arrives.
            postInvalidateOnAnimation();
        }
    }

    /**
     * One flying copy: its single character, the offset at which it was typed, and its start time
     * on the animation clock.
     */
    private static class Biu {
        private final String text;
        private final int offset;
        private final long startTime;

        private Biu(String text, int offset, long startTime) {
            this.text = text;
            this.offset = offset;
            this.startTime = startTime;
        }
    }
}
