/*
 * Shows a grid of square video thumbnails, one per file path, with a duration label on each, and
 * lets the user pick several clips in order. Selection state lives in LibraryVideoFragment: it
 * holds the ordered list of selected paths and the path currently playing, and this adapter only
 * reads that state and calls the fragment to change it. A tap adds a clip (up to
 * MAX_SELECT_COUNT), deselects the clip that is playing, or switches playback to a clip already
 * selected. After any change that gets past the limit check, the adapter redraws the affected
 * cells and sets the next and magazine buttons on CameraActivity. Durations can arrive after the
 * paths and are filled in through updateVideoDurations.
 */
package com.callerix.magg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.fragment.LibraryVideoFragment;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;

import java.util.ArrayList;

public class LibraryVideoAdapter extends RecyclerView.Adapter<LibraryVideoAdapter.ViewHolder> {

    /**
     * Read once from the fragment in the constructor, so the fragment should already be attached
     * when the adapter is built; every bind uses it for resources, Glide and toasts.
     */
    private Context context;
    /**
     * Cast to LibraryVideoFragment for all selection state and playback, and its activity is cast
     * to CameraActivity, so the adapter only works inside that pair.
     */
    private Fragment fragment;

    /**
     * Adapter positions index into this list, and indexOf maps the fragment's selected paths back
     * to positions in it.
     */
    private ArrayList<String> videoPaths;
    /**
     * May be shorter than videoPaths while durations are still loading; positions past its end
     * show a duration of 0.
     */
    private ArrayList<Integer> videoDurations;
    private int screenWidth;

    public LibraryVideoAdapter(Fragment fragment, ArrayList<String> videoPaths,
                               ArrayList<Integer> videoDurations, int screenWidth) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.videoPaths = videoPaths;
        this.videoDurations = videoDurations;
        this.screenWidth = screenWidth;

