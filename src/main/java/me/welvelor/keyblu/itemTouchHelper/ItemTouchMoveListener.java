package me.welvelor.keyblu.itemTouchHelper;

import android.support.v7.widget.RecyclerView;

/**
 * Interface to notify a {@link ItemTouchHelper.Callback} that it has moved an
 * item.
 */
public interface ItemTouchMoveListener {

	/**
	 * Called when an item has been dragged far enough to trigger a move. This is called every time
	 * an item is shifted, and <strong>not</strong> at the end of a "drop" event.<br/>
	 * <br/>
	 * Implementations should call {@link RecyclerView.Adapter#notifyItemMoved(int, int)} after
	 * adjusting the underlying data to reflect this move.
	 *
	 */
	void onItemMoveOver(RecyclerView.ViewHolder viewHolder, int fromPosition, int toPosition);
}
