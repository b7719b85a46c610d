/*
 * Lists layout thumbnails inside the custom page editor and lets the user switch the page's
 * layout. The current choice is held by CustomPageEditorActivity. Each bind asks it for the
 * selected layout to decide whether to show the highlight, and a tap reports the new choice and
 * rebinds every row. Null entries in layouts become load-more cards. With a LinearLayoutManager, a
 * scroll listener asks the OnLoadMoreListener for more items near the end while hasMore is true.
 * It stops asking until setLoaded is called.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.CustomPageEditorActivity;
import com.callerix.magg.object.Layout;
import com.callerix.magg.view.OnLoadMoreListener;

import java.util.ArrayList;

public class CustomPageEditorLayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private Context context;
    private Fragment fragment;

    public static final int LAYOUT_TYPE = 0;
    public static final int LOAD_MORE_TYPE = 1;
    public ArrayList<Layout> layouts;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * How far, in rows, the last fully visible row may be from the end before a load is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Set when a load is triggered and cleared only by setLoaded, so a single scroll gesture
     * cannot request several pages.
     */
    private boolean loading;

    /**
     * Controlled by the caller; while false the scroll listener ignores every scroll.
     */
    public boolean hasMore = false;

    public CustomPageEditorLayoutAdapter(Activity activity,
                                         Fragment fragment,
                                         ArrayList<Layout> layouts,
                                         RecyclerView recyclerView) {
        this.activity = activity;
        this.fragment = fragment;

        this.context = activity.getApplicationContext();

        this.layouts = layouts;

        // With any manager other than a LinearLayoutManager no listener is registered, so no
        // further pages are ever requested.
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
                    // Example: 12 items with row 7 the last fully visible gives 12 <= 7 + 5, so a
                    // load starts; at row 6, 12 <= 11 fails. A -1 position, when no row is fully
                    // visible, triggers only for lists of 4 or fewer.
                    if(!loading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        if(onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even without a listener, so a listener registered later still waits
                        // for setLoaded.
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * Call after the requested items have been handled, or the listener will never request another
     * page.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Null marks a load-more card; the list may hold several.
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
        // Null for load-more rows; only the LAYOUT_TYPE branch uses it.
        final Layout layout = layouts.get(position);

        // Both row kinds use the same fixed size and right margin, read from dimension resources
        // on every bind.
        int width = context.getResources().getDimensionPixelSize(R.dimen.custom_layout_image_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.custom_layout_image_height);
        int rightMargin = context.getResources().getDimensionPixelSize(R.dimen.custom_layout_image_margin);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(width, height);
        linearLayoutParams.rightMargin = rightMargin;

        switch(viewHolder.getItemViewType()) {
            case LAYOUT_TYPE:
                final ViewHolder holder = (ViewHolder)viewHolder;

                holder.pageEditorLayoutCard.setLayoutParams(linearLayoutParams);

                // Layouts are matched by their id field rather than by object identity, so a
                // different Layout instance with the selected id is still highlighted.
                if(getSelectedLayout() != null && getSelectedLayout().id == layout.id)
                    holder.pageEditorLayoutSelected.setVisibility(View.VISIBLE);
                else
                    holder.pageEditorLayoutSelected.setVisibility(View.INVISIBLE);

                Glide.with(context).load(layout.thumbnail).into(holder.pageEditorLayoutImage);
                // Rebinding replaces the listener, so a recycled card always selects the layout it
                // now shows.
                holder.pageEditorLayoutCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectLayout(layout);
                    }
                });
                break;
            case LOAD_MORE_TYPE:
                LoadMoreHolder loadMoreHolder = (LoadMoreHolder)viewHolder;

                loadMoreHolder.pageEditorLayoutCard.setLayoutParams(linearLayoutParams);
                break;
        }
    }

    /**
     * The activity stores the choice; notifyDataSetChanged then rebinds every row so the old
     * highlight disappears and the new one shows.
     */
    private void selectLayout(Layout layout) {
        ((CustomPageEditorActivity)activity).selectLayout(layout);
        notifyDataSetChanged();
    }

    private Layout getSelectedLayout() {
        // Returns null when there is no activity, which hides the highlight on every row;
        // otherwise the activity must be a CustomPageEditorActivity for the cast to succeed.
        if(activity != null)
            return ((CustomPageEditorActivity)activity).getSelectedLayout();
        return null;
    }

    @Override
    public int getItemCount() {
        return layouts.size();
    }

    /**
     * Replaces the list reference without copying it and rebinds all rows; null entries become
     * load-more cards.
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
