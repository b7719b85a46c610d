/*
 * Shows the currently chosen videos as round thumbnails, one per file path, in the order they were
 * picked. The list comes from the caller and is held directly, so clearing it here also empties
 * the caller's list. Redraws happen only through clearSelectedFilePaths and changeDataSet, which
 * both refresh every row.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.fragment.CameraLibraryFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class CameraSelectedVideoAdapter extends RecyclerView.Adapter<CameraSelectedVideoAdapter.ViewHolder> {

    private Context context;
    private Activity activity;
    private CameraLibraryFragment cameraLibraryFragment;

    /**
     * Held as given, not copied, so changes made by whoever owns it show up at the next redraw.
     */
    public ArrayList<String> selectedFilePaths;

    public CameraSelectedVideoAdapter(Activity activity, ArrayList<String> selectedFilePaths) {
        this.activity = activity;
        this.cameraLibraryFragment = ((CameraActivity) activity).getCameraLibraryFragment();
        this.context = activity.getApplicationContext();
        this.selectedFilePaths = selectedFilePaths;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_selected_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final String filePath = selectedFilePaths.get(position);

        // Glide loads the thumbnail straight from the file path.
        Glide.with(context).load(filePath).into(holder.selectedVideoImage);
    }

    public void clearSelectedFilePaths() {
        // Clears the shared list itself, not a copy, then redraws.
        selectedFilePaths.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return selectedFilePaths.size();
    }

    @Override
    public long getItemId(int position) {
        // Derives the id from the path's string hash, so equal paths share an id and different
        // paths can collide.
        return selectedFilePaths.get(position).hashCode();
    }

    public void changeDataSet(ArrayList<String> selectedFilePaths) {
        // Swaps in the new list and redraws every row; no per-item animation is attempted.
        this.selectedFilePaths = selectedFilePaths;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout selectedVideoLayout;
        CircleImageView selectedVideoImage;

        public ViewHolder(View itemView) {
            super(itemView);
            selectedVideoLayout = itemView.findViewById(R.id.selectedVideoLayout);
            selectedVideoImage = itemView.findViewById(R.id.selectedVideoImage);
        }
    }
}
