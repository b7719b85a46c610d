/*
 * Shows a grid of image thumbnails from a list of file paths and keeps one cell highlighted. On
 * each bind, the cell is sized square from the screen width and the image is loaded at that size
 * with Glide. The cell whose index equals selectedPos gets the outline. Tapping a cell asks the
 * hosting SelectPhotoActivity to load that photo, then moves the highlight to it.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.callerix.magg.R;
import com.callerix.magg.activity.SelectPhotoActivity;
import com.callerix.magg.network.FirebaseLogEvent;

import java.util.ArrayList;

public class SelectPhotoAdapter extends RecyclerView.Adapter<SelectPhotoAdapter.ViewHolder> {

    private Activity activity;
    private Context context;
    private ArrayList<String> filePaths;
    private int screenWidth;
    /**
     * Index of the highlighted thumbnail. It starts at 0, so the first photo is outlined before
     * any tap.
     */
    private int selectedPos = 0;

    /**
     * The activity must be a SelectPhotoActivity, because clicks cast it to call loadPhoto. The
     * application context is used for resources, Glide and logging.
     */
    public SelectPhotoAdapter(Activity activity, ArrayList<String> filePaths, int screenWidth) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.filePaths = filePaths;
        this.screenWidth = screenWidth;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout cardCameraLibraryThumbnailLayout;
        private ImageView cardCameraLibraryThumbnailImage;
        private RelativeLayout cardCameraLibraryThumbnailSelectedLayout;
        private RelativeLayout cardCameraLibraryThumbnailSelectedNumberLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            cardCameraLibraryThumbnailLayout = itemView.findViewById(R.id.cardCameraLibraryThumbnailLayout);
            cardCameraLibraryThumbnailImage = itemView.findViewById(R.id.cardCameraLibraryThumbnailImage);
            cardCameraLibraryThumbnailSelectedLayout = itemView.findViewById(R.id.cardCameraLibraryThumbnailSelectedLayout);
            cardCameraLibraryThumbnailSelectedNumberLayout = itemView.findViewById(R.id.cardCameraLibraryThumbnailSelectedNumberLayout);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_camera_library_thumbnail,
                parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        final String filePath = this.filePaths.get(position);

        // Four thumbnails per row, minus the grid dividers
        int photoSize = (screenWidth - (context.getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider)*2))/SelectPhotoActivity.GRID_COUNT;
        // Integer division floors the size: with screenWidth 1080, a 6px divider and GRID_COUNT 4,
        // (1080 - 12) / 4 = 267px. Width and height are both set so the cell is square, and Glide
        // is given the same size so it decodes no larger than the cell.
        viewHolder.cardCameraLibraryThumbnailLayout.getLayoutParams().width = photoSize;
        viewHolder.cardCameraLibraryThumbnailLayout.getLayoutParams().height = photoSize;
        Glide.with(context)
                .load(filePath)
                .apply(new RequestOptions().override(photoSize, photoSize))
                .into(viewHolder.cardCameraLibraryThumbnailImage);
        // The position captured here is the one bound now; the listener is replaced on every bind,
        // so it follows the row the holder currently shows.
        viewHolder.cardCameraLibraryThumbnailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SelectPhotoActivity)activity).loadPhoto(position);
                updateSelectedPosition(position);
                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("select_photo");
            }
        });
        // The numbered badge is hidden on every bind, so only the single-selection outline can
        // appear.
        viewHolder.cardCameraLibraryThumbnailSelectedNumberLayout.setVisibility(View.INVISIBLE);
        if (selectedPos == position) {
            viewHolder.cardCameraLibraryThumbnailSelectedLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cardCameraLibraryThumbnailSelectedLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * notifyDataSetChanged rebinds every visible cell, which clears the outline on the old
     * selection and draws it on the new one.
     */
    private void updateSelectedPosition(int pos) {
        selectedPos = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return filePaths.size();
    }

    /**
     * Swaps in a new path list and redraws every cell. selectedPos keeps its old index, so the
     * same position stays highlighted in the new list.
     */
    public void changeDataSet(ArrayList<String> filePaths){
        this.filePaths = filePaths;
        notifyDataSetChanged();
    }
}
