/*
 * Feeds a four-column grid of layout thumbnails to a RecyclerView, where a null entry in the list
 * stands for a load-more placeholder row with its own card. Each bound card is sized from the
 * screen width and shows its thumbnail through Glide. It also shows the selection overlay and
 * either a recommended or a new badge. Tapping a card moves the single selected index, tells the
 * hosting PageEditorActivity to apply the layout and collapse its sliding panel, and asks the
 * PageEditorLayoutFragment to update its recommended list. The activity and fragment passed in
 * must be those two types, because the click and bind code casts to them.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.PageEditorActivity;
import com.callerix.magg.fragment.PageEditorLayoutFragment;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Layout;

import java.util.ArrayList;

public class PageEditorLayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared with the caller by reference; each null item becomes a LOAD_MORE_TYPE row.
     */
    public ArrayList<Layout> layouts;
    public boolean loading;
    public boolean hasMore = false;
    public final static int GRID_COUNT = 4;
    public final static int LAYOUT_TYPE = 0;
    public final static  int LOAD_MORE_TYPE = 1;
    private int screenWidth;
    /**
     * Index of the highlighted row, or -1 for none; only one row shows the overlay because every
     * move redraws the old index as well as the new one.
     */
    private int selectedPosition = -1;
    private Activity activity;
    private Fragment fragment;
    private Context context;
    private RecyclerView recyclerView;

    public PageEditorLayoutAdapter(Activity activity, Fragment fragment, ArrayList<Layout> layouts, RecyclerView recyclerView){
        this.activity = activity;
        this.fragment = fragment;
        // The application context, not the activity, is used for resource lookups, Glide loads and
        // analytics.
        this.context = activity.getApplicationContext();
        this.layouts = layouts;
        // Read once, so card sizes keep this width for the life of the adapter.
        this.screenWidth = ScreenInfo.getScreenWidth(activity);
        this.recyclerView = recyclerView;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout pageEditorLayoutCard;
        private ImageView pageEditorLayoutImage;
        private RelativeLayout pageEditorLayoutSelected;
        private ImageView pageEditorNewLayoutBadge;
        private ImageView pageEditorAILayoutBadge;

        public ViewHolder(View view){
            super(view);
            this.pageEditorLayoutCard = (RelativeLayout) view.findViewById(R.id.pageEditorLayoutCard);
            this.pageEditorLayoutImage = (ImageView) view.findViewById(R.id.pageEditorLayoutImage);
            this.pageEditorLayoutSelected = (RelativeLayout) view.findViewById(R.id.pageEditorLayoutSelected);
            this.pageEditorNewLayoutBadge = (ImageView) view.findViewById(R.id.pageEditorNewLayoutBadge);
            this.pageEditorAILayoutBadge = (ImageView) view.findViewById(R.id.pageEditorAILayoutBadge);
        }
    }

    private class LoadMoreHolder extends RecyclerView.ViewHolder {
        private RelativeLayout pageEditorLayoutCard;

        public LoadMoreHolder(View view) {
            super(view);
            pageEditorLayoutCard = (RelativeLayout) view.findViewById(R.id.pageEditorLayoutCard);
        }
    }

    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemViewType(int position) {
        // Null marks the load-more placeholder; any non-null Layout gets an ordinary card.
        return layouts.get(position) == null ? LOAD_MORE_TYPE : LAYOUT_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case LOAD_MORE_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_editor_layout_load_more, parent, false);
                return new LoadMoreHolder(view);
            case LAYOUT_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_editor_layout, parent,false);
                return new ViewHolder(view);
        }

        // Reached only for a view type other than the two getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Layout layout = layouts.get(position);
        // Splits what is left after two side margins and three gaps among four columns; e.g. a
        // 1080 px screen, 48 px margin and 16 px gap give (1080 - 96 - 48) / 4 = 234 px.
        int width =  (this.screenWidth - this.context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2 - this.context.getResources().getDimensionPixelSize(R.dimen.page_editor_layout_recycler_padding) * (GRID_COUNT - 1)) / GRID_COUNT;
        // Height is about four thirds of the width, so 234 px wide gives 312 px tall.
        int height = (int) (width * 1.3333334f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

        switch (holder.getItemViewType()) {
            // The placeholder card gets the same size so it fills one grid cell; layout is null on
            // this branch and is not read.
            case LOAD_MORE_TYPE:
                ((LoadMoreHolder) holder).pageEditorLayoutCard.setLayoutParams(params);
                break;
            case LAYOUT_TYPE:
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.pageEditorLayoutCard.setLayoutParams(params);
                Glide.with(this.context).load(layout.thumbnail).into(viewHolder.pageEditorLayoutImage);

                // Both visibility states are set on every bind, since a recycled holder may still
                // carry another row's overlay.
                if (position == selectedPosition) viewHolder.pageEditorLayoutSelected.setVisibility(View.VISIBLE);
                else viewHolder.pageEditorLayoutSelected.setVisibility(View.INVISIBLE);

                // A recommended layout shows the AI badge even when it is also new; otherwise
                // is_new decides the new badge, and all other layouts show neither.
                if (((PageEditorLayoutFragment)fragment).isInRecommendedLayout(layout)) {
                    viewHolder.pageEditorNewLayoutBadge.setVisibility(View.INVISIBLE);
                    viewHolder.pageEditorAILayoutBadge.setVisibility(View.VISIBLE);
                }
                else if (layout.is_new) {
                    viewHolder.pageEditorNewLayoutBadge.setVisibility(View.VISIBLE);
                    viewHolder.pageEditorAILayoutBadge.setVisibility(View.INVISIBLE);
                }
                else {
                    viewHolder.pageEditorNewLayoutBadge.setVisibility(View.INVISIBLE);
                    viewHolder.pageEditorAILayoutBadge.setVisibility(View.INVISIBLE);
                }

                viewHolder.pageEditorLayoutCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the card already selected does nothing, so the activity and
                        // fragment are not called again for the same layout.
                        if (selectedPosition == position) return;

                        // Redraws the previously highlighted row so its overlay is cleared when it
                        // rebinds.
                        if (selectedPosition != -1)
                            notifyItemChanged(selectedPosition);

                        // The position captured at bind time becomes the selection; the activity
                        // then applies the layout and collapses its panel, and the fragment gets
                        // the same layout for its recommended list.
                        selectedPosition = position;
                        notifyItemChanged(selectedPosition);

                        ((PageEditorActivity) activity).selectLayout(layout);
                        ((PageEditorActivity) activity).collapseSlidingLayout();
                        ((PageEditorLayoutFragment) fragment).updateRecommendLayoutAdapter(layout);
                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("select_layout");
                    }
                });
                break;
        }
    }

    /**
     * Only the given row is redrawn; a row highlighted before keeps its overlay until it rebinds
     * for another reason.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return layouts.size();
    }


    public void changeDataSet(ArrayList<Layout> layouts) {
        this.layouts = layouts;
        // Dropping recycled holders means every row for the new list comes from a fresh inflate
        // before the full redraw.
        recyclerView.getRecycledViewPool().clear();
        notifyDataSetChanged();
    }

    /**
     * Moves the highlight to the first non-placeholder row whose id equals layout.id; with no
     * match nothing stays highlighted, and a null argument leaves the selection unchanged.
     */
    public void updateLayout(Layout layout) {
        if (layout == null)
            return;

        int originalSelectedPosition = selectedPosition;
        selectedPosition = -1;

        for (int i = 0; i < layouts.size(); i++) {
            if (layouts.get(i) != null && layouts.get(i).id == layout.id) {
                selectedPosition = i;
                break;
            }
        }

        // The old row is redrawn even when no match is found, so its overlay is cleared either
        // way.
        notifyItemChanged(originalSelectedPosition);

        if (selectedPosition != -1)
            notifyItemChanged(selectedPosition);
    }
}