        init();
    }

    private void init() {

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.card_library_video, parent, false);

        return new LibraryVideoAdapter.ViewHolder(view);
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

            libraryVideoCard = view.findViewById(R.id.libraryVideoCard);
            libraryVideoImage = view.findViewById(R.id.libraryVideoImage);
            libraryVideoSelectedBackground = view.findViewById(R.id.libraryVideoSelectedBackground);
            libraryVideoDuration = view.findViewById(R.id.libraryVideoDuration);
            libraryVideoSelectedIndexBackground = view.findViewById(R.id.libraryVideoSelectedIndexBackground);
            libraryVideoSelectedIndex = view.findViewById(R.id.libraryVideoSelectedIndex);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final String videoPath = videoPaths.get(position);

        // Cell side in pixels, using integer division; for example a 1080 px screen, a 4 px
        // divider and a grid count of 4 give (1080 - 12) / 4 = 267 px, and the height is set equal
        // so cells stay square.
        final int libraryVideoWidth = (screenWidth - context.getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider) * 3) / LibraryVideoFragment.LIBRARY_GRID_COUNT;
        int libraryVideoHeight = libraryVideoWidth;
        holder.libraryVideoCard.getLayoutParams().width = libraryVideoWidth;
        holder.libraryVideoCard.getLayoutParams().height = libraryVideoHeight;

        holder.libraryVideoDuration.setText(StringConverter.durationToTimeFormat(0));
        holder.libraryVideoDuration.setVisibility(View.INVISIBLE);

        int videoDuration = 0;
        // The bounds check stops a bind from throwing while durations are still being filled in.
        if (position < videoDurations.size()) {
            videoDuration = videoDurations.get(position);
        }
        holder.libraryVideoDuration.setText(StringConverter.durationToTimeFormat(videoDuration));
        holder.libraryVideoDuration.setVisibility(View.VISIBLE);

        // The overlay marks only the clip the fragment is currently playing, which is separate
        // from the numbered badge shown on every selected clip.
        if (getSelectedVideoPath() != null && getSelectedVideoPath().equals(videoPath)) {
            holder.libraryVideoSelectedBackground.setVisibility(View.VISIBLE);
        } else {
            holder.libraryVideoSelectedBackground.setVisibility(View.INVISIBLE);
        }

        // The badge shows the 1-based place of the path in the fragment's selection list, so the
        // second selected clip reads "2"; cells that are not selected get empty text and the plain
        // circle.
        if (getSelectedVideoPaths().contains(videoPath)) {
            int index = getSelectedVideoPaths().indexOf(videoPath);
            holder.libraryVideoSelectedIndex.setText(String.valueOf(index + 1));
            holder.libraryVideoSelectedIndexBackground.setBackgroundResource(R.drawable.library_video_selected_index_background);
        } else {
            holder.libraryVideoSelectedIndex.setText("");
            holder.libraryVideoSelectedIndexBackground.setBackgroundResource(R.drawable.library_video_index_background);
        }

        Glide.with(context).load(videoPath).into(holder.libraryVideoImage);

        holder.libraryVideoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captured before the fragment's state changes, so the cell that was current
                // before the tap can be redrawn afterwards; it is -1 when nothing is current or
                // the current clip is not in this list.
                int previousPosition = getSelectedPosition();

                // There are three cases: a clip not yet selected is added and played, tapping the
                // playing clip again deselects it, and tapping another clip that is already
                // selected only switches playback to it.
                if (!getSelectedVideoPaths().contains(videoPath)) {
                    // At the limit the tap shows a toast and returns before any state change,
                    // redraw, button update or analytics event.
                    if (getSelectedVideoPaths().size() >= LibraryVideoFragment.MAX_SELECT_COUNT) {
                        Toast toast = PhoneController.makeToast(fragment.getActivity(), context.getString(R.string.library_select_up_to_3), Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    ((LibraryVideoFragment) fragment).addSelectedVideoPath(videoPath);
                    ((LibraryVideoFragment) fragment).collapseSlidingLayout();
                    ((LibraryVideoFragment) fragment).playVideo(videoPath);

                    // getActivity() is null once the fragment is detached, so every activity call
                    // here is guarded; swiping between pager pages stays off while clips are
                    // selected.
                    if (fragment.getActivity() != null) {
                        ((CameraActivity) fragment.getActivity()).enableViewPagerSwiping(false);
                    }
                } else if (previousPosition == position) {
                    ((LibraryVideoFragment) fragment).removeSelectedVideoPath(videoPath);

                    // Tapping the current clip deselects it and falls back to the most recent
                    // remaining selection, which may be in another folder. When none remain, the
                    // same clip keeps playing and pager swiping is unlocked.
                    if (getLastSelectedVideoPath() != null) {
                        ((LibraryVideoFragment) fragment).playVideo(getLastSelectedVideoPath());
                    } else {
                        ((LibraryVideoFragment) fragment).playVideo(videoPath);

                        if (fragment.getActivity() != null) {
                            ((CameraActivity) fragment.getActivity()).enableViewPagerSwiping(true);
                        }
                    }
                } else {
                    ((LibraryVideoFragment) fragment).collapseSlidingLayout();
                    ((LibraryVideoFragment) fragment).playVideo(videoPath);
                }

                // The redraw order is the previously current cell, then every selected cell so
                // badge numbers close up after a removal, then the buttons that depend on the
                // selection count.
                notifyItemChanged(previousPosition);
                updateSelectedVideos();
                updateNextBtn();

                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_library_video");
            }
        });
    }

    /**
     * The fragment's current path, or null when nothing is playing.
     */
    private String getSelectedVideoPath() {
        return ((LibraryVideoFragment) fragment).getSelectedFilePath();
    }

    /**
     * Returns -1 when nothing is current, and indexOf also gives -1 when the current path is not
     * in this adapter's list.
     */
    public int getSelectedPosition() {
        if (getSelectedVideoPath() == null) {
            return -1;
        }

        return videoPaths.indexOf(getSelectedVideoPath());
    }

    private ArrayList<String> getSelectedVideoPaths() {
        return ((LibraryVideoFragment) fragment).getSelectedVideoPaths();
    }

    private int getLastSelectedVideoPosition() {
        if (getSelectedVideoPaths().size() > 0) {
            String lastSelectedVideoPath = getSelectedVideoPaths().get(getSelectedVideoPaths().size() - 1);
            return videoPaths.indexOf(lastSelectedVideoPath);
        }

        return -1;
    }

    /**
     * Returns the last entry of the fragment's selection list, or null when it is empty; the
     * deselect branch uses it to pick what plays next.
     */
    private String getLastSelectedVideoPath() {
        if (getSelectedVideoPaths().size() > 0) {
            return getSelectedVideoPaths().get(getSelectedVideoPaths().size() - 1);
        }

        return null;
    }

    /**
     * Each selected path is rebound so its index badge matches its current place in the list.
     */
    private void updateSelectedVideos() {
        for (int i = 0; i < getSelectedVideoPaths().size(); i++) {
            notifyItemChanged(videoPaths.indexOf(getSelectedVideoPaths().get(i)));
        }
    }

    /**
     * With no selected clips the next button is hidden and the magazine button shown. When the
     * activity has a passed layout, next is shown only when the count matches it ("uno" 1, "dos"
     * 2, "tres" 3); for example "dos" with one clip hides it, and any other layout type leaves it
     * as it was. Without a passed layout, any selection shows next.
     */
    private void updateNextBtn() {
        if (fragment.getActivity() == null) {
            return;
        }

        if (getSelectedVideoPaths().size() > 0) {
            if (((CameraActivity) fragment.getActivity()).hasPassedLayout()) {
                String layoutType = ((CameraActivity) fragment.getActivity()).passedLayoutType();
                if (layoutType.equals("uno")) {
                    ((CameraActivity) fragment.getActivity()).setNextBtnVisible(getSelectedVideoPaths().size() == 1);
                } else if (layoutType.equals("dos")) {
                    ((CameraActivity) fragment.getActivity()).setNextBtnVisible(getSelectedVideoPaths().size() == 2);
                } else if (layoutType.equals("tres")) {
                    ((CameraActivity) fragment.getActivity()).setNextBtnVisible(getSelectedVideoPaths().size() == 3);
                }
            } else {
                ((CameraActivity) fragment.getActivity()).setNextBtnVisible(true);
            }

            ((CameraActivity) fragment.getActivity()).setMagazineBtnVisible(false);
        } else {
            ((CameraActivity) fragment.getActivity()).setNextBtnVisible(false);

            ((CameraActivity) fragment.getActivity()).setMagazineBtnVisible(true);
        }
    }

    @Override
    public int getItemCount() {
        return videoPaths.size();
    }

    /**
     * Only the paths are replaced; videoDurations keeps its old entries until updateVideoDurations
     * supplies new ones.
     */
    public void changeDataSet(ArrayList<String> videoPaths) {
        this.videoPaths = videoPaths;
        init();
        notifyDataSetChanged();
    }

    /**
     * A null or empty list is ignored; otherwise the whole list is replaced but only the item at
     * the new last index is refreshed, so a list of 5 refreshes position 4.
     */
    public void updateVideoDurations(ArrayList<Integer> videoDurations) {
        if (videoDurations != null && videoDurations.size() != 0) {
            this.videoDurations = videoDurations;
            int position = videoDurations.size() - 1;
            notifyItemChanged(position);
        }
    }
}
