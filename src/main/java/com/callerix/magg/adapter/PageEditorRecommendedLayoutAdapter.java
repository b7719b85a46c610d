/*
 * Shows recommended layouts as thumbnail cards that reuse the regular layout card and always carry
 * the AI badge. Each card is sized with the same four-column formula as the main layout grid. One
 * highlighted index is kept. A tap tells the hosting PageEditorActivity to apply the layout and
 * collapse its panel, and passes the layout to the PageEditorLayoutFragment's updateLayoutAdapter.
 * The list has no placeholder rows, so every entry must be a non-null Layout.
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

public class PageEditorRecommendedLayoutAdapter extends RecyclerView.Adapter<PageEditorRecommendedLayoutAdapter.ViewHolder> {

    public ArrayList<Layout> layouts;
    public boolean loading;
    public boolean hasMore = false;
    public final static int GRID_COUNT = 4;
    /**
     * Read once at construction; every bind sizes its card from it.
     */
    private int screenWidth;
    /**
     * -1 means no card is highlighted.
     */
    private int selectedPosition = -1;
    private Activity activity;
    private Fragment fragment;
    private Context context;
    private RecyclerView recyclerView;

    public PageEditorRecommendedLayoutAdapter(Activity activity, Fragment fragment, ArrayList<Layout> layouts, RecyclerView recyclerView) {
        this.activity = activity;
        this.fragment = fragment;
        this.context = activity.getApplicationContext();
        this.layouts = layouts;
        this.screenWidth = ScreenInfo.getScreenWidth(activity);
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same card layout, so there is no view type to choose from.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_editor_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Layout layout = layouts.get(position);

        // Same split as the main grid: (screen width - 2 side margins - 3 gaps) / 4, e.g. (1080 -
        // 96 - 48) / 4 = 234 px wide, with a height of about four thirds of that, 312 px.
        int width =  (this.screenWidth - this.context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2 - this.context.getResources().getDimensionPixelSize(R.dimen.page_editor_layout_recycler_padding) * (GRID_COUNT - 1)) / GRID_COUNT;
        int height = (int) (width * 1.3333334f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

        holder.pageEditorLayoutCard.setLayoutParams(params);
        Glide.with(this.context).load(layout.thumbnail).into(holder.pageEditorLayoutImage);

        if (position == selectedPosition) holder.pageEditorLayoutSelected.setVisibility(View.VISIBLE);
        else holder.pageEditorLayoutSelected.setVisibility(View.INVISIBLE);

        // Every entry here is a recommendation, so the new badge is always hidden and the AI badge
        // always shown.
        holder.pageEditorNewLayoutBadge.setVisibility(View.INVISIBLE);
        holder.pageEditorAILayoutBadge.setVisibility(View.VISIBLE);

        holder.pageEditorLayoutCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the card already highlighted are ignored.
                if (selectedPosition == position) return;

                // Redraws the old card first so its overlay is cleared on rebind.
                if (selectedPosition != -1)
                    notifyItemChanged(selectedPosition);

                // Once the highlight has moved, the activity applies the layout and collapses its
                // panel, and the fragment receives the choice.
                selectedPosition = position;
                notifyItemChanged(position);

                ((PageEditorActivity) activity).selectLayout(layout);
                ((PageEditorActivity) activity).collapseSlidingLayout();
                ((PageEditorLayoutFragment) fragment).updateLayoutAdapter(layout);

                // Logged under its own event name, apart from picks made in the main grid.
                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("select_recommend_layout");
            }
        });
    }

    /**
     * Only the given row is redrawn; a row highlighted before keeps its overlay.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return layouts.size();
    }

    /**
     * Unlike the main grid adapter, this keeps the recycled view pool when the list is replaced.
     */
    public void changeDataSet(ArrayList<Layout> layouts) {
        this.layouts = layouts;
        notifyDataSetChanged();
    }

    /**
     * Moves the highlight to the first entry whose id matches; with no match nothing stays
     * highlighted, and a null argument changes nothing.
     */
    public void updateLayout(Layout layout) {
        if (layout == null)
            return;

        int originalSelectedPosition = selectedPosition;
        selectedPosition = -1;

        for (int i = 0; i < layouts.size(); i++) {
            if (layouts.get(i).id == layout.id) {
                selectedPosition = i;
                break;
            }
        }

        // The old card is redrawn even when no new match is found, so its overlay is cleared.
        notifyItemChanged(originalSelectedPosition);

        if (selectedPosition != -1)
            notifyItemChanged(selectedPosition);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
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
}
