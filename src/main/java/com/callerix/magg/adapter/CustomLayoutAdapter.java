/*
 * Shows layout thumbnails in a RecyclerView list and opens the custom page editor for the one
 * tapped. A null entry in layouts stands for a load-more card, so getItemViewType,
 * onCreateViewHolder and onBindViewHolder all branch on it. When a LinearLayoutManager is
 * attached, a scroll listener asks the OnLoadMoreListener for more items near the end while
 * hasMore is true. It then stops asking until the caller invokes setLoaded. Tapping a thumbnail
 * passes the current activity's extras plus the chosen layout to CustomPageEditorActivity and
 * closes the current activity.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.CustomPageEditorActivity;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Layout;
import com.callerix.magg.view.OnLoadMoreListener;

import java.util.ArrayList;

public class CustomLayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private Context context;

    public static final int LAYOUT_TYPE = 0;
    public static final int LOAD_MORE_TYPE = 1;
    public ArrayList<Layout> layouts;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * How far, in rows, the last fully visible row may be from the end before more items are
     * requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * True from the moment a load is triggered until setLoaded; it keeps the stream of scroll
     * events from firing onLoadMore repeatedly.
     */
    private boolean loading;

    /**
     * Set by the caller; while false the scroll listener returns at once and no more pages are
     * requested.
     */
    public boolean hasMore = false;

    public CustomLayoutAdapter(Activity activity, ArrayList<Layout> layouts, RecyclerView recyclerView) {
        this.activity = activity;
        this.context = activity.getApplicationContext();

        this.layouts = layouts;

        // Paging works only with a LinearLayoutManager or a subclass; with any other manager no
        // listener is added and onLoadMore never fires.
        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if(!hasMore)
                        return;

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // With 20 items and row 15 the last fully visible, 20 <= 15 + 5 triggers a
                    // load; at row 14, 20 <= 19 does not. If no row is fully visible the position
                    // is -1, so only a list of 4 or fewer items triggers.
                    if(!loading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        if(onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so paging stays paused until
                        // setLoaded is called.
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * Call once a requested load has finished; until then the scroll listener will not fire
     * onLoadMore again.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int  getItemViewType(int position) {
        // A null entry marks a load-more card; every other entry is a real layout.
        return (layouts.get(position) == null)? LOAD_MORE_TYPE : LAYOUT_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch(viewType) {
            case LAYOUT_TYPE:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_editor_layout, parent, false);
                return new ViewHolder(view);
            case LOAD_MORE_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_editor_layout_load_more, parent, false);
                return new LoadMoreHolder(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // For a load-more row this is null, and it is dereferenced only in the LAYOUT_TYPE branch.
        final Layout layout = layouts.get(position);

        // Both row kinds get the same fixed pixel size and right margin from dimension resources,
        // rebuilt on each bind.
        int width = context.getResources().getDimensionPixelSize(R.dimen.custom_layout_image_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.custom_layout_image_height);
        int rightMargin = context.getResources().getDimensionPixelSize(R.dimen.custom_layout_image_margin);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(width, height);
        linearLayoutParams.rightMargin = rightMargin;

        switch(viewHolder.getItemViewType()) {
            case LAYOUT_TYPE:
                final ViewHolder holder = (ViewHolder)viewHolder;

                holder.pageEditorLayoutCard.setLayoutParams(linearLayoutParams);

                Glide.with(context).load(layout.thumbnail).into(holder.pageEditorLayoutImage);
                // A new listener is set on every bind, capturing this bind's layout, so a recycled
                // card opens the layout it currently shows.
                holder.pageEditorLayoutCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goCustomPageEditor(layout);
                        // The analytics event is sent after the editor has been started and this
                        // activity asked to finish.
                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("select_layout_custom");
                    }
                });
                break;
            case LOAD_MORE_TYPE:
                LoadMoreHolder loadMoreHolder = (LoadMoreHolder)viewHolder;

                loadMoreHolder.pageEditorLayoutCard.setLayoutParams(linearLayoutParams);
                break;
        }
    }

    private void goCustomPageEditor(Layout layout) {
        Intent goCustomPageEditorIntent = new Intent(context, CustomPageEditorActivity.class);
        // a page's layout and music, passed for "same layout", go on to the editor
        goCustomPageEditorIntent.putExtras(activity.getIntent());
        // The chosen Layout travels under this key, so the editor must read the same key.
        goCustomPageEditorIntent.putExtra("magg layout tag", layout);
        goCustomPageEditorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(goCustomPageEditorIntent);
        // Finishing removes this picker from the back stack, so leaving the editor does not return
        // here.
        activity.finish();
    }

    @Override
    public int getItemCount() {
        return layouts.size();
    }

    /**
     * Replaces the list reference without copying it; put null entries where load-more cards
     * should appear.
     */
    public void changeDataSet(ArrayList<Layout> layouts){
        this.layouts = layouts;
        notifyDataSetChanged();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout pageEditorLayoutCard, pageEditorLayoutSelected;
        private ImageView pageEditorLayoutImage, pageEditorNewLayoutBadge, pageEditorAILayoutBadge;

        public ViewHolder(View view) {
            super(view);

            pageEditorLayoutCard = (RelativeLayout)view.findViewById(R.id.pageEditorLayoutCard);
            pageEditorLayoutImage = (ImageView)view.findViewById(R.id.pageEditorLayoutImage);
            pageEditorLayoutSelected = (RelativeLayout)view.findViewById(R.id.pageEditorLayoutSelected);
            pageEditorNewLayoutBadge = (ImageView)view.findViewById(R.id.pageEditorNewLayoutBadge);
            pageEditorAILayoutBadge = (ImageView)view.findViewById(R.id.pageEditorAILayoutBadge);
        }
    }

    private class LoadMoreHolder extends RecyclerView.ViewHolder {
        private RelativeLayout pageEditorLayoutCard;

        public LoadMoreHolder(View view) {
            super(view);

            pageEditorLayoutCard = (RelativeLayout)view.findViewById(R.id.pageEditorLayoutCard);
        }
    }
}
