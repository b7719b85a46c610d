/*
 * Lists the device's videos in a three-column grid and shows the picked ones in a horizontal strip
 * that slides in and out. onCreateView sizes a status-bar spacer, builds both adapters (the
 * strip's adapter starts from the grid adapter's selection list), then loads videos or asks for
 * read-storage permission, with onRequestPermissionsResult retrying the load once it is granted. A
 * load queries MediaStore for file paths, sorts them newest first by file modification time and
 * hands them to the grid adapter. After each selection change the host, which must be a
 * CameraActivity because it is cast to one, is told which buttons to show.
 */
package com.callerix.magg.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.adapter.CameraLibraryVideoAdapter;
import com.callerix.magg.adapter.CameraSelectedVideoAdapter;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.view.GridSpacingItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
Fragment handling video library currently in the user's gallery that has been fetched to the app memory
*/
public class CameraLibraryFragment extends Fragment {

    /**
     * Matched in onRequestPermissionsResult; results for any other request code go to the
     * superclass.
     */
    public static final int LIBRARY_REQUEST_CODE = 12;
    public static final int LIBRARY_GRID_COUNT = 3;

    /**
     * Bundle key for the width passed to newInstance; it is the same string that
     * CameraRecordFragment uses for its width.
     */
    public static final String SCREENWIDTH_TAG = "magg screenwidth tag";


    private View view;
    private View cameraLibraryStatusBar;
    private RelativeLayout cameraLibraryLayout;
    private LinearLayout cameraSelectedVideoLayout;
    private RecyclerView cameraLibraryRecycler;
    private RecyclerView cameraSelectedVideoRecycler;

    private CameraLibraryVideoAdapter cameraLibraryVideoAdapter;
    private CameraSelectedVideoAdapter cameraSelectedVideoAdapter;

    /**
     * Stays 0 when there is no arguments bundle or no key; it is passed on to the grid adapter.
     */
    private int screenWidth;

    /**
     * Set once a load has reached the adapter and never reset in this class.
     */
    public boolean isVideoLoaded = false;

    /**
     * One list for the fragment's lifetime: the grid adapter is built with it and refreshed
     * through changeDataSet, and each load clears and refills it.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();

    /**
     * The width goes into the arguments bundle, which the framework restores when it recreates the
     * fragment, so onCreate can read it back.
     */
    public static CameraLibraryFragment newInstance(int screenWidth) {
        CameraLibraryFragment fragment = new CameraLibraryFragment();
        Bundle args = new Bundle();
        args.putInt(SCREENWIDTH_TAG, screenWidth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            screenWidth = getArguments().getInt(SCREENWIDTH_TAG, 0);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_camera_library, container, false);

        cameraLibraryStatusBar = (View) view.findViewById(R.id.cameraLibraryStatusBar);
        cameraLibraryLayout = (RelativeLayout) view.findViewById(R.id.cameraLibraryLayout);
        cameraSelectedVideoLayout = (LinearLayout) view.findViewById(R.id.cameraSelectedVideoLayout);
        cameraLibraryRecycler = (RecyclerView) view.findViewById(R.id.cameraLibraryRecycler);
        cameraSelectedVideoRecycler = (RecyclerView) view.findViewById(R.id.cameraSelectedVideoRecycler);

        // setRecycler must run before loadVideos, because a successful load ends in showVideos,
        // which uses the grid adapter created there.
        setLayout();
        setRecycler();

        loadVideos();

        return view;
    }

    private void setLayout() {
        // A LinearLayout.LayoutParams is used, so the spacer's parent is expected to be a
        // LinearLayout; its height matches the status bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenInfo.getStatusBarHeight(getContext()));
        cameraLibraryStatusBar.setLayoutParams(layoutParams);
    }

    /**
     * Public so the host can start a load again later; without permission it only sends the
     * request.
     */
    public void loadVideos() {
        if (checkGalleryPermissions()) {
            getVideoPaths();
        } else {
            requestGalleryPermission();
        }
    }

    private void getVideoPaths() {
        // The list is cleared before the context check, so a detached fragment ends with an empty
        // list and no adapter update.
        videoPaths.clear();

        if (getContext() == null) {
            return;
        }

        String[] projection = new String[]{
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.DATA,
        };

        // No selection or sort order is given, so every video row is returned; loadInBackground
        // runs the query synchronously on the calling thread, which here is the one that called
        // onCreateView or loadVideos.
        CursorLoader cursorLoader = new CursorLoader(
                getContext(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null
        );

        Cursor cursor = cursorLoader.loadInBackground();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The DATA column holds the file path used for sorting and display; it is in
                    // the projection, so getColumnIndexOrThrow finds it.
                    String dataPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));

                    videoPaths.add(dataPath);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // newest first
        Collections.sort(videoPaths, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                File file1 = new File(o1);
                File file2 = new File(o2);
                // Returning the sign of the difference avoids casting a long to int. Example:
                // file1 modified at 2000 ms and file2 at 1000 ms gives diff 1000, so -1 puts file1
                // first; a path with no file reports 0 and sorts after real files.
                long diff = file1.lastModified() - file2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        showVideos();
    }

