/*
 * A single-method callback that carries the ViewHolder of the row to drag.
 */
package com.callerix.magg.view;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Called by an adapter when the user grabs a row, so the owner can start the ItemTouchHelper drag.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
