/*
 * A RecyclerView layout manager that puts item n at row n / totalColumnCount and column n %
 * totalColumnCount, and scrolls on both axes. onLayoutChildren measures item 0 to fix the cell
 * pitch, clamps the stored offsets and then calls fill. The two scroll methods move scrollX or
 * scrollY within range and call fill again. fill rebuilds the attached set from scratch on every
 * pass. cellWidth, cellHeight and the two offsets are the only shared state, and the scroll limits
 * depend on the cell size taken in the latest layout pass.
 */
package com.callerix.magg.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays items out row by row in a grid of a fixed number of columns that scrolls both ways. Every
 * cell takes the size of the first item; only the cells in view are attached.
 */
public class FixedGridLayoutManager extends RecyclerView.LayoutManager {
    /**
     * setTotalColumnCount never lets this drop below 1, which keeps rowCount and the position
     * arithmetic from dividing by zero.
     */
    private int totalColumnCount = 1;
    private int cellWidth;
    private int cellHeight;
    /**
     * Pixel offsets of the viewport from the grid's top-left corner. Each stays between 0 and its
     * maxScroll value.
     */
    private int scrollX;
    private int scrollY;

    public void setTotalColumnCount(int count) {
        totalColumnCount = Math.max(1, count);
        // This leads to onLayoutChildren, which re-clamps the offsets for the new column count.
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no items there is nothing to measure, so every view is recycled and the offsets go
        // back to 0.
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            scrollX = 0;
            scrollY = 0;
            return;
        }

        // The first item sets the pitch of the grid.
        detachAndScrapAttachedViews(recycler);
        // Item 0's size sets the spacing for every cell. Other items are laid out at their own
        // size from that spacing, so a larger item overlaps the next cell and a smaller one leaves
        // a gap.
        View first = recycler.getViewForPosition(0);
        addView(first);
        measureChildWithMargins(first, 0, 0);
        cellWidth = getDecoratedMeasuredWidth(first);
        cellHeight = getDecoratedMeasuredHeight(first);
        // Scrapped again so that fill can re-add it at its real place, or recycle it if it is out
        // of view.
        detachAndScrapView(first, recycler);

        // Fewer items or a larger view can lower the maximum. For example, if maxScrollY falls
        // from 500 to 200, a scrollY of 450 is pulled back to 200.
        scrollX = Math.min(scrollX, maxScrollX(state));
        scrollY = Math.min(scrollY, maxScrollY(state));
        fill(recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Clamps dx so that scrollX stays in [0, maxScrollX]. With scrollX 100 and a maximum of
        // 300, dx 500 gives 200 and dx -150 gives -100.
        int consumed = Math.max(-scrollX, Math.min(dx, maxScrollX(state) - scrollX));
        // Returning 0 reports that nothing was consumed and skips a needless refill.
        if (consumed == 0)
            return 0;
        scrollX += consumed;
        fill(recycler, state);
        return consumed;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Same clamp as the horizontal case, applied to scrollY and maxScrollY.
        int consumed = Math.max(-scrollY, Math.min(dy, maxScrollY(state) - scrollY));
        if (consumed == 0)
            return 0;
        scrollY += consumed;
        fill(recycler, state);
        return consumed;
    }

    private int rowCount(RecyclerView.State state) {
        // Ceiling division: 10 items in 3 columns give (10 + 2) / 3 = 4 rows.
        return (state.getItemCount() + totalColumnCount - 1) / totalColumnCount;
    }

    private int visibleWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int visibleHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int maxScrollX(RecyclerView.State state) {
        // A grid with fewer items than columns is only as wide as those items. For example, 2
        // items in 4 columns of 100 px inside 150 px can scroll at most 200 - 150 = 50.
        int columns = Math.min(totalColumnCount, state.getItemCount());
        return Math.max(0, columns * cellWidth - visibleWidth());
    }

    private int maxScrollY(RecyclerView.State state) {
        // Never negative, so content smaller than the viewport cannot scroll.
        return Math.max(0, rowCount(state) * cellHeight - visibleHeight());
    }

    /**
     * Attaches the cells that overlap the visible area at the current offsets; the others go back
     * to the recycler.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        // Before a cell has been measured, or when item 0 has zero size, nothing is attached. This
        // also keeps the divisions below from dividing by zero.
        if (cellWidth <= 0 || cellHeight <= 0)
            return;

        // Integer division maps pixels to cells. With cellWidth 100, scrollX 150 and a width of
        // 300, columns 1 to (150 + 299) / 100 = 4 are shown, capped at the last column.
        int firstColumn = scrollX / cellWidth;
        int lastColumn = Math.min(totalColumnCount - 1, (scrollX + visibleWidth() - 1) / cellWidth);
        int firstRow = scrollY / cellHeight;
        int lastRow = Math.min(rowCount(state) - 1, (scrollY + visibleHeight() - 1) / cellHeight);

        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int position = row * totalColumnCount + column;
                // Only the last row can be partial. Positions grow with the column, so once one is
                // past the end the rest of the row is too.
                if (position >= state.getItemCount())
                    break;
                View child = recycler.getViewForPosition(position);
                addView(child);
                measureChildWithMargins(child, 0, 0);
                // Subtracting the offset turns grid coordinates into view coordinates, so a cell
                // partly scrolled off gets a negative left or top.
                int left = getPaddingLeft() + column * cellWidth - scrollX;
                int top = getPaddingTop() + row * cellHeight - scrollY;
                layoutDecoratedWithMargins(child, left, top,
                        left + getDecoratedMeasuredWidth(child), top + getDecoratedMeasuredHeight(child));
            }
        }

        // Whatever fill did not reattach is still scrap. The list is copied to an array first
        // because recycleView takes each holder out of that same list.
        for (RecyclerView.ViewHolder holder : recycler.getScrapList().toArray(new RecyclerView.ViewHolder[0])) {
            recycler.recycleView(holder.itemView);
        }
    }
}
