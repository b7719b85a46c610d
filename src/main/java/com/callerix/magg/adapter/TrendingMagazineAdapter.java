/*
 * Shows one magazine as a strip of cards: position 0 is the cover and every later position is a
 * page preview, so there is always one more item than there are pages. Each bind loads the image
 * with Glide, sets the card width (wide for the cover, narrow for pages) and attaches a click
 * handler. A tap opens MagazineViewerActivity with the magazine and the tapped adapter position,
 * then logs an analytics event picked by the type given to the constructor. A caller can feed
 * horizontal scroll deltas in through addScrollX, which keeps a running total.
 */
package com.callerix.magg.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Magazine;

public class TrendingMagazineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Magazine magazine;
    /**
     * The constructor's type selects which analytics event a tap sends; any other value sends
     * none.
     */
    public static final int TRENDING_TYPE = 0;
    public static final int SUBSCRIBING_TYPE = 1;
    private int type;

    /**
     * Running sum of every delta passed to addScrollX, starting at 0.
     */
    private int scrollX = 0;
    private int firstVisibleItem = 0;
    private static final int COVER_TYPE = 0;
    private static final int PAGE_TYPE = 1;
    private static final int LOAD_MORE_TYPE = 2;


    public TrendingMagazineAdapter(Context context, Magazine magazine, int type) {
        this.context = context;
        this.magazine = magazine;
        this.type = type;
    }

    @Override
    public int getItemViewType(int position) {
        // Cover and pages get different view types, so their holders are pooled separately even
        // though both inflate the same card layout.
        if(position == 0) return COVER_TYPE;
        else return PAGE_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case COVER_TYPE:
            case PAGE_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_trending_magazine_page, parent, false);
                return new TrendingMagazineAdapter.ViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ViewHolder vh = (ViewHolder) holder;
        if(position == 0) {
            Glide.with(context).load(magazine.image)
                    .error(R.drawable.img_page_placeholder)
                    .into(vh.trendingMagazineImage);
        } else {
            // The cover takes slot 0, so pages are shifted by one: position 3 shows pages[2].
            Glide.with(context).load(magazine.pages.get(position-1).preview_image)
                    .error(R.drawable.img_page_placeholder)
                    .into(vh.trendingMagazineImage);
        }
        vh.trendingMagazineCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position passed on still counts the cover, so the viewer gets 0 for the
                // cover and n for page n-1.
                goMagazine(magazine, position);

                if (type == TRENDING_TYPE) FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_trending_magazines_tab");
                else if (type == SUBSCRIBING_TYPE) FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_subscribing_magazines_tab");

            }
        });

        // Width is set on each bind from dimension resources: the cover uses the full trending
        // width, pages use the smaller minimum width.
        if(position == 0) {
            vh.trendingMagazineCard.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.trending_magazine_width);
        } else {
            vh.trendingMagazineCard.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.trending_magazine_min_width);
        }

    }


    private void goMagazine(Magazine magazine, int position) {
        Intent intent =  new Intent(context, MagazineViewerActivity.class);
        intent.putExtra("magg magazine tag", magazine);
        intent.putExtra("magg position tag", position);
        // Tab index 1 is passed to the viewer together with the magazine and position.
        intent.putExtra("magg activated tab tag", 1);
        // NEW_TASK lets startActivity succeed when the stored context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private int getWidth(int position) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.trending_magazine_width)
                + context.getResources().getDimensionPixelSize(R.dimen.trending_magazine_margin);
        return (int)((float)(scrollX-position*size)/size
                * (context.getResources().getDimensionPixelSize(R.dimen.trending_magazine_width)
                - context.getResources().getDimensionPixelSize(R.dimen.trending_magazine_min_width)))
                + context.getResources().getDimensionPixelSize(R.dimen.trending_magazine_min_width);
    }

    @Override
    public int getItemCount() {
        // With an empty page list this is 1, so only the cover is shown.
        return magazine.pages.size() + 1;
    }

    public void addScrollX(int diff) {
        // Deltas are signed, so scrolling back lowers the total.
        this.scrollX += diff;
        Log.d("magg_logging_tag", "scrollX: " + this.scrollX );
    }

    public void setFirstVisibleItem(int firstVisibleItem) {
        this.firstVisibleItem = firstVisibleItem;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout trendingMagazineCard;
        private ImageView trendingMagazineImage;

        public ViewHolder(View itemView) {
            super(itemView);
            trendingMagazineCard = itemView.findViewById(R.id.trendingMagazineCard);
            trendingMagazineImage = itemView.findViewById(R.id.trendingMagazineImage);
        }
    }
}
