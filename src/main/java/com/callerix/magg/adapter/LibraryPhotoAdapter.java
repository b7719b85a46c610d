/*
 * Shows device photos as square cards sized to fit four across, and lets the user select up to
 * LibraryPhotoFragment.MAX_SELECT_COUNT of them in order. All selection state lives in the
 * LibraryPhotoFragment: an ordered list of selected paths, and one current file path that is
 * loaded for preview. Each bind reads both to draw the preview highlight and a 1-based order
 * badge. Each tap updates the fragment, rebinds the affected cells and toggles CameraActivity's
 * next and magazine buttons.
 */
package com.callerix.magg.adapter;

import android.content.Context;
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
import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.fragment.LibraryPhotoFragment;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.FirebaseLogEvent;

import java.util.ArrayList;

public class LibraryPhotoAdapter extends RecyclerView.Adapter<LibraryPhotoAdapter.ViewHolder> {
    private Fragment fragment;
    private Context context;

    private ArrayList<String> photoPaths;
    /**
     * Width in pixels shared out among the four cells of a row.
     */
    private int screenWidth;

    public LibraryPhotoAdapter(Fragment fragment, ArrayList<String> photoPaths, int screenWidth) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.photoPaths = photoPaths;
        this.screenWidth = screenWidth;
    }

    /**
     * Holds the views of the card_library_video layout; onBindViewHolder always hides the duration
     * label for photos.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout libraryVideoCard;
        private ImageView libraryVideoImage;

        private View libraryVideoSelectedBackground;

        private TextView libraryVideoDuration;
        private RelativeLayout libraryVideoSelectedIndexBackground;
        private TextView libraryVideoSelectedIndex;

        public ViewHolder(View itemView) {
            super(itemView);

            libraryVideoCard = (RelativeLayout) itemView.findViewById(R.id.libraryVideoCard);
            libraryVideoImage = (ImageView) itemView.findViewById(R.id.libraryVideoImage);
            libraryVideoSelectedBackground = itemView.findViewById(R.id.libraryVideoSelectedBackground);
            libraryVideoDuration = (TextView) itemView.findViewById(R.id.libraryVideoDuration);

            libraryVideoSelectedIndexBackground = (RelativeLayout) itemView.findViewById(R.id.libraryVideoSelectedIndexBackground);
            libraryVideoSelectedIndex = (TextView) itemView.findViewById(R.id.libraryVideoSelectedIndex);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                                .inflate(R.layout.card_library_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String photoPath = photoPaths.get(position);

        // Four cells share the width left after three dividers. For example, screenWidth 1080 and
        // divider 4 give (1080 - 12) / 4 = 267 px, with integer division dropping any remainder.
        int photoWidth = (screenWidth
                        - 3 * (context.getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider))) / 4;

        // Set on every bind so the card stays square whatever size the layout declares.
        holder.libraryVideoCard.getLayoutParams().width = photoWidth;
        holder.libraryVideoCard.getLayoutParams().height = photoWidth;

        holder.libraryVideoDuration.setVisibility(View.INVISIBLE);

        // The highlight marks the one photo currently loaded for preview, which can differ from
        // the last selected photo.
        if(getSelectedPhotoPath() != null
                && getSelectedPhotoPath().equals(photoPath)) {
            holder.libraryVideoSelectedBackground.setVisibility(View.VISIBLE);
        }
        else {
            holder.libraryVideoSelectedBackground.setVisibility(View.INVISIBLE);
        }

        // The badge shows the photo's 1-based place in selection order, so list index 0 shows 1;
        // unselected cells get an empty badge.
        if(getSelectedPhotoPaths().contains(photoPath)) {
            int selectedIndex = getSelectedPhotoPaths().indexOf(photoPath);
            holder.libraryVideoSelectedIndex.setText(String.valueOf(selectedIndex + 1));
            holder.libraryVideoSelectedIndexBackground
                    .setBackgroundResource(R.drawable.library_video_selected_index_background);
        }
        else {
            holder.libraryVideoSelectedIndex.setText("");
            holder.libraryVideoSelectedIndexBackground
                    .setBackgroundResource(R.drawable.library_video_index_background);
        }

        Glide.with(context).load(photoPath).into(holder.libraryVideoImage);

        holder.libraryVideoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read before the fragment changes, so the cell that was previewed before the tap
                // can be refreshed afterwards.
                int previousSelectedPosition = getSelectedPosition();

                  if(!getSelectedPhotoPaths().contains(photoPath)) {
                      // select photo
                    // check count of selected photos
                    if(getSelectedPhotoPaths().size() >= LibraryPhotoFragment.MAX_SELECT_COUNT) {
                        // At the limit the tap only shows a toast and returns before any refresh
                        // or logging.
                        PhoneController.makeToast(fragment.getActivity(),
                                context.getString(R.string.library_select_up_to_5),
                                0).show();
                        return;
                    }

                    ((LibraryPhotoFragment)fragment).addSelectedPhotoPath(photoPath);
                    ((LibraryPhotoFragment)fragment).collapseSlidingLayout();

                    ((LibraryPhotoFragment)fragment).loadPhoto(photoPath);

                    // A new selection becomes the preview and turns ViewPager swiping off; swiping
                    // comes back only when the last selection is removed.
                    if(fragment.getActivity() != null)
                        ((CameraActivity)fragment.getActivity()).enableViewPagerSwiping(false);
                } else {
                    // Tapping the previewed selected photo unselects it; tapping any other
                    // selected photo only moves the preview to it.
                    if(previousSelectedPosition == position) {
                        // unselect photo
                        ((LibraryPhotoFragment)fragment).removeSelectedPhotoPath(photoPath);

                        // After removal, the preview falls back to the last remaining selection;
                        // with none left, this photo stays loaded and swiping is re-enabled.
                        if(getLastSelectedPhotoPath() != null) {
                            ((LibraryPhotoFragment)fragment).loadPhoto(getLastSelectedPhotoPath());
                        } else {
                            ((LibraryPhotoFragment)fragment).loadPhoto(photoPath);

                            if(fragment.getActivity() != null)
                                ((CameraActivity)fragment.getActivity()).enableViewPagerSwiping(true);
                        }
                    } else {
                        ((LibraryPhotoFragment)fragment).collapseSlidingLayout();
                        ((LibraryPhotoFragment)fragment).loadPhoto(photoPath);

                    }

                }

                // Clears the old highlight. In the unselect case this is the tapped cell itself,
                // so its badge is cleared as well.
                notifyItemChanged(previousSelectedPosition);

                // Every selected cell is rebound so the badges renumber after an addition or
                // removal.
                updateSelectedPhotos();
                updateNextBtn();

                FirebaseLogEvent.getInstance(context).sendFirebaseEvent(
                        "click_library_photo");
            }
        });
    }

    /**
     * Ordered selection list, read from the fragment on each call.
     */
    private ArrayList<String> getSelectedPhotoPaths() {
        return ((LibraryPhotoFragment)fragment).getSelectedPhotoPaths();
    }

    private String getLastSelectedPhotoPath() {
        if(getSelectedPhotoPaths().size() > 0)
            return getSelectedPhotoPaths().get(getSelectedPhotoPaths().size() - 1);
        return null;
    }

    /**
     * Grid index of the most recent selection, or -1 when nothing is selected or that path is not
     * in photoPaths.
     */
    private int getLastSelectedPhotoPosition() {
        if(getSelectedPhotoPaths().size() > 0) {
            String path = getSelectedPhotoPaths().get(getSelectedPhotoPaths().size() - 1);
            return photoPaths.indexOf(path);
        }
        return -1;
    }

    /**
     * indexOf gives -1 for a selected path that is absent from the current photoPaths.
     */
    private void updateSelectedPhotos() {
        for(int i = 0; i < getSelectedPhotoPaths().size(); i++)
            notifyItemChanged(photoPaths.indexOf(getSelectedPhotoPaths().get(i)));
    }

    /**
     * Does nothing while the fragment is detached; otherwise it shows Next when at least one photo
     * is selected and the magazine button when none is.
     */
    private void updateNextBtn() {
        if(fragment.getActivity() == null)
            return;

        if(getSelectedPhotoPaths().size() > 0) {
            ((CameraActivity)fragment.getActivity()).setNextBtnVisible(true);
            ((CameraActivity)fragment.getActivity()).setMagazineBtnVisible(false);
        } else {
            ((CameraActivity)fragment.getActivity()).setNextBtnVisible(false);
            ((CameraActivity)fragment.getActivity()).setMagazineBtnVisible(true);
        }
    }

    @Override
    public int getItemCount() {
        return photoPaths.size();
    }

    private String getSelectedPhotoPath() {
        return ((LibraryPhotoFragment)fragment).getSelectedFilePath();
    }

    /**
     * Returns -1 when no photo is previewed or when its path is not in the grid.
     */
    public int getSelectedPosition() {
        if(getSelectedPhotoPath() == null)
            return -1;
        return photoPaths.indexOf(getSelectedPhotoPath());
    }

    /**
     * Selection stays in the fragment, so selected paths that also appear in the new list are
     * drawn as selected after the rebind.
     */
    public void changeDataSet(ArrayList<String> photoPaths) {
        this.photoPaths = photoPaths;
        this.notifyDataSetChanged();
    }
}
