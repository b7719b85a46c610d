/*
 * Shows a horizontal strip of round thumbnails for a magazine: position 0 is the cover image and
 * each later position is the preview of one page. The thumbnail at currentPosition shows a full
 * progress bar and all others show an empty one. Tapping any thumbnail asks MagazineViewerActivity
 * to jump to that adapter position, so the hosting activity must be that class. changePosition and
 * updateMagazine redraw the whole strip, while updatePosition rebinds only the item at the new
 * position.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Magazine;

import de.hdodenhof.circleimageview.CircleImageView;

public class MagazineViewerThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static int COVER_TYPE = 0;
    private final static int PAGE_TYPE = 1;

    private Activity activity;
    private Context context;
    private Magazine magazine;
    private int currentPosition = 0;
    /**
     * Read once from resources in the constructor; the current thumbnail's bar is set to this
     * value so that it appears fully filled.
     */
    private int maxProgress = 0;
    private int currentProgress = 0;

    public MagazineViewerThumbnailAdapter(Activity activity, Magazine magazine, int currentPosition) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.magazine = magazine;
        this.currentPosition = currentPosition;
        this.maxProgress = context.getResources().getInteger(R.integer.progress_bar_max);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        switch (viewType) {
            case COVER_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_viewer_cover_thumbnail, parent, false);
                viewHolder = new CoverHolder(view);
                break;

            case PAGE_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_viewer_thumbnail, parent, false);
                viewHolder = new ViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case COVER_TYPE:
                CoverHolder coverHolder = (CoverHolder) holder;

                // Position 0 always binds here, so the cover uses the magazine's own image rather
                // than a page entry.
                Glide.with(context)
                        .load(magazine.image)
                        .into(coverHolder.magazineViewerThumbnail);

                // Thumbnails before and after the current one both get an empty bar; only the
                // current one is shown full.
                if (position < currentPosition) {
                    coverHolder.magazineViewerVideoProgress.setProgress(0);
                }
                else if (position == currentPosition) {
                    coverHolder.magazineViewerVideoProgress.setProgress(maxProgress);
                }
                else {
                    coverHolder.magazineViewerVideoProgress.setProgress(0);
                }

                // Passes the adapter position itself, so the cover requests page 0. Unlike page
                // thumbnails, cover taps send no analytics event.
                coverHolder.magazineViewerThumbnailCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MagazineViewerActivity) activity).moveToPage(position);
                    }
                });
                break;

            case PAGE_TYPE:
                ViewHolder viewHolder = (ViewHolder) holder;

                // Pages are offset by one because the cover occupies position 0: position 1 loads
                // pages.get(0), and position n loads pages.get(n - 1).
                Glide.with(context)
                        .load(magazine.pages.get(position - 1).preview_image)
                        .into(viewHolder.magazineViewerThumbnail);

                if (position < currentPosition) {
                    viewHolder.magazineViewerVideoProgress.setProgress(0);
                }
                else if (position == currentPosition) {
                    viewHolder.magazineViewerVideoProgress.setProgress(maxProgress);
                }
                else {
                    viewHolder.magazineViewerVideoProgress.setProgress(0);
                }

                // The listener captures the position from this bind, and after navigating it
                // records a click_thumbnails_magazine_viewer event through FirebaseLogEvent.
                viewHolder.magazineViewerThumbnailCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MagazineViewerActivity) activity).moveToPage(position);

                        FirebaseLogEvent firebaseLogEvent = FirebaseLogEvent.getInstance(context);
                        firebaseLogEvent.sendFirebaseEvent("click_thumbnails_magazine_viewer");
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot is counted for the cover, so a magazine with 3 pages gives 4 thumbnails
        // and an empty page list still shows the cover.
        return magazine.pages.size() + 1;
    }

    public void changePosition(int currentPosition) {
        this.currentPosition = currentPosition;

        notifyDataSetChanged();
    }

    /**
     * Rebinds only the item at the new position, unlike changePosition, which redraws every
     * thumbnail.
     */
    public void updatePosition(int currentPosition, int currentProgress) {
        this.currentPosition = currentPosition;
        this.currentProgress = currentProgress;

        notifyItemChanged(currentPosition);
    }

    /**
     * Swapping the whole magazine can change getItemCount, so every item is redrawn rather than
     * notified individually.
     */
    public void updateMagazine(Magazine magazine, int currentPosition) {
        this.magazine = magazine;
        this.currentPosition = currentPosition;

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first slot is the cover; every other position is a page.
        if (position == 0) {
            return COVER_TYPE;
        }
        else {
            return PAGE_TYPE;
        }
    }

    /**
     * Holds the cover's card, image and progress bar; it looks up the same view ids as ViewHolder
     * but is inflated from the cover layout.
     */
    class CoverHolder extends RecyclerView.ViewHolder {
        private RelativeLayout magazineViewerThumbnailCard;
        private CircleImageView magazineViewerThumbnail;
        private ProgressBar magazineViewerVideoProgress;

        public CoverHolder(View view) {
            super(view);

            magazineViewerThumbnailCard = (RelativeLayout) view.findViewById(R.id.magazineViewerThumbnailCard);
            magazineViewerThumbnail = (CircleImageView) view.findViewById(R.id.magazineViewerThumbnail);
            magazineViewerVideoProgress = (ProgressBar) view.findViewById(R.id.magazineViewerVideoProgress);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout magazineViewerThumbnailCard;
        private CircleImageView magazineViewerThumbnail;
        private ProgressBar magazineViewerVideoProgress;

        public ViewHolder(View view) {
            super(view);

            magazineViewerThumbnailCard = (RelativeLayout) view.findViewById(R.id.magazineViewerThumbnailCard);
            magazineViewerThumbnail = (CircleImageView) view.findViewById(R.id.magazineViewerThumbnail);
            magazineViewerVideoProgress = (ProgressBar) view.findViewById(R.id.magazineViewerVideoProgress);
        }
    }
}
