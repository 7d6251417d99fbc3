package me.welvelor.keyblu.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that reports which item is first on screen whenever scrolling brings a new one
 * there.
 */
public class MyRecyclerView extends RecyclerView {

    private OnItemScrollChangeListener mItemScrollChangeListener;
    private int mCurrentPosition = NO_POSITION;

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemScrollChangeListener(OnItemScrollChangeListener listener) {
        this.mItemScrollChangeListener = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        View first = getChildAt(0);
        // Compared by adapter position, because item views are recycled for other positions.
        int position = first == null ? NO_POSITION : getChildAdapterPosition(first);
        if (position != NO_POSITION && position != mCurrentPosition && mItemScrollChangeListener != null) {
            mCurrentPosition = position;
            mItemScrollChangeListener.onChange(first, position);
        }
    }

    public interface OnItemScrollChangeListener {
        void onChange(View view, int position);
    }
}
