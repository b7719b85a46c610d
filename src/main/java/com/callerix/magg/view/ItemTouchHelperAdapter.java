/*
 * Three hooks that an ItemTouchHelper callback, such as SimpleItemTouchHelperCallback, calls with
 * adapter positions.
 */
package com.callerix.magg.view;

/**
 * An adapter whose rows an ItemTouchHelper callback can move and swipe away. onItemMove is called
 * for each step of a drag, onItemMoveDone once when the row is let go.
 */
public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onItemMoveDone();
}
