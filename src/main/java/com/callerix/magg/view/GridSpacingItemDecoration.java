/*
 * A RecyclerView item decoration that works out each cell's insets from its adapter position
 * alone. It assumes items fill spanCount columns from left to right, one cell per span. The
 * column, position % spanCount, sets the left and right insets. The top inset depends only on
 * whether the item is in the first row.
 */
package com.callerix.magg.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal gaps between the cells of a grid of spanCount columns. With includeEdge the outer edges get
 * the same gap; without it only the gaps between cells are set.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    /**
     * Each column gives up a share of the gaps so every cell stays the same width. For example, 3
     * columns and 30 px with includeEdge give left/right insets of 30/10, 20/20 and 10/30.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view that is being removed or is not yet bound has no position, so its rect is left as
        // RecyclerView passed it.
        if (position == RecyclerView.NO_POSITION)
            return;
        int column = position % spanCount;

        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // Only the first row gets a top gap, while every row gets a bottom gap, so rows end up
            // one spacing apart rather than two.
            if (position < spanCount)
                outRect.top = spacing;
            outRect.bottom = spacing;
        } else {
            // For example, 3 columns and 30 px give left/right insets of 0/20, 10/10 and 20/0, so
            // each pair of neighbours is 20 + 10 = 30 apart.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // The top gap starts from the second row, so the first row sits flush with the top and
            // nothing is added at the bottom.
            if (position >= spanCount)
                outRect.top = spacing;
        }
    }
}
