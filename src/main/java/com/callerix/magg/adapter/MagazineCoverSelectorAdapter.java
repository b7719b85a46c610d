/*
 * Shows a four-column grid of media paths for choosing a magazine cover, reusing the library video
 * card layout. The highlighted cell is the one whose path equals MagazineCoverSelectorActivity's
 * loading media, so the activity owns the selection. A tap asks the activity to load that path,
 * then redraws the cell tapped before and the new one. A play indicator is shown for paths that
 * VideoPlayerResource treats as video files. The duration and index text from the shared layout
 * stay hidden.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineCoverSelectorActivity;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FirebaseLogEvent;

import java.util.ArrayList;

public class MagazineCoverSelectorAdapter extends RecyclerView.Adapter<MagazineCoverSelectorAdapter.ViewHolder> {

    private Context context;
    private Activity activity;

    private ArrayList<String> mediaPaths;
    private int screenWidth;
    /**
     * Position of the last tapped cell, -1 before the first tap; changeDataSet does not reset it.
     */
    private int previousPosition = -1;

    public MagazineCoverSelectorAdapter(Activity activity, ArrayList<String> mediaPaths, int screenWidth) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.mediaPaths = mediaPaths;
        this.screenWidth = screenWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.card_library_video, parent, false);

        return new MagazineCoverSelectorAdapter.ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout libraryVideoCard;
        private ImageView libraryVideoImage;
        private View libraryVideoSelectedBackground;
        private TextView libraryVideoDuration;
        private ImageView libraryVideoIndicator;
        private RelativeLayout libraryVideoSelectedIndexBackground;
        private TextView libraryVideoSelectedIndex;

        public ViewHolder(View view) {
            super(view);

            libraryVideoCard = view.findViewById(R.id.libraryVideoCard);
            libraryVideoImage = view.findViewById(R.id.libraryVideoImage);
            libraryVideoSelectedBackground = view.findViewById(R.id.libraryVideoSelectedBackground);
            libraryVideoDuration = view.findViewById(R.id.libraryVideoDuration);
            libraryVideoIndicator = view.findViewById(R.id.libraryVideoIndicator);
            libraryVideoSelectedIndexBackground = view.findViewById(R.id.libraryVideoSelectedIndexBackground);
            libraryVideoSelectedIndex = view.findViewById(R.id.libraryVideoSelectedIndex);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final String mediaPath = mediaPaths.get(position);

        // Four square columns with three dividers, using integer division; for example a 1080 px
        // screen with a 4 px divider gives (1080 - 12) / 4 = 267 px per side.
        int libraryVideoWidth = (screenWidth - context.getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider) * 3) / 4;
        int libraryVideoHeight = libraryVideoWidth;
        holder.libraryVideoCard.getLayoutParams().width = libraryVideoWidth;
        holder.libraryVideoCard.getLayoutParams().height = libraryVideoHeight;

        // Only the index circle's background is used, as a check mark, so the duration and index
        // text are hidden on every bind.
        holder.libraryVideoDuration.setVisibility(View.INVISIBLE);
        holder.libraryVideoSelectedIndex.setVisibility(View.INVISIBLE);
        Glide.with(context).load(mediaPath).into(holder.libraryVideoImage);

        // getLoadingMedia() must not be null here because equals is called on it; the highlight
        // follows the activity's state, not previousPosition.
        if (getLoadingMedia().equals(mediaPath)) {
            holder.libraryVideoSelectedBackground.setVisibility(View.VISIBLE);
            holder.libraryVideoSelectedIndexBackground.setBackground(context.getResources().getDrawable(R.drawable.btn_circle_check));
        } else {
            holder.libraryVideoSelectedBackground.setVisibility(View.INVISIBLE);
            holder.libraryVideoSelectedIndexBackground.setBackground(context.getResources().getDrawable(R.drawable.library_video_index_background));
        }

        if (VideoPlayerResource.isVideoFile(mediaPath)) {
            holder.libraryVideoIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.libraryVideoIndicator.setVisibility(View.INVISIBLE);
        }

        holder.libraryVideoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MagazineCoverSelectorActivity) activity).loadMedia(mediaPath);

                // loadMedia runs first so that when these cells are rebound the activity already
                // reports the new path; both the old and new cells are refreshed so only one stays
                // checked.
                if (previousPosition != -1) {
                    notifyItemChanged(previousPosition);
                }
                notifyItemChanged(position);

                previousPosition = position;

                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("select_video_magazine_cover");
            }
        });
    }

    @Override
    public int getItemCount() {
        return mediaPaths.size();
    }

    /**
     * Only the paths are replaced; previousPosition still holds an index from the earlier list.
     */
    public void changeDataSet(ArrayList<String> mediaPaths) {
        this.mediaPaths = mediaPaths;
        notifyDataSetChanged();
    }

    /**
     * Asks the activity for the path it is currently loading, which decides the checked cell.
     */
    private String getLoadingMedia() {
        return ((MagazineCoverSelectorActivity) activity).getLoadingMedia();
    }
}
