package me.welvelor.keyblu.itemTouchHelper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import me.welvelor.keyblu.adapter.DevicesAndFolderAdapter;

/**
 * Drag and drop on the home grid. A long press starts a drag. Moving an item across others
 * reorders the grid; holding a device over the middle of another device or of a folder marks
 * that item, and dropping it there puts the device into a folder. Swiping is off.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final DevicesAndFolderAdapter adapter;
    private final OnStartDragListener onStartDragListener;
    /**
     * The item the dragged device would go into if dropped now, or null.
     */
    private RecyclerView.ViewHolder overHolder;

    public ItemTouchHelperCallback(DevicesAndFolderAdapter adapter, OnStartDragListener onStartDragListener) {
        this.adapter = adapter;
        this.onStartDragListener = onStartDragListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Groups stay at the end of the grid, so they are neither dragged nor passed over.
        if (!adapter.isDraggable(viewHolder.getAdapterPosition())) {
            return 0;
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return adapter.isDraggable(target.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // While a device hovers over a folder target the grid stays still, so the target does not
        // slide away from under it.
        if (overHolder != null) {
            return false;
        }
        adapter.onItemMoveOver(source, source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            ((ItemTouchHelperViewHolderListener) viewHolder).onItemSelected();
            // The listener calls ItemTouchHelper.startDrag for this holder again, which returns at
            // once because the holder is already the dragged one.
            onStartDragListener.onStartDrag(viewHolder);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Only the finger's own drag counts, not the animation back after the drop.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive) {
            setOverHolder(findOverHolder(recyclerView, viewHolder, dX, dY));
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ((ItemTouchHelperViewHolderListener) viewHolder).onItemClear();
        if (overHolder != null) {
            int targetPosition = overHolder.getAdapterPosition();
            setOverHolder(null);
            adapter.onItemMoveOver(viewHolder, targetPosition);
        }
        onStartDragListener.onEndDrag(viewHolder);
    }

    /**
     * The item whose middle (the inner half of its width and height) holds the centre of the
     * dragged view, if the dragged item may go into it.
     */
    private RecyclerView.ViewHolder findOverHolder(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY) {
        View dragged = viewHolder.itemView;
        float x = dragged.getLeft() + dX + dragged.getWidth() / 2f;
        float y = dragged.getTop() + dY + dragged.getHeight() / 2f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child == dragged) {
                continue;
            }
            if (Math.abs(x - (child.getLeft() + child.getWidth() / 2f)) < child.getWidth() / 4f
                    && Math.abs(y - (child.getTop() + child.getHeight() / 2f)) < child.getHeight() / 4f) {
                RecyclerView.ViewHolder target = recyclerView.getChildViewHolder(child);
                return adapter.canPutIntoFolder(viewHolder.getAdapterPosition(), target.getAdapterPosition()) ? target : null;
            }
        }
        return null;
    }

    private void setOverHolder(RecyclerView.ViewHolder holder) {
        if (holder == overHolder) {
            return;
        }
        if (overHolder != null) {
            ((ItemTouchHelperViewHolderListener) overHolder).onItemClear();
        }
        overHolder = holder;
        if (holder != null) {
            ((ItemTouchHelperViewHolderListener) holder).onItemSelected();
        }
    }
}
