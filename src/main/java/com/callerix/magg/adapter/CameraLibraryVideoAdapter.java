/*
 * Shows library videos as square thumbnails in a grid and lets the user pick up to three of them
 * in order. Picks are kept in selectedFilePaths, and each picked thumbnail shows its 1-based
 * position in that list. Each tap redraws the badges of the paths still picked and passes the list
 * to the CameraLibraryFragment taken from CameraActivity, which updates its own row of chosen
 * videos. The constructor casts the activity to CameraActivity, so only that activity can host
 * this adapter.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.fragment.CameraLibraryFragment;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.FirebaseLogEvent;

import java.util.ArrayList;

public class CameraLibraryVideoAdapter extends RecyclerView.Adapter<CameraLibraryVideoAdapter.ViewHolder> {

    private Context context;
    private Activity activity;
    private CameraLibraryFragment cameraLibraryFragment;
    private int screenWidth;

    private ArrayList<String> filePaths;
    /**
     * Order matters: a path's index plus one is the number shown on its badge.
     */
    public ArrayList<String> selectedFilePaths = new ArrayList<>();

    public CameraLibraryVideoAdapter(Activity activity, ArrayList<String> filePaths, int screenWidth) {
        this.activity = activity;
        cameraLibraryFragment = ((CameraActivity) activity).getCameraLibraryFragment();
        this.context = activity.getApplicationContext();
        this.filePaths = filePaths;
        this.screenWidth = screenWidth;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_camera_library_thumbnail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final String filePath = filePaths.get(position);
        final boolean isSelected = selectedFilePaths.contains(filePath);
        // Splits the screen width, less two divider widths, evenly across the grid columns, e.g. a
        // 1080 px screen, 6 px divider and 3 columns give (1080 - 12) / 3 = 356 px per side.
        int imageBound = (screenWidth - context.getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider) * 2) / CameraLibraryFragment.LIBRARY_GRID_COUNT;
        holder.cardCameraLibraryThumbnailLayout.getLayoutParams().width = imageBound;
        holder.cardCameraLibraryThumbnailLayout.getLayoutParams().height = imageBound;

        // Glide decodes at exactly the cell size rather than the video frame's full size.
        Glide.with(context).load(filePath).apply(new RequestOptions().override(imageBound, imageBound))
                .into(holder.cardCameraLibraryThumbnailImage);

        if (isSelected) {
            // Badge shows the 1-based pick order, so the first chosen video shows 1.
            holder.cardCameraLibraryThumbnailSelectedNumber.setText(String.valueOf(selectedFilePaths.indexOf(filePath) + 1));
            holder.cardCameraLibraryThumbnailSelectedLayout.setVisibility(View.VISIBLE);
        } else
            holder.cardCameraLibraryThumbnailSelectedLayout.setVisibility(View.INVISIBLE);

        holder.cardCameraLibraryThumbnailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Despite its name, wasSelected is true when this tap adds the path and false when
                // it removes it.
                boolean wasSelected = !selectedFilePaths.contains(filePath);
                if (!wasSelected) {
                    selectedFilePaths.remove(filePath);
                    holder.cardCameraLibraryThumbnailSelectedLayout.setVisibility(View.INVISIBLE);
                } else {
                    // A fourth pick is refused with a toast, and nothing is updated or logged.
                    if (selectedFilePaths.size() == 3) {
                        PhoneController.makeToast(activity, context.getString(R.string.library_select_up_to_3), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    selectedFilePaths.add(filePath);
                    holder.cardCameraLibraryThumbnailSelectedNumber.setText(String.valueOf(selectedFilePaths.indexOf(filePath) + 1));
                    holder.cardCameraLibraryThumbnailSelectedLayout.setVisibility(View.VISIBLE);
                }

                // Removing a pick shifts the later picks down, so the remaining badges are redrawn
                // to renumber them; the removed cell was already hidden above.
                updateSelectedVideoInfos();
                updateSelectedVideoRecycler(wasSelected);
                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_library_video");
            }
        });
    }

    private void updateSelectedVideoInfos() {
        for (int i = 0; i < selectedFilePaths.size(); i++) {
            String filePath = selectedFilePaths.get(i);
            // Notifies the grid position of each picked path so its badge number is redrawn.
            notifyItemChanged(filePaths.indexOf(filePath));
        }
    }

    private void updateSelectedVideoRecycler(boolean wasSelected) {
        // Passes the live list itself, so the fragment sees the same object this adapter changes.
        cameraLibraryFragment.updateSelectedVideoRecycler(selectedFilePaths, wasSelected);
    }

    public ArrayList<String> getSelectedFilePaths() {
        return selectedFilePaths;
    }

    /**
     * Empties the picks and redraws every cell so all badges disappear.
     */
    public void clearSelectedFilePaths() {
        selectedFilePaths.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return filePaths.size();
    }

    public void changeDataSet(ArrayList<String> filePaths) {
        // Picks are kept across a data swap; a picked path missing from the new list keeps its
        // place in the pick order.
        this.filePaths = filePaths;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout cardCameraLibraryThumbnailLayout;
        private ImageView cardCameraLibraryThumbnailImage;
        private RelativeLayout cardCameraLibraryThumbnailSelectedLayout;
        private TextView cardCameraLibraryThumbnailSelectedNumber;

        public ViewHolder(View itemView) {
            super(itemView);
            cardCameraLibraryThumbnailLayout = itemView.findViewById(R.id.cardCameraLibraryThumbnailLayout);
            cardCameraLibraryThumbnailImage = itemView.findViewById(R.id.cardCameraLibraryThumbnailImage);
            cardCameraLibraryThumbnailSelectedLayout = itemView.findViewById(R.id.cardCameraLibraryThumbnailSelectedLayout);
            cardCameraLibraryThumbnailSelectedNumber = itemView.findViewById(R.id.cardCameraLibraryThumbnailSelectedNumber);
        }
    }
}
