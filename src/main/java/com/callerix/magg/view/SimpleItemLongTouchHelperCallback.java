/*
 * Keeps all of its parent's movement rules and adapter calls and changes only
 * isLongPressDragEnabled. Drags can therefore also start from a long press.
 */
package com.callerix.magg.view;

/**
 * Like SimpleItemTouchHelperCallback, but a long press on an item starts its drag.
 */
public class SimpleItemLongTouchHelperCallback extends SimpleItemTouchHelperCallback {

    public SimpleItemLongTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        super(adapter);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }
}
