/*
 * Lists the device's videos from the MediaStore in a four-column grid inside a sliding panel and
 * plays one chosen clip, looping, on a TextureView above it. onCreateView sizes the layout, builds
 * the adapter, texture listener and fade animations, then calls loadVideos. loadVideos checks read
 * permission and then runs getVideos, which groups paths by folder, sorts them newest first, puts
 * a "Recents" folder at the front and passes the list to the adapter while durations are read one
 * file at a time. Public methods let callers play, pause, resume and select clips, and the host
 * CameraActivity is told about button visibility and folder info. Lifecycle callbacks pause,
 * resume and release the player.
 */
package com.callerix.magg.fragment;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.adapter.LibraryVideoAdapter;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.video.MediaFolder;
import com.callerix.magg.view.GridSpacingItemDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LibraryVideoFragment extends Fragment {
    /**
     * Length in milliseconds of both the fade-in and the fade-out of the video texture.
     */
    public static final int FADE_ANIMATION = 150;
    public static final int MAX_SELECT_COUNT = 3;
    /**
     * Number of grid columns; playVideo also uses it as the row size when it works out how far to
     * scroll.
     */
    public static final int LIBRARY_GRID_COUNT = 4;
    /**
     * Request code for the storage permission; onRequestPermissionsResult acts only on results
     * carrying this code.
     */
    public static final int LIBRARY_REQUEST_CODE = 12;

    private View view;
    private View libraryVideoStatusBar;
    private SlidingUpPanelLayout libraryVideoSlidingLayout;
    private RelativeLayout libraryVideoTextureParent;

    private TextureView libraryVideoTexture;
    private RecyclerView libraryVideoRecycler;
    private LibraryVideoAdapter libraryVideoAdapter;

    private MediaPlayer player;
    private MediaPlayer durationPlayer;
    /**
     * Set true only once the full library has been shown; showing a single folder leaves it
     * unchanged.
     */
    public boolean isVideoLoaded = false;
    /**
     * Created when the texture becomes available and set back to null when it is destroyed;
     * playVideo hands whatever value is current to the new player.
     */
    private Surface surface;
    private Animation fadeIn;
    private Animation fadeOut;

    /**
     * Cached by setLayout and reused by updateTextureViewSize and the adapter, so setLayout must
     * run before setRecycler.
     */
    private int screenWidth, screenHeight;
    private int statusBarHeight;
    /**
     * Path of the clip being played; releaseVideo clears it, and resumeVideo uses it to rebuild a
     * player that is gone.
     */
    private String selectedFilePath;

    /**
     * Folder whose videos are shown; getVideos points it at the Recents folder.
     */
    private MediaFolder selectedFolder;
    private ArrayList<String> videoPaths = new ArrayList<>();
    private ArrayList<String> selectedVideoPaths = new ArrayList<>();
    /**
     * One entry per shown path, in the same order, in whole seconds, with 0 for files that could
     * not be read; filled in the background as files are prepared.
     */
    private ArrayList<Integer> videoDurations = new ArrayList<>();
    /**
     * Folders in the order they are first found, with Recents put at index 0 after the scan.
     */
    private ArrayList<MediaFolder> videoFolders = new ArrayList<>();

    public static LibraryVideoFragment newInstance() {
        return new LibraryVideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: setLayout fills the screen sizes that setRecycler hands to the adapter,
        // and loadVideos comes last because it fills the adapter.
        view = inflater.inflate(R.layout.fragment_library_video, container, false);

        libraryVideoStatusBar = view.findViewById(R.id.libraryVideoStatusBar);
        libraryVideoSlidingLayout = view.findViewById(R.id.libraryVideoSlidingLayout);
        libraryVideoTextureParent = view.findViewById(R.id.libraryVideoTextureParent);

        libraryVideoTexture = view.findViewById(R.id.libraryVideoTexture);
        libraryVideoRecycler = view.findViewById(R.id.libraryVideoRecycler);

        setLayout();
        setRecycler();
        setTexture();
        setAnimation();

        loadVideos();

        return view;
    }

    private void setLayout() {
        screenWidth = ScreenInfo.getScreenWidth(getActivity());
        screenHeight = ScreenInfo.getScreenHeight(getActivity());
        statusBarHeight = ScreenInfo.getStatusBarHeight(getContext());
        libraryVideoStatusBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight));

        // 1.3333334 is 4/3. On a short screen, such as 1080x1200 (1440 > 1200), the texture takes
        // the height left after the status bar, upper bar and a fixed panel height.
        if (screenWidth * 1.3333334F > screenHeight) {
            int textureHeight = screenHeight - statusBarHeight - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) - getResources().getDimensionPixelSize(R.dimen.library_video_sliding_panel_height);
            libraryVideoTextureParent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textureHeight));
            libraryVideoSlidingLayout.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.library_video_sliding_panel_height));
        } else {
            // On a tall screen the texture is a square of screen width, and the panel gets the
            // rest. For example 1920 − 72 status − 144 upper bar − 1080 − 150 bottom tab = 474.
            libraryVideoTextureParent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth));
            int panelHeight = screenHeight - statusBarHeight - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) - screenWidth - getResources().getDimensionPixelSize(R.dimen.general_bottom_tab_height);
            libraryVideoSlidingLayout.setPanelHeight(panelHeight);
        }

        libraryVideoSlidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                // Expanding the panel hides the magazine button. Collapsing shows it again only
                // while nothing is selected, and the other panel states leave it as it is.
                if (newState.equals(PanelState.EXPANDED)) {
                    if (getActivity() != null)
                        ((CameraActivity) getActivity()).setMagazineBtnVisible(false);
                } else if (newState.equals(PanelState.COLLAPSED)) {
                    if (selectedVideoPaths.size() == 0) {
                        if (getActivity() != null)
                            ((CameraActivity) getActivity()).setMagazineBtnVisible(true);
                    }
                }
            }
        });
    }

    private void setRecycler() {
        libraryVideoAdapter = new LibraryVideoAdapter(this, videoPaths, videoDurations, screenWidth);

        libraryVideoRecycler.setLayoutManager(new GridLayoutManager(getContext(), LIBRARY_GRID_COUNT));
        libraryVideoRecycler.addItemDecoration(new GridSpacingItemDecoration(LIBRARY_GRID_COUNT, getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider), false));
        libraryVideoRecycler.setAdapter(libraryVideoAdapter);

        // Lets the sliding panel tell a drag on the panel apart from a scroll of the grid inside
        // it.
        libraryVideoSlidingLayout.setScrollableView(libraryVideoRecycler);
    }

    private void getVideoDurations(final ArrayList<String> filePaths) {
        // Detaching the listeners from the last duration player stops an earlier scan's callback
        // chain from going on and appending to the cleared list.
        videoDurations.clear();

        if (durationPlayer != null) {
            durationPlayer.setOnPreparedListener(null);
            durationPlayer.setOnErrorListener(null);
        }

        getVideoDuration(filePaths, 0);
    }

    // Reads durations one file at a time; each callback starts the next file
    private void getVideoDuration(final ArrayList<String> filePaths, final int position) {
        // Recursion stops once position reaches the list size, so an empty list adds nothing.
        // Every other path appends exactly one entry, which keeps the list's indexes aligned with
        // the paths.
        if (position < filePaths.size()) {
            String filePath = filePaths.get(position);

            // Non-video paths add 0 and move on at once, on the same call stack, without waiting
            // for a callback.
            if (VideoPlayerResource.isVideoFile(filePath)) {
                try {
                    durationPlayer = new MediaPlayer();
                    durationPlayer.setDataSource(filePath);
                    durationPlayer.prepareAsync();
                    durationPlayer.setLooping(true);
                    durationPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Integer division truncates, so 65432 ms becomes 65 seconds.
                            videoDurations.add(mp.getDuration() / 1000);
                            libraryVideoAdapter.updateVideoDurations(videoDurations);

                            // The player is freed before the next file starts, so only one
                            // duration player exists at a time.
                            mp.reset();
                            mp.release();

                            getVideoDuration(filePaths, position + 1);
                        }
                    });
                    durationPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // A failed prepare records 0 so that later durations keep their index.
                            videoDurations.add(0);
                            libraryVideoAdapter.updateVideoDurations(videoDurations);

                            mp.reset();
                            mp.release();

                            getVideoDuration(filePaths, position + 1);
                            return false;
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // A bad data source frees the player, records 0 and carries on with the next
                    // file.
                    durationPlayer.release();
                    videoDurations.add(0);
                    libraryVideoAdapter.updateVideoDurations(videoDurations);
                    getVideoDuration(filePaths, position + 1);
                }
            } else {
                videoDurations.add(0);
                libraryVideoAdapter.updateVideoDurations(videoDurations);
                getVideoDuration(filePaths, position + 1);
            }
        }
    }

    private void setTexture() {
        libraryVideoTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Wraps the SurfaceTexture in a Surface that later playVideo calls attach to their
                // player.
                LibraryVideoFragment.this.surface = new Surface(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                VideoPlayerResource.releaseSurface(player, surface);
                surface = null;
                // Returning true tells the TextureView that the SurfaceTexture may be freed now.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Fits the texture to the video's shape and keeps its aspect ratio. A 1920x1080 video on a
     * 1080-wide screen gets 1080x607. A 720x1280 video on a tall screen gets height 1080 and width
     * 607. A square video falls into the portrait branch.
     */
    private void updateTextureViewSize(int videoWidth, int videoHeight) {
        int width;
        int height;

        if (screenWidth * 1.3333334F > screenHeight) {
            if (videoWidth > videoHeight) {
                width = screenWidth;
                height = (int) (videoHeight * ((float) screenWidth / videoWidth));
            } else {
                // On short screens a portrait video fills the same height that setLayout gave the
                // texture parent, and its width is scaled to match.
                height = screenHeight - statusBarHeight - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) - getResources().getDimensionPixelSize(R.dimen.library_video_sliding_panel_height);
                width = (int) (videoWidth * ((float) height / videoHeight));
            }
        } else {
            if (videoWidth > videoHeight) {
                width = screenWidth;
                height = (int) (videoHeight * ((float) screenWidth / videoWidth));
            } else {
                height = screenWidth;
                width = (int) (videoWidth * ((float) screenWidth / videoHeight));
            }
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // Centering inside the parent leaves equal bars on the sides that do not fill it.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        libraryVideoTexture.setLayoutParams(params);
    }

    private void setAnimation() {
        // An AlphaAnimation changes the view only while it runs, so the end listeners set the
        // visibility that should last.
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setDuration(FADE_ANIMATION);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                libraryVideoTexture.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(FADE_ANIMATION);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                libraryVideoTexture.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void collapseSlidingLayout() {
        // Guards against calls made before onCreateView has bound the layout.
        if (libraryVideoSlidingLayout == null) {
            return;
        }

        libraryVideoSlidingLayout.setPanelState(PanelState.COLLAPSED);
    }

    public boolean isSlidingLayoutExpanded() {
        if (libraryVideoSlidingLayout == null) {
            return false;
        }

        return libraryVideoSlidingLayout.getPanelState().equals(PanelState.EXPANDED);
    }

    public void playVideo(String selectedFilePath) {
        // releaseVideo clears selectedFilePath, so the new path has to be stored after it runs.
        releaseVideo();
        this.selectedFilePath = selectedFilePath;

        int position = libraryVideoAdapter.getSelectedPosition();

        // When the panel is expanded the scroll target moves five rows (20 items) further and is
        // clamped to the last index. With 50 videos, selection 7 scrolls to 27 and selection 40
        // scrolls to 49.
        if (libraryVideoSlidingLayout.getPanelState().equals(PanelState.EXPANDED)) {
            position = position + LIBRARY_GRID_COUNT * 5;

            if (position >= videoPaths.size())
                position = videoPaths.size() - 1;
        }

        // A selection from another folder is not in this list, so there is nothing to scroll to.
        if (libraryVideoAdapter.getSelectedPosition() != -1) libraryVideoRecycler.smoothScrollToPosition(position);

        try {
            player = new MediaPlayer();
            player.setDataSource(selectedFilePath);
            player.setSurface(surface);
            // Preparation is asynchronous. When it completes, the texture is resized to the video,
            // playback starts and the texture fades in.
            player.prepareAsync();
            player.setLooping(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    updateTextureViewSize(mp.getVideoWidth(), mp.getVideoHeight());

                    mp.start();

                    libraryVideoTexture.startAnimation(fadeIn);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
        }
    }

    public void pauseVideo() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void resumeVideo() {
        // A paused player simply restarts. If there is no player, the remembered path is played
        // from scratch, and if there is no path either, nothing happens.
        if (player != null && !player.isPlaying()) {
            player.start();
        } else if (player == null) {
            if (selectedFilePath != null)
                playVideo(selectedFilePath);
        }
    }

    /**
     * Runs only when a player exists. It fades the texture out, frees the player and forgets the
     * path, so resumeVideo will not replay it.
     */
    private void releaseVideo() {
        if (player != null) {
            libraryVideoTexture.startAnimation(fadeOut);

            player.reset();
            player.release();
            player = null;

            selectedFilePath = null;
        }
    }

    public String getSelectedFilePath() {
        return this.selectedFilePath;
    }

    /**
     * Returns the live list, so a caller's changes affect this fragment's selection directly.
     */
    public ArrayList<String> getSelectedVideoPaths() {
        return this.selectedVideoPaths;
    }

    public void addSelectedVideoPath(String path) {
        // Appends in call order without checking for duplicates; removeSelectedVideoPath drops
        // only the first equal entry.
        this.selectedVideoPaths.add(path);
    }

    public void removeSelectedVideoPath(String path) {
        this.selectedVideoPaths.remove(path);
    }

    private boolean checkGalleryPermissions() {
        // Without a context (a detached fragment), permission counts as not granted.
        if (getContext() == null) return false;
        return ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestGalleryPermission() {
        // The fragment's own requestPermissions sends the result to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, LIBRARY_REQUEST_CODE);
    }

    public void loadVideos() {
        if (checkGalleryPermissions()) {
            getVideos();
        } else {
            requestGalleryPermission();
        }
    }

    private void showVideos() {
        // Shows the whole library and starts a new duration scan for it.
        libraryVideoAdapter.changeDataSet(videoPaths);
        getVideoDurations(videoPaths);

        isVideoLoaded = true;
    }

    /**
     * Shows one folder's paths and rescans durations for them without touching isVideoLoaded.
     */
    public void showVideos(MediaFolder folder) {
        this.selectedFolder = folder;

        libraryVideoAdapter.changeDataSet(folder.filePaths);
        getVideoDurations(folder.filePaths);
    }

    /**
     * Runs the query synchronously on the calling thread through loadInBackground and rebuilds
     * both lists from scratch.
     */
    private void getVideos() {
        videoPaths.clear();
        videoFolders.clear();

        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA
        };

        // Both lists have already been cleared, so a missing context leaves them empty.
        if (getContext() == null) return;
        CursorLoader cursorLoader = new CursorLoader(
                getContext(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null
        );

        Cursor cursor = cursorLoader.loadInBackground();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    videoPaths.add(filePath);

                    // Paths whose folder cannot be found still go into videoPaths, and through it
                    // into Recents, but into no folder.
                    String folderName = StringConverter.getFolderPath(filePath);
                    if (folderName != null) {
                        // Folders are matched by exact path string, so the first file seen in a
                        // folder creates it and later files are added to it.
                        if (!containsFolder(folderName)) {
                            MediaFolder mediaFolder = new MediaFolder(folderName);
                            mediaFolder.addFilePath(filePath);
                            videoFolders.add(mediaFolder);
                        } else {
                            MediaFolder mediaFolder = getVideoFolder(folderName);
                            if (mediaFolder != null)
                                mediaFolder.addFilePath(filePath);
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Newest first by file modification time. Files that File.lastModified cannot read give 0
        // and sort last. The long difference is turned into a sign rather than cast to int, so it
        // cannot overflow.
        Collections.sort(videoPaths, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                File f1 = new File(o1);
                File f2 = new File(o2);

                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        for (int i = 0; i < videoFolders.size(); i++) {
            // Every folder is sorted with MediaFolder's own ordering after all its paths have been
            // collected.
            videoFolders.get(i).sort();
        }

        // Recents is built after the sort, so it holds every path newest first. It goes in front
        // of the other folders and becomes the selected one.
        MediaFolder recentFolder = new MediaFolder(null);
        recentFolder.setFolderName("Recents");
        recentFolder.addFilePaths(videoPaths);
        videoFolders.add(0, recentFolder);
        selectedFolder = recentFolder;

        showVideos();
    }

    /**
     * Linear scan by exact path string, returning true on the first match.
     */
    private boolean containsFolder(String folderPath) {
        for (int i = 0; i < videoFolders.size(); i++) {
            if (videoFolders.get(i).folderPath.equals(folderPath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first folder with an equal path, or null if there is none.
     */
    private MediaFolder getVideoFolder(String folderPath) {
        for (int i = 0; i < videoFolders.size(); i++) {
            MediaFolder folder = videoFolders.get(i);
            if (folder.folderPath.equals(folderPath)) {
                return folder;
            }
        }

        return null;
    }

    public void scrollToTop() {
        libraryVideoRecycler.smoothScrollToPosition(0);
    }

    public void removeSelections() {
        // Clears every selection, redraws the grid, hides the next button and shows the magazine
        // button again.
        selectedVideoPaths.clear();
        libraryVideoAdapter.notifyDataSetChanged();

        if (getActivity() != null) {
            ((CameraActivity) getActivity()).setNextBtnVisible(false);
            ((CameraActivity) getActivity()).setMagazineBtnVisible(true);
        }
    }

    public void updateFolderInfo() {
        // Hands the live folder list and the current folder to the host activity.
        if (getActivity() != null) {
            ((CameraActivity) getActivity()).updateFolderInfo(videoFolders, selectedFolder);
        }
    }

    public ArrayList<MediaFolder> getFolders() {
        return this.videoFolders;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts a paused clip, or rebuilds the player from the remembered path.
        resumeVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only while playing; the player is kept so it can resume.
        pauseVideo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player and clears the remembered path.
        releaseVideo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes this fragment did not send are passed on to the default handling.
        if (requestCode != LIBRARY_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // A grant starts the scan. A denial, or an empty result from a cancelled request, shows an
        // error toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getVideos();
        } else {
            if (getActivity() != null)
                PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
        }
    }
}
