package me.welvelor.keyblu.itemTouchHelper;

import android.support.v7.widget.RecyclerView;

/**
 * Reports a dragged item with its start position.
 */
public interface FolderItemTouchMoveListener {
    void onItemMoveOver(RecyclerView.ViewHolder viewHolder, int start);
}
