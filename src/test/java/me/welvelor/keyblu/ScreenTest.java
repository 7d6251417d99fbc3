/*
 * Reads what screens show and drives their lists, on top of the cloud and login helpers of
 * CloudTest.
 */
package me.welvelor.keyblu;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

/** CloudTest with readers for lists and screens. */
public abstract class ScreenTest extends CloudTest {

    /** Each item as "name|tv_online text". */
    protected static List<String> entries(RecyclerView rv, int nameId) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter a = rv.getAdapter();
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            // Binding each position into a new holder reads the items without any layout, so rows
            // off screen are read too; a null adapter gives an empty list.
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            View state = h.itemView.findViewById(R.id.tv_online);
            // For a name Lamp and a state online the entry is "Lamp|online"; an item without
            // tv_online gives just the name.
            out.add(text(h.itemView, nameId) + (state == null ? "" : "|" + ((TextView) state).getText()));
        }
        return out;
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static void layout(RecyclerView rv) {
        // Exact specs give the list a fixed size of 480 by 20000 pixels, so its rows can be laid
        // out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
    }

    /** A slow finger drag (no fling). */
    protected static void drag(View v) {
        long t = SystemClock.uptimeMillis();
        // The finger moves 30 px over 2 s, too slow to count as a fling.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, 280, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 270, 0));
    }
}
