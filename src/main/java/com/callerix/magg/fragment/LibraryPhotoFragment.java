/*
 * Lets the user browse device photos in a four-column grid inside a sliding panel, preview the
 * tapped photo in a large image above it, and keep a list of chosen paths. onCreateView sizes the
 * image area and panel from the screen, then builds the grid. It loads photos at once if
 * read-storage permission is granted; otherwise it asks, and loads them when the permission is
 * granted. A load queries the media store, groups paths by parent folder, sorts them newest first
 * and puts a "Recents" folder holding every path at the front. The host is cast to CameraActivity
 * to show or hide its magazine and next buttons and to receive the folder list.
 */
package com.callerix.magg.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.adapter.LibraryPhotoAdapter;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.video.MediaFolder;
import com.callerix.magg.view.GridSpacingItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LibraryPhotoFragment extends Fragment {
    // loaded flag
    public boolean isPhotoLoaded = false; // not loaded => false / loaded => true

    // data source
    private View view;
    private View libraryPhotoStatusBar;
    /**
     * All image paths from the last load, newest first. The adapter is built on this list, and it
     * also fills the Recents folder.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();
    /**
     * Paths the user has picked. getSelectedPhotoPaths hands out this same list object, so changes
     * made by callers show up here. Its size decides whether collapsing the panel shows the
     * magazine button again.
     */
    private ArrayList<String> selectedPhotoPaths = new ArrayList<>();
    /**
     * Folders built during a load. Recents sits at index 0 once the load finishes.
     */
    private ArrayList<MediaFolder> photoFolders = new ArrayList<>();
    /**
     * Folder currently shown in the grid. A full load sets it to Recents, and
     * showPhotos(MediaFolder) sets it to the chosen folder.
     */
    private MediaFolder selectedFolder;

    // selected photo path
    private String selectedFilePath;

    // adapter for the recycler view
    private LibraryPhotoAdapter libraryPhotoAdapter;

    // size info
    private int screenWidth;
    private int screenHeight;
    private int statusBarHeight;

    // views
    private SlidingUpPanelLayout libraryPhotoSlidingLayout;
    private RelativeLayout libraryPhotoImageParent;
    private ImageView libraryPhotoImage;
    private RecyclerView libraryPhotoRecycler;

    // constants
    public static final int MAX_SELECT_COUNT = 5;

    // newInstance constructor for creating fragment
    public static LibraryPhotoFragment newInstance() {
        return new LibraryPhotoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_library_photo, container, false);

        libraryPhotoStatusBar = view.findViewById(R.id.libraryPhotoStatusBar);
        libraryPhotoSlidingLayout = view.findViewById(R.id.libraryPhotoSlidingLayout);
        libraryPhotoImageParent = view.findViewById(R.id.libraryPhotoImageParent);
        libraryPhotoImage = view.findViewById(R.id.libraryPhotoImage);
        libraryPhotoRecycler = view.findViewById(R.id.libraryPhotoRecycler);

        // The order matters: setLayout fills screenWidth, which setRecycler passes to the adapter,
        // and setRecycler creates the adapter that loadPhotos then fills.
        setLayout();
        setRecycler();
        loadPhotos();

        return view;
    }

    private void setLayout() {
        screenWidth = ScreenInfo.getScreenWidth(getActivity());
        screenHeight = ScreenInfo.getScreenHeight(getActivity());
        statusBarHeight = ScreenInfo.getStatusBarHeight(getContext());

        // The spacer view gets exactly the status bar's height, so content starts below the status
        // bar.
        libraryPhotoStatusBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight));

        // magazine mode (1.333 ratio) set image height
        if (screenWidth * 1.3333334f > screenHeight) {
            // This branch is taken when the screen is shorter than 4:3 of its width. For example,
            // on a 1080x1400 screen, 1080 * 1.333 = 1440, which is more than 1400. The image then
            // gets the height left over after the status bar, the upper bar and a fixed-height
            // panel peek.
            int imageParentHeight = screenHeight - statusBarHeight
                    - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height)
                    - getResources().getDimensionPixelSize(R.dimen.library_video_sliding_panel_height);
            libraryPhotoImageParent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageParentHeight));


            libraryPhotoSlidingLayout.setPanelHeight(
                    getResources().getDimensionPixelSize(R.dimen.library_video_sliding_panel_height)
            );
        }

        else {
            // On taller screens the image area is a square as wide as the screen, and the
            // collapsed panel fills the rest above the bottom tab. For example, a 1080x2340 screen
            // with a 60 px status bar and 150 px bars gives 2340 - 60 - 150 - 1080 - 150 = 900 px.
            libraryPhotoImageParent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth));

            int panelHeight = screenHeight - statusBarHeight
                    - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height)
                    - screenWidth
                    - getResources().getDimensionPixelSize(R.dimen.general_bottom_tab_height);

            libraryPhotoSlidingLayout.setPanelHeight(
                    panelHeight
            );
        }

        // set sliding panel listener (to set the visible state of magazine button)
        libraryPhotoSlidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Expanding the panel hides the magazine button. Collapsing shows it again only
                // when no photo is selected, so an active selection keeps it hidden.
                if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    if(getActivity() == null) return;
                    ((CameraActivity)getActivity()).setMagazineBtnVisible(false);
                }
                else if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    if(selectedPhotoPaths.size() == 0 && getActivity() !=null)
                        ((CameraActivity)getActivity()).setMagazineBtnVisible(true);
                }
            }
        });
    }

    private void setRecycler() {
        // The adapter gets this fragment and the screen width, which setLayout must already have
        // set. It starts on photoPaths, which is still empty at this point.
        libraryPhotoAdapter = new LibraryPhotoAdapter(this, photoPaths, screenWidth);
        int numColumns = 4;
        libraryPhotoRecycler.setLayoutManager(new GridLayoutManager(getContext(), numColumns)); // number of columns
        libraryPhotoRecycler.addItemDecoration(
                new GridSpacingItemDecoration(
                        numColumns,
                        getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider),
                        false)
        ); // grid decoration
        libraryPhotoRecycler.setAdapter(libraryPhotoAdapter);

        // Registering the grid as the panel's scrollable view lets the panel coordinate its own
        // dragging with the grid's scrolling.
        libraryPhotoSlidingLayout.setScrollableView(libraryPhotoRecycler);
    }

    public void loadPhotos() {
        // With permission already granted, photos load at once. Otherwise the answer arrives in
        // onRequestPermissionsResult, which loads them if access is granted.
        if(checkGalleryPermissions()) getPhotos();
        else requestGalleryPermission();
    }

    private void showPhotos() {
        // Only a full load through getPhotos sets isPhotoLoaded. Switching folders through the
        // public overload leaves the flag unchanged.
        libraryPhotoAdapter.changeDataSet(photoPaths);
        isPhotoLoaded = true;
    }

    public void showPhotos(MediaFolder mediaFolder) {
        selectedFolder = mediaFolder;
        // Shows only the chosen folder's paths in the grid. photoPaths itself is left unchanged.
        libraryPhotoAdapter.changeDataSet(mediaFolder.filePaths);
    }

    private void getPhotos() {
        // Both lists are cleared first, so a repeat load, such as the one after a permission
        // grant, does not duplicate entries.
        photoPaths.clear();
        photoFolders.clear();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projections = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        // set loader
        CursorLoader imageCursorLoader = new CursorLoader(
                getContext(), uri, projections, null, null, null
        );

        // loadInBackground runs the query on the calling thread and returns the cursor directly,
        // without going through the loader framework.
        Cursor imageCursor = imageCursorLoader.loadInBackground();

        if (imageCursor != null) {
            if (imageCursor.moveToFirst()) {
                do {
                    String path = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    photoPaths.add(path);

                    // Each path joins the all-photos list and the folder matching its parent path,
                    // and that folder is created the first time its path is seen. A path with no
                    // folder path goes only into the all-photos list.
                    String folderPath = StringConverter.getFolderPath(path);
                    if(folderPath != null) {
                        if(!containsFolder(folderPath)) {
                            MediaFolder folder = new MediaFolder(folderPath);
                            folder.addFilePath(path);
                            photoFolders.add(folder);
                        }
                        else {
                            MediaFolder folder = getPhotoFolder(folderPath);
                            if(folder != null) folder.addFilePath(path);
                        }
                    }
                } while (imageCursor.moveToNext());
            }

            imageCursor.close(); // close cursor
        }

        // newest first
        Collections.sort(photoPaths, new Comparator<String>() {
            @Override
            public int compare(String path1, String path2) {
                // Compares modification times so that newer files come first: a file changed at
                // 2000 ms sorts before one changed at 1000 ms. A file that no longer exists
                // reports 0 and sinks to the end.
                File file1 = new File(path1);
                File file2 = new File(path2);
                long value = file1.lastModified() - file2.lastModified();
                if (value > 0.0) return -1;
                else if (value == 0.0) return 0;
                else return 1;
            }
        });

        // Each folder's own list is sorted after the scan, separately from photoPaths.
        for(int i=0; i < photoFolders.size(); ++i) {
            photoFolders.get(i).sort();
        }

        // Recents has a null folder path and is added only after the scan. So containsFolder and
        // getPhotoFolder never compare against it while folders are being built.
        MediaFolder mediaFolder = new MediaFolder(null);
        mediaFolder.setFolderName("Recents");
        mediaFolder.addFilePaths(photoPaths);
        photoFolders.add(0, mediaFolder);

        selectedFolder = mediaFolder;

        showPhotos();
    }


    /**
     * Linear scan by exact path; getPhotoFolder repeats the same scan to return the match itself.
     */
    private boolean containsFolder(String folderPath) {
        for(int i=0; i < photoFolders.size(); ++i) {
            if(photoFolders.get(i).folderPath.equals(folderPath)) return true;
        }
        return false;
    }

    private MediaFolder getPhotoFolder(String folderPath) {
        for(int i=0; i < photoFolders.size(); ++i) {
            MediaFolder folder = photoFolders.get(i);
            if(folder.folderPath.equals(folderPath)) return folder;
        }
        return null;
    }

    public void collapseSlidingLayout() {
        // The panel is null until onCreateView has run, so calls made earlier do nothing.
        if(libraryPhotoSlidingLayout == null) return;
        libraryPhotoSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public boolean isSlidingLayoutExpanded() {
        if (libraryPhotoSlidingLayout == null) return false;
        return  libraryPhotoSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    public void loadPhoto(String path) {
        // set selected file path
        selectedFilePath = path;

        // scroll recycler view to selected item, but 20 items forward to be on top of the slide
        int position = libraryPhotoAdapter.getSelectedPosition();
        // When the panel is expanded, the target moves 20 items further and is clamped to the last
        // index, so the selected item ends up nearer the top. For example, with 30 photos,
        // position 5 becomes 25 and position 15 becomes 29.
        if(libraryPhotoSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            position += 20;
            if(position >= photoPaths.size()) position = photoPaths.size() - 1;
        }
        // A selection from another folder is not in this list, so there is nothing to scroll to.
        if(libraryPhotoAdapter.getSelectedPosition() != -1) libraryPhotoRecycler.smoothScrollToPosition(position);

        // The preview is skipped while the fragment is detached, because Glide.with needs a
        // context here.
        if(getContext() == null) return;
        Glide.with(getContext()).load(path).into(libraryPhotoImage);
    }

    public String getSelectedFilePath() {
        return selectedFilePath;
    }

    public ArrayList<String> getSelectedPhotoPaths() {
        return selectedPhotoPaths;
    }

    public void addSelectedPhotoPath(String photoPath) {
        selectedPhotoPaths.add(photoPath);
    }

    public void removeSelectedPhotoPath(String photoPath) {
        selectedPhotoPaths.remove(photoPath);
    }

    public void scrollToTop() {
        libraryPhotoRecycler.smoothScrollToPosition(0);
    }

    public void removeSelections() {
        selectedPhotoPaths.clear();
        // notifyDataSetChanged redraws every cell so cleared selections disappear. The host's next
        // button is hidden because nothing is selected.
        libraryPhotoAdapter.notifyDataSetChanged();
        if(getActivity() != null)
            ((CameraActivity)getActivity()).setNextBtnVisible(false);
    }

    // read external storage (gallery) permission check
    private boolean checkGalleryPermissions() {
        Context context = getContext();
        if(context == null) return false;
        // Only the read-external-storage permission is checked. A detached fragment counts as not
        // granted.
        int galleryPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (galleryPermission == PackageManager.PERMISSION_GRANTED) return true;
        return false;
    }

    // request read external storage (gallery) permission
    private void requestGalleryPermission() {
        // Request code 12 is the code that onRequestPermissionsResult matches to start a load.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                12);
    }

    public void updateFolderInfo() {
        // Passes the live folder list and the currently shown folder to the host activity.
        if(getActivity() == null) return;
        ((CameraActivity) getActivity()).updateFolderInfo(photoFolders, selectedFolder);
    }

    public ArrayList<MediaFolder> getFolders() {
        return photoFolders;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 12:
                // An empty result array means the request was interrupted. That case is handled
                // like a denial and shows an error toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPhotos();
                } else {
                    if(getActivity() == null) return;
                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Any other request code is handed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
