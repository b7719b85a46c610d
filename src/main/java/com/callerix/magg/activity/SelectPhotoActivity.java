/*
 * Lets the user pick a device image, frame it in a square zoomable preview and upload it. On
 * create it lists device images once the read-storage permission is granted, sorts them newest
 * first and shows them in a grid on a sliding panel under the preview; loadPhoto shows the image
 * at a given index with zoom limits fitted to its shape. The upload button renders the preview as
 * displayed into a 720-pixel PNG in cache, asks the app server for a presigned URL, then PUTs the
 * file there with OkHttp. Any HTTP answer to the PUT ends the activity with a result flag, while a
 * request failure removes the cached file, hides the overlay and shows a toast.
 */
package com.callerix.magg.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import uk.co.senab.photoview.PhotoView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.callerix.magg.R;
import com.callerix.magg.adapter.SelectPhotoAdapter;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.view.GridSpacingItemDecoration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields are shared across asynchronous steps: processedPhotoPath is written by
 * processImage and read by both upload callbacks and uploadFailed, and photo_url is written by the
 * presigned-URL response before uploadPhoto reads it.
 */
public class SelectPhotoActivity extends AppCompatActivity {

    /* Tag */
    public static final String HAS_INFO_CHANGED_TAG = "magg info has changed tag";

    /* Others */
    public static final int GRID_COUNT = 4;
    /**
     * Tag for the storage permission request, matched again in onRequestPermissionsResult; other
     * codes go to the superclass.
     */
    public static final int LIBRARY_REQUEST_CODE = 12;

    public static final int SELECT_PHOTO_REQUEST_CODE = 11;
    /**
     * Width and height in pixels of the uploaded image, so a captured preview is scaled to 720 by
     * 720.
     */
    public static final int UPLOADING_IMAGE_SIZE = 720;
    public static final String PRESIGNED_URL_PHOTO = "api/make/presigned_url?type=user";

    /* Path */
    private ArrayList<String> photoPaths = new ArrayList<>();

    /* Screen */
    private int screenWidth;
    private int screenHeight;

    /* Selected Photo */
    private int selectedIdx = 0;

    /* Adapter */
    private SelectPhotoAdapter selectPhotoAdapter;

    /* View */
    private TextView selectPhotoUploadBtn;
    private SlidingUpPanelLayout selectPhotoSlider;
    private RelativeLayout selectedPhotoLayout;
    private PhotoView selectedPhoto;
    private RecyclerView selectPhotoRecycler;

    // photo upload process
    private RelativeLayout photoUploadProcessLayout;
    private ProgressBar photoUploadProcessProgressBar;
    private TextView photoUploadProcessText;

