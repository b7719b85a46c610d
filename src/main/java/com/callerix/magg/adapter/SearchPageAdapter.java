/*
 * A three-column grid adapter that shows page thumbnails from a search. Tapping one opens
 * StackedActivity as a feed with the whole result list and the tapped index. A null entry is
 * treated as a load-more slot that binds nothing.
 */
package com.callerix.magg.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Page;

import java.util.ArrayList;

public class SearchPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int PAGE_TYPE = 0;
    public static final int LOAD_MORE_TYPE = 1;
    /**
     * The extra key under which the page list is handed to the feed.
     */
    public static final String PAGES_TAG = "magg pages tag";
    public static final String SCREENWIDTH_TAG = "magg screenwidth tag";

    private Context context;
    private ArrayList<Page> pages;
    private int screenWidth;

    public SearchPageAdapter(Context context, ArrayList<Page> pages, int screenWidth) {
        this.context = context;
        this.pages = pages;
        this.screenWidth = screenWidth;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are load-more slots; any other entry is a page.
        return pages.get(position) == null ? LOAD_MORE_TYPE : PAGE_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case PAGE_TYPE:
                View fragmentProfilePageViewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_list, parent, false);
                return new ViewHolder(fragmentProfilePageViewHolder);
            case LOAD_MORE_TYPE:
                // Load-more slots use the same card layout, but onBindViewHolder leaves them
                // unbound.
                View fragmentLoadMorePageViewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_page_list, parent, false);
                return new ViewHolder(fragmentLoadMorePageViewHolder);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        final Page page = pages.get(position);
        switch (viewHolder.getItemViewType()) {
            case PAGE_TYPE:
                ViewHolder holder = (ViewHolder) viewHolder;
                // The screen width minus two grid margins is split into three columns. For
                // example, 1080 px with 6 px margins gives (1080 - 12) / 3 = 356 px wide and
                // (int)(356 * 256 / 192) = 474 px tall.
                int pageImageWidth = (screenWidth - (context.getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin) * 2)) / 3;
                holder.pageCardLayout.getLayoutParams().width = pageImageWidth;
                holder.pageCardLayout.getLayoutParams().height = (int) (pageImageWidth * 256f / 192f);
                Glide.with(context).load(page.preview_image).into(holder.pageCardImage);
                holder.pageCardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the final position parameter captured at bind time as the feed's
                        // starting index.
                        goToFeed(pages, position);
                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_page_search");
                    }
                });
                break;
            case LOAD_MORE_TYPE:
                //empty
                break;
        }
    }

    private void goToFeed(ArrayList<Page> pages, int position) {
        Intent intent = new Intent(this.context, StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.FEED_TYPE);
        intent.putExtra("magg activated tab tag", 1);
        // The list is passed as it is held, with no copy and no removal of null entries.
        intent.putExtra(PAGES_TAG, pages);
        intent.putExtra("magg position tag", position);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.context.startActivity(intent);
    }

    @Override
    public int getItemCount() { return pages.size(); }

    /**
     * Replaces the list reference without copying and redraws everything.
     */
    public void changeDataSet(ArrayList<Page> pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout pageCardLayout;
        private ImageView pageCardImage;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.pageCardLayout = (RelativeLayout) itemView.findViewById(R.id.pageCardLayout);
            this.pageCardImage = (ImageView) itemView.findViewById(R.id.pageCardImage);
        }
    }
}
