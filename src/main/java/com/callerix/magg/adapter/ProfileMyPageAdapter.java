/*
 * Shows a user's pages as a three-column grid of cards in a RecyclerView, where a null entry in
 * the shared pages list stands for a load-more card. getItemViewType picks the card kind from that
 * null check, onCreateViewHolder inflates the matching layout, and onBindViewHolder sizes every
 * card from the screen width and loads a preview into page cards. Tapping a page card opens
 * StackedActivity on the feed, passing the list, the tapped position and paging values read back
 * from the owning fragment, which the getters cast to ProfileMyPagesFragment. getContentsHeight
 * repeats the same card-size arithmetic to report the grid's total pixel height.
 */
package com.callerix.magg.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.callerix.magg.R;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.fragment.ProfileMyPagesFragment;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Page;

import java.util.ArrayList;

public class ProfileMyPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned for a non-null list entry, while LOAD_MORE_TYPE marks a null entry.
     */
    public static final int PAGE_TYPE = 0;
    public static final int LOAD_MORE_TYPE = 1;

    /**
     * Extra key under which goToFeed puts the page list; SCREENWIDTH_TAG is not read in this
     * class.
     */
    public static final String PAGES_TAG = "magg pages tag";
    public static final String SCREENWIDTH_TAG = "magg screenwidth tag";

    private Context context;

    /**
     * The caller's list itself, not a copy, and it is swapped by changeDataSet; null elements are
     * load-more slots and are only read as pages in the PAGE_TYPE branch.
     */
    public ArrayList<Page> pages;
    /**
     * Public flag that this class only ever resets to false, in setLoaded.
     */
    public boolean loading = false;

    private Fragment fragment;
    private int screenWidth;

    /**
     * The context is read from the fragment at construction, so it is only non-null if the
     * fragment is attached when the adapter is built.
     */
    public ProfileMyPageAdapter(Fragment fragment,ArrayList<Page> pages, int screenWidth) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.pages = pages;
        this.screenWidth = screenWidth;
    }

    @Override
    public int getItemViewType(int position) {
        if (pages.get(position) == null) {
            return LOAD_MORE_TYPE;
        } else {
            return PAGE_TYPE;
        }
    }

    /**
     * Page card holder: the outer layout that gets sized and the image that receives the preview.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout pageCardLayout;
        private ImageView pageCardImage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            pageCardLayout = itemView.findViewById(R.id.pageCardLayout);
            pageCardImage = itemView.findViewById(R.id.pageCardImage);
        }
    }

    /**
     * Load-more holder; only the outer layout is looked up, so it can be given the same box as a
     * page card.
     */
    private class LoadMoreHolder extends RecyclerView.ViewHolder {
        private RelativeLayout pageCardLayout;

        public LoadMoreHolder(@NonNull View itemView) {
            super(itemView);

            pageCardLayout = itemView.findViewById(R.id.pageCardLayout);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type has its own card layout; inflating with attachToRoot false leaves adding
        // the view to RecyclerView.
        switch (viewType) {
            case PAGE_TYPE:
                View pageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_list, parent, false);
                return new ViewHolder(pageView);
            case LOAD_MORE_TYPE:
                View loadMoreView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_load_more, parent, false);
                return new LoadMoreHolder(loadMoreView);
            default: {
                return null;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Null for a load-more slot, so it is dereferenced only inside the PAGE_TYPE case.
        final Page page = pages.get(position);
        String url;
        RequestBuilder<Drawable> requestBuilder;
        // Three columns share the width left after two grid margins; for example, width 1080 and
        // margin 30 give (1080 - 60) / 3 = 340 px per card, and the height becomes (int)(340 *
        // 1.3333334) = 453 px.
        int cardWidth = (screenWidth - context.getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin) * 2) / 3;
        int cardHeight = (int)(cardWidth * 1.3333334f);

        switch (holder.getItemViewType()) {
            case PAGE_TYPE:
                ViewHolder viewHolder = (ViewHolder)holder;
                // Layout params are edited in place on each bind, so a recycled card always takes
                // the size computed for the current screen width.
                viewHolder.pageCardLayout.getLayoutParams().width = cardWidth;
                viewHolder.pageCardLayout.getLayoutParams().height = cardHeight;

                // A page that is not ready loads its original video URL instead of the preview
                // image, and a failed load shows the page placeholder drawable.
                if (page.is_ready)
                    url = page.preview_image;
                else
                    url = page.original_video;
                requestBuilder = Glide.with(context).load(url).error(R.drawable.img_page_placeholder);
                requestBuilder.into(viewHolder.pageCardImage);

                // The listener captures the bind-time position and reads the pages field when
                // tapped.
                viewHolder.pageCardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToFeed(pages, position);
                    }
                });
                break;
            case LOAD_MORE_TYPE:
                // Load-more cards get the same width and height as page cards so rows line up.
                LoadMoreHolder moreHolder = (LoadMoreHolder)holder;
                moreHolder.pageCardLayout.getLayoutParams().width = cardWidth;
                moreHolder.pageCardLayout.getLayoutParams().height = cardHeight;
                break;
        }
    }

    /**
     * Starts the feed at the tapped index, sending the whole list along with the fragment's
     * current tab, URL, has-before flag and last id, and opens it without an activity transition
     * animation.
     */
    private void goToFeed(ArrayList<Page> list, int position) {
        Intent intent = new Intent(context, StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.FEED_TYPE);
        intent.putExtra("magg activated tab tag", getCurrentTab());
        intent.putExtra(PAGES_TAG, list);
        intent.putExtra("magg position tag", position);
        intent.putExtra("magg url tag", getUrl());
        intent.putExtra("magg has before tag", getHasBefore());
        intent.putExtra("magg last id tag", getLastId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        context.startActivity(intent);
        // Logged after startActivity is requested, under the event name for this grid.
        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("go_my_pages");
    }

    /**
     * Each of the four getters casts the fragment to ProfileMyPagesFragment, so a fragment of
     * another type throws ClassCastException; with a null fragment they return fixed defaults (tab
     * 3, an empty URL, false and -1).
     */
    private int getCurrentTab() {
        int currentTab = 3;
        if (fragment != null) {
            ProfileMyPagesFragment profileMyPagesFragment = (ProfileMyPagesFragment) fragment;
            currentTab = profileMyPagesFragment.getCurrentTab();
        }
        return currentTab;
    }

    private String getUrl() {
        String url = "";
        if (fragment != null) {
            ProfileMyPagesFragment profileMyPagesFragment = (ProfileMyPagesFragment)fragment;
            url = profileMyPagesFragment.getUrl();
        }
        return url;
    }

    private boolean getHasBefore() {
        boolean hasBefore = false;
        if (fragment != null) {
            ProfileMyPagesFragment profileMyPagesFragment = (ProfileMyPagesFragment)fragment;
            hasBefore = profileMyPagesFragment.getHasBefore();
        }
        return hasBefore;
    }

    private int getLastId() {
        int lastId = -1;
        if (fragment != null) {
            ProfileMyPagesFragment profileMyPagesFragment = (ProfileMyPagesFragment)fragment;
            lastId = profileMyPagesFragment.getLastId();
        }
        return lastId;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    public void changeDataSet(ArrayList<Page> pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }

    public void setLoaded() {
        loading = false;
    }

    /**
     * Returns the grid's height in pixels, or the no-page layout height when the list is null or
     * empty.
     */
    public int getContentsHeight() {
        int height = 0;
        if(pages != null && pages.size() != 0) {
            int itemSpacing = context.getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin);
            int rowSpacing = context.getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin);
            int itemWidth = (screenWidth - itemSpacing * 2) / 3;
            int itemHeight = (int) (itemWidth * 1.3333334f);
            // With 7 entries and the 340 x 453 card above, lines is 2, giving 906 + 30 = 936, and
            // the leftover entry adds 453 + 30 for 1419 px; null load-more entries count as cards
            // here too.
            int lines = pages.size() / 3;
            height += itemHeight * lines;
            if (lines > 1)
                height += rowSpacing * (lines - 1);
            if (pages.size() % 3 != 0) {
                height += itemHeight;
                height += rowSpacing;
            }
        } else {
            height = context.getResources().getDimensionPixelSize(R.dimen.profile_no_page_layout_height);
        }
        return height;
    }
}
