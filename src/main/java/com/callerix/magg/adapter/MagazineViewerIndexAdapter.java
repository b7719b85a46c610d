/*
 * Draws a row of equal-width progress segments, one per item, across the screen width minus a
 * margin on each side. Segments before currentIndex are filled completely, the segment at
 * currentIndex is filled in proportion to currentProgress, and later segments are empty.
 * changeData and updateDataSize move the current segment or change the count and redraw every
 * segment, while updatePosition also sets the partial fill but rebinds only the segment at the
 * given index.
 */
package com.callerix.magg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.R;

public class MagazineViewerIndexAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The only view type: getItemViewType returns it for every position, so every row is an
     * IndexHolder.
     */
    private final static int INDEX_TYPE = 0;

    private Context context;
    private int currentIndex = 0;
    private int currentProgress = 0;
    private int size = 0;
    private int screenWidth = 0;

    public MagazineViewerIndexAdapter(Context context, int currentIndex, int size, int screenWidth) {
        this.context = context;
        this.currentIndex = currentIndex;
        this.size = size;
        this.screenWidth = screenWidth;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        switch (viewType) {
            case INDEX_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_viewer_index, parent, false);
                viewHolder = new IndexHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case INDEX_TYPE:
                IndexHolder indexHolder = (IndexHolder) holder;
                int margin = context.getResources().getDimensionPixelSize(R.dimen.magazine_viewer_index_recycler_left_padding);
                // The margin dimension is subtracted on both sides before the rest is split
                // evenly. For example, 1080 px wide, a 40 px margin and 5 items give (1080 - 80) /
                // 5 = 200 px per segment, and integer division drops any remainder.
                int width = (screenWidth - margin * 2) / size;

                indexHolder.magazineViewerIndex.getLayoutParams().width = width;

                if (position < currentIndex) {
                    indexHolder.magazineViewerIndexAccent.getLayoutParams().width = width;
                }
                else if (position == currentIndex) {
                    int progressMax = context.getResources().getInteger(R.integer.progress_bar_max);
                    // Fill width is the progress fraction of the segment width. With a maximum of
                    // 100, progress 25 and a 200 px segment, this gives 0.25 * 200 = 50 px. The
                    // float cast keeps the fraction from truncating to zero.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (((float) currentProgress / progressMax) * width), ViewGroup.LayoutParams.MATCH_PARENT);
                    indexHolder.magazineViewerIndexAccent.setLayoutParams(params);
                }
                else {
                    indexHolder.magazineViewerIndexAccent.getLayoutParams().width = 0;
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return size;
    }

    public void changeData(int currentIndex) {
        this.currentIndex = currentIndex;

        notifyDataSetChanged();
    }

    public void updateDataSize(int currentIndex, int size) {
        this.currentIndex = currentIndex;
        this.size = size;

        notifyDataSetChanged();
    }

    public void updatePosition(int currentIndex, int currentProgress) {
        this.currentIndex = currentIndex;
        this.currentProgress = currentProgress;

        // Only the segment at the new index is rebound, so segments at other indices keep the fill
        // they were last drawn with.
        notifyItemChanged(currentIndex);
    }

    @Override
    public int getItemViewType(int position) {
        return INDEX_TYPE;
    }

    class IndexHolder extends RecyclerView.ViewHolder {
        private RelativeLayout magazineViewerIndex;
        private View magazineViewerIndexAccent;

        public IndexHolder(View view) {
            super(view);

            magazineViewerIndex = (RelativeLayout) view.findViewById(R.id.magazineViewerIndex);
            magazineViewerIndexAccent = (View) view.findViewById(R.id.magazineViewerIndexAccent);
        }
    }
}
