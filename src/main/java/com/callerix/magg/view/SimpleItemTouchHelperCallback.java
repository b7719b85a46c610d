/*
 * An ItemTouchHelper.Callback that forwards drag events to an ItemTouchHelperAdapter. Each onMove
 * passes the dragged and target positions to onItemMove, and clearView calls onItemMoveDone once
 * the gesture is over. Dragging is allowed in all four directions, and no swipe direction is
 * given.
 */
package com.callerix.magg.view;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drags list items in any direction and tells the adapter each step of the move and when the drag
 * ends. A drag starts only when the adapter asks for it through ItemTouchHelper.startDrag; items are
 * not swiped away.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter adapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
        // With swipe flags of 0, ItemTouchHelper has no swipe direction to act on.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Positions are read as each step happens, so a drag across several rows arrives as a
        // chain of calls, such as 2 to 3 and then 3 to 4.
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the item now sits at the target's position. The
        // adapter has to reflect the move, or the next step reports positions that no longer
        // match.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    /**
     * Runs once the dragged item has settled.
     */
    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // This also runs for an item that is only picked up and dropped in place, so
        // onItemMoveDone can arrive with no onItemMove before it.
        super.clearView(recyclerView, viewHolder);
        adapter.onItemMoveDone();
    }
}
