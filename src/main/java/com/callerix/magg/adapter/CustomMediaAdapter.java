/*
 * Shows a list of media file paths as a four-column grid of square thumbnails and hands a tapped
 * file to CustomMediaSelectActivity. The selection lives in that activity. Each bind asks it for
 * the selected path to decide whether to show the highlight. A tap calls loadMedia and then
 * rebinds both the previously selected row and the tapped one. Video rows show a duration from a
 * parallel list that can be filled in later through updateVideoDurations.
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
import com.callerix.magg.activity.CustomMediaSelectActivity;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;

import java.util.ArrayList;

public class CustomMediaAdapter extends RecyclerView.Adapter<CustomMediaAdapter.ViewHolder> {

    private Activity activity;
    private Context context;

    private ArrayList<String> filePaths;
    /**
     * Durations at the same indexes as filePaths; the list may be shorter, and a missing entry
     * displays as 0.
     */
    private ArrayList<Integer> fileDurations;

    /**
     * Width in pixels that the four grid cells and their dividers must fit into.
     */
    private int screenWidth;

    public CustomMediaAdapter(Activity activity,
                              ArrayList<String> filePaths,
                              ArrayList<Integer> fileDurations,
                              int screenWidth) {
        this.activity = activity;
        this.context = activity.getApplicationContext();

        this.filePaths = filePaths;
        this.fileDurations = fileDurations;

        this.screenWidth = screenWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_library_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        String filePath = filePaths.get(i);

        // Four cells share the width left after three dividers: with screenWidth 1080 and an 8 px
        // divider, (1080 - 24) / 4 = 264 px, used for both sides so each cell is square.
        int width = (screenWidth -
                (context.getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider) * 3)) / 4;
        holder.libraryVideoCard.getLayoutParams().width = width;
        holder.libraryVideoCard.getLayoutParams().height = width;

        if(VideoPlayerResource.isVideoFile(filePath)) {
            // Covers rows whose duration has not arrived yet.
            int duration = (i < fileDurations.size()) ? fileDurations.get(i) : 0;
            holder.libraryVideoDuration.setText(StringConverter.durationToTimeFormat(duration));
            holder.libraryVideoDuration.setVisibility(View.VISIBLE);
        } else
            holder.libraryVideoDuration.setVisibility(View.INVISIBLE);

        // The selected-index views are hidden on every bind, which also clears them on recycled
        // views.
        holder.libraryVideoSelectedIndexBackground.setVisibility(View.INVISIBLE);
        holder.libraryVideoSelectedIndex.setVisibility(View.INVISIBLE);

        if(getSelectedFilePath() != null && getSelectedFilePath().equals(filePath))
            holder.libraryVideoSelectedBackground.setVisibility(View.VISIBLE);
        else
            holder.libraryVideoSelectedBackground.setVisibility(View.INVISIBLE);

        // Files Glide cannot load show the page placeholder instead.
        Glide.with(context).load(filePath).error(R.drawable.img_page_placeholder).into(holder.libraryVideoImage);
        holder.libraryVideoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before loadMedia so that the row highlighted before the tap is known and
                // can be redrawn.
                int selectedPosition = getSelectedPosition();

                ((CustomMediaSelectActivity)activity).loadMedia(filePath);

                // -1 means nothing was selected or the selected path is not in this list.
                if(selectedPosition != -1)
                    notifyItemChanged(selectedPosition);
                // Uses the position captured when this row was bound.
                notifyItemChanged(i);
            }
        });
    }

    private String getSelectedFilePath() {
        // The hosting activity must be a CustomMediaSelectActivity, or this cast throws
        // ClassCastException.
        return ((CustomMediaSelectActivity)activity).getSelectedFilePath();
    }

    private int getSelectedPosition() {
        if(getSelectedFilePath() == null)
            return -1;
        return filePaths.indexOf(getSelectedFilePath());
    }

    @Override
    public int getItemCount() {
        return filePaths.size();
    }

    public void changeDataSet(ArrayList<String> filePaths){
        this.filePaths = filePaths;
        notifyDataSetChanged();
    }

    /**
     * Ignores null or empty input. Only the row at the last index of the new list is rebound: with
     * 3 durations, row 2 refreshes, while rows 0 and 1 keep their old text until they are bound
     * again.
     */
    public void updateVideoDurations(ArrayList<Integer> fileDurations) {
        if(fileDurations == null || fileDurations.size() == 0)
            return;

        this.fileDurations = fileDurations;
        notifyItemChanged(fileDurations.size() - 1);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout libraryVideoCard;
        private ImageView libraryVideoImage;
        private View libraryVideoSelectedBackground;
        private TextView libraryVideoDuration;
        private RelativeLayout libraryVideoSelectedIndexBackground;
        private TextView libraryVideoSelectedIndex;

        public ViewHolder(View view) {
            super(view);

            libraryVideoCard = (RelativeLayout)view.findViewById(R.id.libraryVideoCard);
            libraryVideoImage = (ImageView)view.findViewById(R.id.libraryVideoImage);
            libraryVideoSelectedBackground = (View)view.findViewById(R.id.libraryVideoSelectedBackground);
            libraryVideoDuration = (TextView)view.findViewById(R.id.libraryVideoDuration);
            libraryVideoSelectedIndexBackground = (RelativeLayout)view.findViewById(R.id.libraryVideoSelectedIndexBackground);
            libraryVideoSelectedIndex = (TextView)view.findViewById(R.id.libraryVideoSelectedIndex);
        }
    }
}