    private void showVideos() {
        // The adapter receives the same list object the fragment keeps filling.
        cameraLibraryVideoAdapter.changeDataSet(videoPaths);

        isVideoLoaded = true;
    }

    private boolean checkGalleryPermissions() {
        if (getContext() == null) {
            return false;
        }

        // Only READ_EXTERNAL_STORAGE is checked; a null context counts as not granted, so
        // loadVideos falls back to requesting it.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestGalleryPermission() {
        // Using the fragment's own requestPermissions sends the result to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                LIBRARY_REQUEST_CODE
        );
    }

    private void setRecycler() {
        cameraLibraryRecycler.setLayoutManager(new GridLayoutManager(getContext(), LIBRARY_GRID_COUNT));
        // The spacing between the three columns comes from a dimension resource.
        cameraLibraryRecycler.addItemDecoration(new GridSpacingItemDecoration(
                LIBRARY_GRID_COUNT,
                getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider),
                false
        ));

        // Predictive item animations let items that slide in or out of the strip animate from
        // positions that are off screen.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };

        cameraSelectedVideoRecycler.setLayoutManager(linearLayoutManager);

        // With no activity attached neither adapter is created; updateSelectedVideoRecycler and
        // getSelectedFilePaths check for that case.
        if (getActivity() != null) {
            cameraLibraryVideoAdapter = new CameraLibraryVideoAdapter(getActivity(), videoPaths, screenWidth);
            cameraLibraryRecycler.setAdapter(cameraLibraryVideoAdapter);

            cameraSelectedVideoAdapter = new CameraSelectedVideoAdapter(getActivity(), cameraLibraryVideoAdapter.getSelectedFilePaths());
            // Stable ids let the strip match items across changeDataSet calls, so its change
            // animations follow the right rows.
            cameraSelectedVideoAdapter.setHasStableIds(true);
            cameraSelectedVideoRecycler.setAdapter(cameraSelectedVideoAdapter);
        }
    }

    public void clearSelectedVideos() {
        cameraLibraryVideoAdapter.clearSelectedFilePaths();
        cameraSelectedVideoAdapter.clearSelectedFilePaths();

        // This Handler binds to the calling thread's looper, so clearSelectedVideos has to be
        // called on a looper thread such as the UI thread; after 200 ms it refreshes the strip
        // with toAdd false, which hides the strip when the list is empty.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // finally, update recycler
                updateSelectedVideoRecycler(cameraLibraryVideoAdapter.selectedFilePaths, false);
            }
        }, 200);
    }

    /**
     * The strip only animates at its edges. An addition that brings the size to 1 slides it in,
     * and a removal that brings it to 0 slides it out. For example, adding a second video gives
     * size 2, so there is no transition and the strip stays visible.
     */
    public void updateSelectedVideoRecycler(ArrayList<String> selectedFilePaths, boolean toAdd) {
        if (cameraSelectedVideoAdapter == null) return;

        cameraSelectedVideoAdapter.changeDataSet(selectedFilePaths);

        if (toAdd) {
            if (selectedFilePaths.size() == 1) {
                // beginDelayedTransition has to come before the visibility change so that change
                // is animated as a 150 ms slide from the bottom.
                TransitionManager.beginDelayedTransition(cameraLibraryLayout, new Slide(Gravity.BOTTOM).setDuration(150));

                cameraSelectedVideoLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (selectedFilePaths.size() == 0) {
                TransitionManager.beginDelayedTransition(cameraLibraryLayout, new Slide(Gravity.BOTTOM).setDuration(150));

                cameraSelectedVideoLayout.setVisibility(View.GONE);
            }
        }

        if (getActivity() == null) return;

        CameraActivity cameraActivity = (CameraActivity) getActivity();
        // The next button shows with one or more selected videos and the magazine button only with
        // none, so exactly one of the two is visible.
        cameraActivity.setNextBtnVisible(selectedFilePaths.size() >= 1);
        cameraActivity.setMagazineBtnVisible(selectedFilePaths.size() == 0);
    }

    /**
     * Returns null until the adapters exist, including when the view was created with no activity
     * attached.
     */
    public ArrayList<String> getSelectedFilePaths() {
        if (cameraLibraryVideoAdapter == null) return null;

        return cameraLibraryVideoAdapter.getSelectedFilePaths();
    }

    /**
     * Position 0 holds the most recently modified video, because of the sort order in
     * getVideoPaths.
     */
    public void scrollToTop() {
        cameraLibraryRecycler.smoothScrollToPosition(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == LIBRARY_REQUEST_CODE) {
            // grantResults can be empty when the permission request is interrupted, so the length
            // is checked before index 0 is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getVideoPaths();
            } else {
                if (getActivity() != null) {
                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }
}