    /**
     * Cache file holding the rendered PNG between processImage and the upload callbacks, which
     * delete it once any outcome is known.
     */
    private String processedPhotoPath;
    /**
     * Presigned upload target taken from the server's result field and used as the PUT URL.
     */
    private String photo_url;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);
        hideActionBar();

        // Inflation
        selectPhotoUploadBtn = (TextView) findViewById(R.id.selectPhotoUploadBtn);
        selectPhotoSlider = (SlidingUpPanelLayout) findViewById(R.id.selectPhotoSlider);
        selectedPhotoLayout = (RelativeLayout) findViewById(R.id.selectedPhotoLayout);
        selectedPhoto = (PhotoView) findViewById(R.id.selectedPhoto);
        selectPhotoRecycler = (RecyclerView) findViewById(R.id.selectPhotoRecycler);
        photoUploadProcessLayout = (RelativeLayout) findViewById(R.id.photoUploadProcessLayout);
        photoUploadProcessProgressBar = (ProgressBar) findViewById(R.id.photoUploadProcessProgressBar);
        photoUploadProcessText = (TextView) findViewById(R.id.photoUploadProcessText);

        // Set screen size
        screenWidth = ScreenInfo.getScreenWidth(this);
        screenHeight = ScreenInfo.getScreenHeight(this);

        setLayout();
        setRecycler();

        // Without the permission the list stays empty until onRequestPermissionsResult reports a
        // grant, so the adapter starts with no items.
        if (checkGalleryPermissions()) {
            // Set photo paths and recycler
            getPhotoPaths();
        } else {
            requestGalleryPermission();
        }

        setButtons();
    }

    private void setLayout() {

        // Makes the preview area a square as wide as the screen, which the zoom limits in
        // updateMinZoomValue rely on.
        selectedPhotoLayout.getLayoutParams().height = screenWidth;

        // Setting Sliding UpPanel layout
        int panelHeight = screenHeight - ScreenInfo.getStatusBarHeight(getApplicationContext()) - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) - screenWidth;
        // The collapsed panel takes whatever height is left below the status bar, the upper bar
        // and the square preview; for example 1920 minus 63 minus 144 minus 1080 leaves 633
        // pixels.
        selectPhotoSlider.setPanelHeight(panelHeight);
        // Lets the grid scroll inside the panel instead of the panel taking every drag.
        selectPhotoSlider.setScrollableView(selectPhotoRecycler);
        selectPhotoSlider.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) { }
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) { }
        });
    }

    private void setButtons() {
        selectPhotoUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // processImage only queues the URL request, so the overlay is shown before any
                // network answer arrives.
                processImage();
                showUploadProcess();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("upload_photo");
            }
        });
    }

    /**
     * Captures the preview as it is currently zoomed and panned, so the saved image is the framed
     * crop rather than the source file. PNG is lossless, so the quality argument of 100 has no
     * effect on the output.
     */
    private void processImage() {
        try {
            // Getting bitmap from cropped selectedPhoto
            processedPhotoPath = VideoPlayerResource.getCacheImagePath(getApplicationContext());
            Bitmap originalBitmap = VideoPlayerResource.getBitmapFromView(selectedPhoto, 0);
            Bitmap resizedBitmap = VideoPlayerResource.resizeBitmap(originalBitmap, UPLOADING_IMAGE_SIZE, UPLOADING_IMAGE_SIZE);

            // Save bitmap to cache
            OutputStream output = new FileOutputStream(processedPhotoPath);
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            // The upload chain starts only after the bitmap has been written; if the cache file
            // cannot be opened the exception skips this call.
            getURL();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a presigned URL with a GET through the shared Volley queue. The upload starts only
     * when the JSON has a non-null status that is true and a non-null result; otherwise the
     * response is dropped without a further step, and a transport or HTTP error goes to
     * uploadFailed.
     */
    public void getURL(){
        MaggSingleton maggRequestQueue = MaggSingleton.getInstance(getApplicationContext());
        String urlToGet = "https://app-server.example/api/make/presigned_url?type=user";
        HeaderStringRequest stringRequest = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.GET, urlToGet,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            boolean status = jsonObject.has("status") && !jsonObject.isNull("status") && jsonObject.getBoolean("status");

                            // If can get presignedUrl, receive it
                            if (status) {
                                // Upload selected Photo
                                if (jsonObject.has("result") && !jsonObject.isNull("result")) {
                                    photo_url = jsonObject.getString("result");
                                    uploadPhoto(processedPhotoPath);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                uploadFailed();
            }
        });
        // Add the request to the RequestQueue.
        maggRequestQueue.getRequestQueue().add(stringRequest);
    }

    /**
     * The progress text is set right after the PUT is queued, while the request runs on OkHttp's
     * own threads.
     */
    private void uploadPhoto(String photoPath) {
        // upload photo
        File file = new File(photoPath);
        uploadFile(photo_url, file);
        showUploadProgress(getString(R.string.uploading));
    }

    /**
     * Returns true once the call has been queued, or false if building the request throws, for
     * example on a URL OkHttp cannot parse. The body is the raw file with no content type.
     */
    public Boolean uploadFile(String url, File file) {
        try {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url).put(RequestBody.create(null, file))
                    .build();

            // Schedule me to be executed... I will execute later!
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp callbacks run on a background thread, so the view and toast work in
                    // uploadFailed is moved to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uploadFailed();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    // A non-2xx status is only logged; the activity still finishes with the
                    // changed flag.
                    if (!response.isSuccessful()) {
                        Log.e("magg_logging_tag", "Failed to upload photo");
                    }
                    // The cached file is removed on any HTTP response; onFailure removes it too.
                    VideoPlayerResource.delete(processedPhotoPath);
                    finishWithChanges();
                }
            });
        } catch (Exception e) {

            return false;
        }
        return true;
    }

    /**
     * The upload could not be done: the cached file goes, the overlay is hidden and the user is
     * told, so the photo can be uploaded again.
     */
    private void uploadFailed() {
        VideoPlayerResource.delete(processedPhotoPath);
        photoUploadProcessLayout.setVisibility(View.GONE);
        PhoneController.makeToast(SelectPhotoActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports RESULT_OK with the changed flag to the calling activity and closes this screen.
     */
    private void finishWithChanges() {
        Intent intent = new Intent();
        intent.putExtra(HAS_INFO_CHANGED_TAG, true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Queries the media store for every external image path and runs the query on the calling
     * thread. Only the data column is read; the bucket name is requested but unused.
     */
    private void getPhotoPaths() {
        // Clear photoPaths
        photoPaths.clear();

        String projection[] = new String[] {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        CursorLoader loader = new CursorLoader(getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    photoPaths.add(imagePath);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Sort by Date Modified
        Collections.sort(photoPaths, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                File a_file = new File(a);
                File b_file = new File(b);
                long dateModifiedA = a_file.lastModified();
                long dateModifiedB = b_file.lastModified();
                long diff = dateModifiedA - dateModifiedB;
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // Show photos
        showPhotos();

    }

    private void showPhotos() {
        // With no images the adapter keeps its data and no photo is loaded, which also keeps
        // loadPhoto from indexing an empty list.
        if (photoPaths.size() == 0) {
            return;
        }
        selectPhotoAdapter.changeDataSet(photoPaths);
        loadPhoto(selectedIdx);
    }

    /**
     * The index must lie within photoPaths. Zoom limits are set before the image loads, and the
     * panel is collapsed so the new preview is visible.
     */
    public void loadPhoto(int selectedIdx) {
        String imagePath = photoPaths.get(selectedIdx);

        // Set PhotoView's initial zoom ratio
        int[] imageSize = getImageSize(imagePath);
        float minimumZoomRatio = calculateMinZoom(imageSize[0], imageSize[1]);
        updateMinZoomValue(minimumZoomRatio);

        // Update Selected Idx
        this.selectedIdx = selectedIdx;

        // Load photo
        Glide.with(getApplicationContext())
                .load(imagePath)
                .into(selectedPhoto);

        // Change slider to initial state
        selectPhotoSlider.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Gives the ratio of the longer side to the shorter: a 4000 by 3000 image yields 1.333. For a
     * fit-centred image in a square area, scaling by this ratio makes the shorter side fill the
     * square.
     */
    private float calculateMinZoom(int imageWidth, int imageHeight) {
        if (imageWidth > imageHeight) {
            return (float) imageWidth / (float) imageHeight;
        } else {
            return (float) imageHeight / (float) imageWidth;
        }
    }

    /**
     * PhotoView needs minimum below medium below maximum at every step, so each limit is raised in
     * order and a lower one is nudged just under its new ceiling first. With value 1.333 the
     * result is maximum 4.0, medium 2.667 and minimum 1.333, and the view then animates to the
     * minimum so the square is filled.
     */
    public void updateMinZoomValue(float value) {
        Log.d("magg_logging_tag", "min val: " + value);
        float maxScale = value * 3;
        if (maxScale <= selectedPhoto.getMediumScale()) {
            selectedPhoto.setMediumScale(maxScale - 0.01f);
        }
        selectedPhoto.setMaximumScale(maxScale);

        float mediumScale = value * 2;
        if (mediumScale <= selectedPhoto.getMinimumScale()) {
            selectedPhoto.setMinimumScale(mediumScale - 0.01f);
        }
        selectedPhoto.setMediumScale(mediumScale);

        selectedPhoto.setMinimumScale(value);
        selectedPhoto.setScale(value, true);
    }

    /**
     * Decodes only the header, so the width and height are read without allocating pixels for the
     * image.
     */
    private int[] getImageSize(String imagePath)
    {
        int[] target = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        target[0] = options.outWidth;
        target[1] = options.outHeight;
        return target;
    }

    private void showUploadProcess() {
        photoUploadProcessLayout.setVisibility(View.VISIBLE);

    }
    /**
     * The null check guards against a layout without the text view.
     */
    private void showUploadProgress(String text) {
        if (photoUploadProcessText != null) {
            photoUploadProcessText.setText(text);
        }
    }

    private void setRecycler() {
        // Initialize Recycler
        selectPhotoRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), GRID_COUNT));

        // Item Decorator
        int marginSize = this.getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider);
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(GRID_COUNT, marginSize, false);
        selectPhotoRecycler.addItemDecoration(itemDecoration);

        // SetAdapter
        selectPhotoAdapter = new SelectPhotoAdapter(this, photoPaths, ScreenInfo.getScreenWidth(this));
        selectPhotoRecycler.setAdapter(selectPhotoAdapter);
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void requestGalleryPermission() {
        // Get Permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, LIBRARY_REQUEST_CODE);
    }

    private boolean checkGalleryPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded panel; only from the collapsed state does it close the
        // activity, and then with no exit animation.
        if (selectPhotoSlider.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            selectPhotoSlider.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LIBRARY_REQUEST_CODE) {
            // Only one permission is requested, so only the first result is checked; an empty
            // array, as when the request is interrupted, counts as a denial.
            boolean galleryPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (galleryPermissionGranted) {
                // Set photo paths and recycler
                getPhotoPaths();
            } else {
                PhoneController.makeToast(SelectPhotoActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the resume to MaGg, paired with the pause report in onPause.
        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MaGg.activityPaused();
    }
}
