package com.callerix.magg.view;

/**
 * Told by the ItemTouchHelper callbacks while its items are dragged.
 */
public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onItemMoveDone();
}
