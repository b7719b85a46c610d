/*
 * Lays out scrapped pages as a three-column grid of cards, each showing a page preview together
 * with its author's profile image and username, while null list entries stand for load-more cards.
 * The view type comes from a null check, onCreateViewHolder inflates the matching card, and
 * onBindViewHolder sizes each card from the screen width plus a bottom section before loading both
 * images. A tap opens StackedActivity on the feed with the whole list, the tapped index and paging
 * values read from the owning fragment, which the getters cast to ProfileScrappedFragment.
 * getContentsHeight uses the same sizing to return the grid's full pixel height.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.callerix.magg.R;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.fragment.ProfileScrappedFragment;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Page;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ProfileScrappedPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned for a non-null list entry, while LOAD_MORE_TYPE marks a null entry.
     */
    public static final int PAGE_TYPE = 0;
    public static final int LOAD_MORE_TYPE = 1;

    /**
     * Extra key for the list in the feed intent; SCREENWIDTH_TAG is not read in this class.
     */
    public static final String PAGES_TAG = "magg pages tag";
    public static final String SCREENWIDTH_TAG = "magg screenwidth tag";

    /**
     * May be null, in which case the four getters return fixed defaults instead of asking it.
     */
    private Fragment fragment;
    /**
     * Passed in separately from the fragment and used for resource lookups, Glide requests and
     * starting the feed activity.
     */
    private Context context;

    /**
     * The caller's list, not a copy, and it is replaced by changeDataSet; null elements are
     * load-more slots.
     */
    public ArrayList<Page> pages;
    /**
     * Public flag that this class only ever resets to false, in setLoaded.
     */
    public boolean loading = false;

    private int screenWidth;

    public ProfileScrappedPageAdapter(Fragment fragment, Context context, ArrayList<Page> pages, int screenWidth) {
        this.fragment = fragment;
        this.context = context;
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
     * Page card holder: the outer card, the preview image, the author's circular avatar and the
     * username text.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout profileScrappedCardLayout;
        private ImageView profileScrappedCardImage;
        private CircleImageView profileScrappedCardUserImage;
        private TextView profileScrappedCardUsername;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            profileScrappedCardLayout = itemView.findViewById(R.id.profileScrappedCardLayout);
            profileScrappedCardImage = itemView.findViewById(R.id.profileScrappedCardImage);
            profileScrappedCardUserImage = itemView.findViewById(R.id.profileScrappedCardUserImage);
            profileScrappedCardUsername = itemView.findViewById(R.id.profileScrappedCardUsername);
        }
    }

    /**
     * Load-more holder; only the outer layout is looked up, so it can be sized like a page card.
     */
    private class LoadMoreHolder extends RecyclerView.ViewHolder {
        private RelativeLayout profileScrappedCardLayout;

        public LoadMoreHolder(@NonNull View itemView) {
            super(itemView);

            profileScrappedCardLayout = itemView.findViewById(R.id.profileScrappedCardLayout);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type inflates its own card layout, with attachToRoot false so RecyclerView
        // adds the view itself.
        switch (viewType) {
            case PAGE_TYPE:
                View pageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_profile_scrapped_page, parent, false);
                return new ViewHolder(pageView);
            case LOAD_MORE_TYPE:
                View loadMoreView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_profile_scrapped_page_load_more, parent, false);
                return new LoadMoreHolder(loadMoreView);
            default: {
                return null;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Null for a load-more slot; only the PAGE_TYPE case reads it.
        final Page page = pages.get(position);
        String url;
        RequestBuilder<Drawable> requestBuilder;
        // With width 1080 and margin 30, cardWidth is (1080 - 60) / 3 = 340 and the image height
        // is 453; the card adds the bottom-layout dimension and subtracts the bottom padding, so a
        // 120 px layout with 10 px padding gives 453 + 120 - 10 = 563 px.
        int cardWidth = (screenWidth - context.getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin) * 2) / 3;
        int cardImageHeight = (int)(cardWidth * 1.3333334f);
        int cardHeight = cardImageHeight + context.getResources().getDimensionPixelSize(R.dimen.profile_scrapped_page_bottom_layout)
                - context.getResources().getDimensionPixelSize(R.dimen.profile_scrapped_page_bottom_padding);

        switch (holder.getItemViewType()) {
            case PAGE_TYPE:
                ViewHolder viewHolder = (ViewHolder)holder;
                // The card takes the full cardHeight while the image is held to cardImageHeight,
                // so the difference is left for the rest of the card below the image.
                viewHolder.profileScrappedCardLayout.getLayoutParams().width = cardWidth;
                viewHolder.profileScrappedCardLayout.getLayoutParams().height = cardHeight;
                viewHolder.profileScrappedCardImage.getLayoutParams().width = cardWidth;
                viewHolder.profileScrappedCardImage.getLayoutParams().height = cardImageHeight;

                // A page that is not ready loads its original video URL instead of the preview
                // image, and a failed load shows the page placeholder drawable.
                if (page.is_ready)
                    url = page.preview_image;
                else
                    url = page.original_video;
                requestBuilder = Glide.with(context).load(url).error(R.drawable.img_page_placeholder);
                requestBuilder.into(viewHolder.profileScrappedCardImage);

                // Reads page.user directly, so every non-null page bound here must carry a user; a
                // failed avatar load shows the profile placeholder.
                requestBuilder = Glide.with(context).load(page.user.profile_image).error(R.drawable.img_profile_placeholder);
                requestBuilder.into(viewHolder.profileScrappedCardUserImage);

                viewHolder.profileScrappedCardUsername.setText(page.user.username);

                // Captures the bind-time position; the pages field is read when the card is
                // tapped.
                viewHolder.profileScrappedCardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToFeed(pages, position);
                    }
                });
                break;
            case LOAD_MORE_TYPE:
                // Load-more cards take the whole-card size, not the image size, so they match page
                // cards in height.
                LoadMoreHolder moreHolder = (LoadMoreHolder)holder;
                moreHolder.profileScrappedCardLayout.getLayoutParams().width = cardWidth;
                moreHolder.profileScrappedCardLayout.getLayoutParams().height = cardHeight;
                break;
        }
    }

    /**
     * Starts the feed at the tapped index, sending the list with the fragment's current tab, URL,
     * has-before flag and last id, and opens it without a transition animation.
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
        // Logged after startActivity is requested, under this grid's own event name.
        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("go_scrapped_pages");
    }

    /**
     * Each of the four getters casts the fragment to ProfileScrappedFragment, so another fragment
     * type throws ClassCastException; a null fragment gives tab 3, an empty URL, false and -1.
     */
    private int getCurrentTab() {
        int currentTab = 3;
        if (fragment != null) {
            ProfileScrappedFragment profileScrappedFragment = (ProfileScrappedFragment) fragment;
            currentTab = profileScrappedFragment.getCurrentTab();
        }
        return currentTab;
    }

    private String getUrl() {
        String url = "";
        if (fragment != null) {
            ProfileScrappedFragment profileScrappedFragment = (ProfileScrappedFragment)fragment;
            url = profileScrappedFragment.getUrl();
        }
        return url;
    }

    private boolean getHasBefore() {
        boolean hasBefore = false;
        if (fragment != null) {
            ProfileScrappedFragment profileScrappedFragment = (ProfileScrappedFragment)fragment;
            hasBefore = profileScrappedFragment.getHasBefore();
        }
        return hasBefore;
    }

    private int getLastId() {
        int lastId = -1;
        if (fragment != null) {
            ProfileScrappedFragment profileScrappedFragment = (ProfileScrappedFragment)fragment;
            lastId = profileScrappedFragment.getLastId();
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
     * empty; the per-card height must match onBindViewHolder's cardHeight.
     */
    public int getContentsHeight() {
        int height = 0;
        if(pages != null && pages.size() != 0) {
            int itemSpacing = context.getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin);
            int rowSpacing = context.getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin);
            int itemWidth = (screenWidth - itemSpacing * 2) / 3;
            int itemImageHeight = (int) (itemWidth * 1.3333334f);
            int itemHeight = itemImageHeight + context.getResources().getDimensionPixelSize(R.dimen.profile_scrapped_page_bottom_layout)
                    - context.getResources().getDimensionPixelSize(R.dimen.profile_scrapped_page_bottom_padding);
            // With 7 entries and the 563 px card above, lines is 2, giving 1126 + 30 = 1156, and
            // the leftover entry adds 563 + 30 for 1749 px; null load-more entries are counted as
            // cards.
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
