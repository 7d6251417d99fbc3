package me.welvelor.keyblu.itemTouchHelper;

import android.support.v7.widget.RecyclerView;

/**
 * Reports a dragged item dropped on the item at targetPosition.
 */
public interface FolderItemTouchMoveListener {
    void onItemMoveOver(RecyclerView.ViewHolder viewHolder, int targetPosition);
}
