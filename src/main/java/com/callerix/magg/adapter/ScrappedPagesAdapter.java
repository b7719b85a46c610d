/*
 * A grid adapter for the user's scrapped pages. It draws each page as a fixed-ratio thumbnail
 * card, and a null entry in the list draws as a load-more card. A scroll listener asks the
 * OnLoadMoreListener for more pages when the user nears the end of the grid, and it stays quiet
 * until the caller clears the loading flag through setLoaded. Edit mode, the selected set and
 * paging state (url, last id) are read from the hosting ScrappedPagesActivity. In edit mode a tap
 * toggles selection; otherwise it opens StackedActivity as a feed at the tapped page.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.ScrappedPagesActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Page;
import com.callerix.magg.view.OnLoadMoreListener;

import java.util.ArrayList;

public class ScrappedPagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int PAGE_TYPE = 0;
    private static final int LOAD_MORE_TYPE = 1;
    /**
     * A null element stands for the load-more card. goToFeed strips only a trailing null, so the
     * placeholder belongs at the end of the list.
     */
    public ArrayList<Page> pages;
    /**
     * Every bind and click casts this to ScrappedPagesActivity, so the adapter only works when
     * hosted by that activity.
     */
    private Activity activity;
    private Context context;
    private int screenWidth;
    /**
     * Gates the scroll trigger: while false, scrolling never requests more pages. It is also
     * passed to the feed as the "has before" extra.
     */
    public boolean hasMore = false;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set to true once a load has been requested and cleared only by setLoaded. If the caller
     * never calls setLoaded after appending pages, no further load is requested.
     */
    private boolean loading;
    private int lastVisibleItem;
    private int totalItemCount;
    /**
     * How many items before the end of the list the next load is triggered.
     */
    private int visibleThreshold = 5;

    public ScrappedPagesAdapter(Activity activity, ArrayList<Page> pages, int screenWidth, final RecyclerView recyclerView) {
        this.activity = activity;
        // The application context is used for resources, Glide and starting activities, which is
        // why goToFeed adds FLAG_ACTIVITY_NEW_TASK.
        this.context = activity.getApplicationContext();
        this.pages = pages;
        this.screenWidth = screenWidth;

        // The listener is attached only for a GridLayoutManager; with any other layout manager,
        // load-more never fires.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Scroll 됬을 할때 호출
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (!hasMore) return;
                    totalItemCount = gridLayoutManager.getItemCount();
                    lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();

                    // With 30 items, a last visible position of 25 gives 25 + 5 = 30 >= 30 and
                    // triggers a load, while 24 gives 29 and does not.
                    if (!loading && (lastVisibleItem + visibleThreshold) >= totalItemCount) {
                        if (onLoadMoreListener != null) onLoadMoreListener.onLoadMore();
                        // Set even when no listener is registered, so a listener added later still
                        // needs setLoaded before it is called.
                        loading = true;
                    }
                }
            });
        }
    }

    public void setLoaded() { loading = false; }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) { this.onLoadMoreListener = onLoadMoreListener; }

    @Override
    public int getItemViewType(int position) {
        // Nulls become LOAD_MORE_TYPE, so the type chosen here decides which holder class
        // onBindViewHolder casts to.
        return pages.get(position) == null ? LOAD_MORE_TYPE : PAGE_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case PAGE_TYPE:
                View fragmentMagazinePageSelectorViewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_page_selector, parent, false);
                return new ViewHolder(fragmentMagazinePageSelectorViewHolder);
            case LOAD_MORE_TYPE:
                View fragmentMagazinePageSelectorViewLoadMoreHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_page_selector_load_more, parent, false);
                return new LoadMoreHolder(fragmentMagazinePageSelectorViewLoadMoreHolder);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final Page page = pages.get(position);
        // The screen width minus six card margins is split across GRID_COUNT columns. For example,
        // 1080 px with 10 px margins and 3 columns gives (1080 - 60) / 3 = 340 px.
        final int cardWidth = (screenWidth - context.getResources().getDimensionPixelSize(R.dimen.magazine_page_selector_card_margin) * 6) / ScrappedPagesActivity.GRID_COUNT;
        switch (viewHolder.getItemViewType()) {
            case PAGE_TYPE:
                final ViewHolder holder = (ViewHolder) viewHolder;
                holder.scrappedPageCard.getLayoutParams().width = cardWidth;
                // Height keeps a 192:256 width-to-height ratio, so a 340 px card becomes (int)(340
                // * 256 / 192) = 453 px tall.
                holder.scrappedPageCard.getLayoutParams().height = (int) (cardWidth * 256f / 192f);
                holder.scrappedPageTime.setVisibility(View.INVISIBLE);
                Glide.with(context).load(page.preview_image).error(R.drawable.img_page_placeholder).into(holder.scrappedPageImage);
                // Edit mode is read on every bind, so toggling it in the activity takes effect
                // only when items are rebound. The index background shows a check drawable for
                // selected pages.
                if (((ScrappedPagesActivity) activity).isEditing()) {
                    if (isPageSelected(page)) {
                        holder.scrappedPageIndexBackground.setBackground(context.getDrawable(R.drawable.btn_circle_check));
                    } else {
                        holder.scrappedPageIndexBackground.setBackground(context.getDrawable(R.drawable.library_video_index_background));
                    }
                    holder.scrappedPageBottomGradient.setVisibility(View.VISIBLE);
                    holder.scrappedPageIndexBackground.setVisibility(View.VISIBLE);
                } else {
                    holder.scrappedPageBottomGradient.setVisibility(View.INVISIBLE);
                    holder.scrappedPageIndexBackground.setVisibility(View.INVISIBLE);
                }
                holder.scrappedPageCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Edit mode is checked again at click time, not captured at bind time, so
                        // a card bound before edit mode began still toggles selection.
                        if (((ScrappedPagesActivity) activity).isEditing()) {
                            if (isPageSelected(page)) {
                                ((ScrappedPagesActivity) activity).unselectPage(page);
                            } else {
                                ((ScrappedPagesActivity) activity).selectPage(page);
                            }
                            // Rebinding this one item swaps the index background to match the new
                            // selection state.
                            notifyItemChanged(position);
                        } else {
                            goToFeed(pages, position);
                        }
                    }
                });
                break;
            case LOAD_MORE_TYPE:
                LoadMoreHolder loadMoreHolder = (LoadMoreHolder) viewHolder;
                loadMoreHolder.scrappedPageCard.getLayoutParams().width = cardWidth;
                loadMoreHolder.scrappedPageCard.getLayoutParams().height = (int) (cardWidth * 256f / 192f);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * The list reference is stored, not copied, so later changes the caller makes to it show up in
     * the grid.
     */
    public void changeDataSet(ArrayList<Page> pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }

    public boolean isPageSelected(Page page) {
        // Relies on the activity's selected collection and its contains, so selection matching
        // follows Page's equality.
        return ((ScrappedPagesActivity) activity).getSelectedPages().contains(page);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout scrappedPageCard;
        private ImageView scrappedPageImage;
        private TextView scrappedPageTime;
        private RelativeLayout scrappedPageIndexBackground;
        private TextView scrappedPageSelectedIndex;
        private View scrappedPageBottomGradient;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            scrappedPageCard = (RelativeLayout) itemView.findViewById(R.id.magazinePageSelectorCard);
            scrappedPageImage = (ImageView) itemView.findViewById(R.id.magazinePageSelectorImage);
            scrappedPageTime = (TextView) itemView.findViewById(R.id.magazinePageSelectorTime);
            scrappedPageIndexBackground = (RelativeLayout) itemView.findViewById(R.id.magazinePageSelectorIndexBackground);
            scrappedPageSelectedIndex = (TextView) itemView.findViewById(R.id.magazinePageSelectorSelectedIndex);
            scrappedPageBottomGradient = (View) itemView.findViewById(R.id.magazinePageSelectorBottomGradient);
        }
    }

    private class LoadMoreHolder extends RecyclerView.ViewHolder {
        private RelativeLayout scrappedPageCard;

        public LoadMoreHolder(@NonNull View itemView) {
            super(itemView);
            scrappedPageCard = (RelativeLayout) itemView.findViewById(R.id.magazinePageSelectorCard);
        }
    }

    private void goToFeed(ArrayList<Page> pages, int position) {
        // Works on a copy so that removing the placeholder does not change the list the adapter is
        // displaying.
        ArrayList<Page> pageCopy = new ArrayList<>(pages);
        // Only a null in the last slot is removed. Since it sits after every page, the tapped
        // position still points at the same page in the copy.
        if (pageCopy.size() > 0 && pageCopy.get(pageCopy.size() - 1) == null) {
            pageCopy.remove(pageCopy.size() - 1);
        }
        Intent intent = new Intent(context, StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.FEED_TYPE);
        intent.putExtra("magg activated tab tag", 3);
        // The list goes in as a Serializable extra, so every Page in it has to be serializable.
        intent.putExtra("magg pages tag", pageCopy);
        intent.putExtra("magg position tag", position);
        intent.putExtra("magg url tag", ((ScrappedPagesActivity) activity).getUrl());
        intent.putExtra("magg has before tag", hasMore);
        intent.putExtra("magg last id tag", ((ScrappedPagesActivity) activity).getLastId());
        // NEW_TASK is needed because the intent is started from the application context rather
        // than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.context.startActivity(intent);
        FirebaseLogEvent.getInstance(this.context).sendFirebaseEvent("go_scrapped_pages");
    }
}
