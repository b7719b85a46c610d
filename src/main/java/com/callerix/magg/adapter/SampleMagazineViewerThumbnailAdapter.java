/*
 * Shows a row of round thumbnails for a sample magazine viewer: position 0 is a cover with the
 * signed-in user's profile image, and each later position shows the preview of pages[position -
 * 1]. Only the thumbnail at currentPosition has its progress bar filled to the maximum, and all
 * the others stay empty. Tapping any thumbnail calls moveToPage on the hosting activity, cast to
 * SampleMagazineViewerActivity. changePosition, updatePosition and updatePages move the highlight
 * or replace the list and then refresh the bound views.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.callerix.magg.R;
import com.callerix.magg.activity.SampleMagazineViewerActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SampleMagazineViewerThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The cover sits at position 0 and pages at every later position, as getItemViewType decides.
     */
    private static final int COVER_TYPE = 0;
    private static final int PAGE_TYPE = 1;
    /**
     * Read once from an integer resource in the constructor and used as the full-bar value.
     */
    private int maxProgress;
    private int currentProgress = 0;
    private int currentPosition;
    private Context context;
    /**
     * Kept only for the moveToPage cast; Glide, InfoSaver and resources use the application
     * context instead.
     */
    private Activity activity;
    private ArrayList<Page> pages;

    public SampleMagazineViewerThumbnailAdapter(Activity activity, ArrayList<Page> pages, int currentPosition) {
        this.activity = activity;
        // Glide requests made with the application context follow the application's lifecycle
        // rather than this activity's.
        this.context = activity.getApplicationContext();
        this.pages = pages;
        this.currentPosition = currentPosition;
        maxProgress = this.context.getResources().getInteger(R.integer.progress_bar_max);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case COVER_TYPE:
                View coverView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_viewer_cover_thumbnail, parent, false);
                return new CoverHolder(coverView);
            case PAGE_TYPE:
                View pageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_magazine_viewer_thumbnail, parent, false);
                return new ViewHolder(pageView);
            default: {
                return null;
            }
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RequestBuilder<Drawable> requestBuilder;
        switch (holder.getItemViewType()) {
            case COVER_TYPE:
                CoverHolder coverHolder = (CoverHolder)holder;

                // If InfoSaver has no user, the cover keeps the empty initial string as its image
                // source, and the error drawable is the profile placeholder.
                User me = InfoSaver.getInstance(context).getUser();
                String profileImage = "";
                if (me != null)
                    profileImage = me.profile_image;

                requestBuilder = Glide.with(context).load(profileImage).error(R.drawable.img_profile_placeholder);
                requestBuilder.into(coverHolder.magazineViewerThumbnail);

                // Both the before and after branches set 0, so with currentPosition 2, positions
                // 0, 1 and 3 show an empty bar and position 2 shows maxProgress.
                if (position < currentPosition)
                    coverHolder.magazineViewerVideoProgress.setProgress(0);
                else if (position == currentPosition)
                    coverHolder.magazineViewerVideoProgress.setProgress(maxProgress);
                else
                    coverHolder.magazineViewerVideoProgress.setProgress(0);

                // The adapter position goes straight to moveToPage, so the cover reports 0 and
                // pages report their index plus one.
                coverHolder.magazineViewerThumbnailCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SampleMagazineViewerActivity) activity).moveToPage(position);
                    }
                });
                break;
            case PAGE_TYPE:
                ViewHolder viewHolder = (ViewHolder)holder;
                // Shifted by one because the cover occupies position 0; adapter position 3 shows
                // pages.get(2), with no error drawable set.
                requestBuilder = Glide.with(context).load(pages.get(position - 1).preview_image);
                requestBuilder.into(viewHolder.magazineViewerThumbnail);

                if (position < currentPosition)
                    viewHolder.magazineViewerVideoProgress.setProgress(0);
                else if (position == currentPosition)
                    viewHolder.magazineViewerVideoProgress.setProgress(maxProgress);
                else
                    viewHolder.magazineViewerVideoProgress.setProgress(0);

                viewHolder.magazineViewerThumbnailCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SampleMagazineViewerActivity) activity).moveToPage(position);
                    }
                });
            break;
        }
    }

    @Override
    public int getItemCount(){
        return pages.size() + 1;  // add one for cover
    }

    /**
     * Rebinds every item, because both the previous and the new current thumbnails change their
     * bars.
     */
    public void changePosition(int currentPosition) {
        this.currentPosition = currentPosition;
        notifyDataSetChanged();
    }

    /**
     * Refreshes only the item at the new currentPosition, whereas changePosition rebinds them all.
     */
    public void updatePosition(int currentPosition, int currentProgress) {
        this.currentPosition = currentPosition;
        this.currentProgress = currentProgress;
        notifyItemChanged(currentPosition);
    }

    /**
     * Replaces the list and the position together and rebinds everything, so the cover offset and
     * the highlight stay consistent.
     */
    public void updatePages(ArrayList<Page> pages, int currentPosition) {
        this.pages = pages;
        this.currentPosition = currentPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return COVER_TYPE;
        else
            return PAGE_TYPE;
    }

    /**
     * The cover and page holders look up the same three view ids, each in its own layout.
     */
    class CoverHolder extends RecyclerView.ViewHolder {
        private RelativeLayout magazineViewerThumbnailCard;
        private CircleImageView magazineViewerThumbnail;
        private ProgressBar magazineViewerVideoProgress;

        public CoverHolder(@NonNull View itemView) {
            super(itemView);

            magazineViewerThumbnailCard = itemView.findViewById(R.id.magazineViewerThumbnailCard);
            magazineViewerThumbnail = itemView.findViewById(R.id.magazineViewerThumbnail);
            magazineViewerVideoProgress = itemView.findViewById(R.id.magazineViewerVideoProgress);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout magazineViewerThumbnailCard;
        private CircleImageView magazineViewerThumbnail;
        private ProgressBar magazineViewerVideoProgress;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            magazineViewerThumbnailCard = itemView.findViewById(R.id.magazineViewerThumbnailCard);
            magazineViewerThumbnail = itemView.findViewById(R.id.magazineViewerThumbnail);
            magazineViewerVideoProgress = itemView.findViewById(R.id.magazineViewerVideoProgress);
        }
    }
}
