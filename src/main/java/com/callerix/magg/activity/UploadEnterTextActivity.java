/*
 * Shows a screen where the user previews one to three videos and types a caption, then passes both
 * to the layout-selection screen. In onCreate, getInfo fills videoPaths from a share intent or
 * from the previous screen's extras, and the views are then wired to those paths. Playback starts
 * only after the TextureView reports its surface; onPrepared then sizes the picture and starts it.
 * The adapter calls switchVideo to change the video being played. A sliding panel lowers the
 * volume as it opens, and leaving with back may delete the video files.
 */
package com.callerix.magg.activity;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.callerix.magg.R;
import com.callerix.magg.adapter.UploadEnterTextVideoAdapter;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own surface, prepare and error listener, so the MediaPlayer's life follows the
 * TextureView's surface and not onCreate.
 */
public class UploadEnterTextActivity extends AppCompatActivity
        implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private int screenWidth, screenHeight;
    /**
     * Stays -1 until onPrepared stores the real duration, so getProgress returns 0 before then.
     */
    private int videoDuration = -1;
    /**
     * Index into videoPaths of the clip being played; starts at the first clip and changes only
     * through switchVideo.
     */
    private int selectedPosition = 0;

    private RelativeLayout uploadEnterTextBackBtn;
    private TextView uploadEnterTextNextBtn;
    private SlidingUpPanelLayout uploadEnterTextSlidingLayout;
    private RelativeLayout uploadEnterTextTextureLayout;
    private TextureView uploadEnterTextTexture;
    private RecyclerView uploadEnterTextVideoRecycler;
    private EditText uploadEnterTextContentEditText;

    private UploadEnterTextVideoAdapter uploadEnterTextVideoAdapter;

    private Surface surface;
    private MediaPlayer mediaPlayer;

    private ArrayList<String> videoPaths = new ArrayList<>();
    /**
     * True only when the previous screen sets the extra; both share branches of getInfo set it to
     * false, so files shared from other apps are never deleted.
     */
    private boolean haveToDelete = false;

    public static final String HAVE_TO_DELETE_TAG = "magg have to delete tag";
    public static final String VIDEO_PATHS_TAG = "magg video paths tag";

    /**
     * Volume used when the panel is fully open: a quiet level, not silence.
     */
    public static final float MIN_VOLUME = 0.1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_enter_text);

        // 여러 정보 취득하고
        getScreenInfo();
        hideActionBar();
        PhoneController.setupUI(this, findViewById(R.id.uploadEnterTextLayout));

        //  인(앞)에서 넘어온 정보를 파악한다.
        getInfo();

        // 선언하고
        uploadEnterTextBackBtn = findViewById(R.id.uploadEnterTextBackBtn);
        uploadEnterTextNextBtn = findViewById(R.id.uploadEnterTextNextBtn);
        uploadEnterTextSlidingLayout = findViewById(R.id.uploadEnterTextSlidingLayout);
        uploadEnterTextTextureLayout = findViewById(R.id.uploadEnterTextTextureLayout);
        uploadEnterTextTexture = findViewById(R.id.uploadEnterTextTexture);
        uploadEnterTextVideoRecycler = findViewById(R.id.uploadEnterTextVideoRecycler);
        uploadEnterTextContentEditText = findViewById(R.id.uploadEnterTextContentEditText);

        // 여기서 만들어놓은 기능들을 추가해주고
        setLayout();
        setButtons();
        setRecycler();
    }

    private void setButtons() {
        uploadEnterTextTexture.setSurfaceTextureListener(this);
        uploadEnterTextBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        uploadEnterTextNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dims the button while the next screen opens; onResume sets it back to full
                // opacity when the user returns.
                uploadEnterTextNextBtn.setAlpha(0.3f);
                String content = uploadEnterTextContentEditText.getText().toString();
                goUploadSelectLayout(videoPaths, content);
                FirebaseLogEvent firebaseLogEvent = FirebaseLogEvent.getInstance(getApplicationContext());
                firebaseLogEvent.sendFirebaseEvent("go_layout_select");
            }
        });
        uploadEnterTextContentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                // Setting the text again calls this method once more with at most 300 characters,
                // so it cuts only once. A paste that makes 320 characters is cut to the first 300
                // and the toast is shown.
                if (content.length() > 300) {
                    uploadEnterTextContentEditText.setText(content.substring(0, 300));
                    PhoneController.makeToast(UploadEnterTextActivity.this, getString(R.string.text_length_over_300), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void goUploadSelectLayout(ArrayList<String> videoPaths, String content) {
        Intent intent = new Intent(getApplicationContext(), UploadSelectLayoutActivity.class);
        intent.putStringArrayListExtra(VIDEO_PATHS_TAG, videoPaths);
        // The caption and its length bucket travel as extras next to the path list, under the same
        // tag scheme as the public constants.
        intent.putExtra("magg content tag", content);
        intent.putExtra("magg text range tag", getTextRange(content));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Sorts the caption length into five buckets by upper bound: up to 10 gives 0, 11–50 gives 1,
     * 51–100 gives 2, 101–150 gives 3, anything longer gives 4. An empty caption gives 0 and a
     * 75-character caption gives 2.
     */
    private int getTextRange(String content) {
        int len = content.length();
        if (len <= 10) return 0;
        else if (len <= 50) return 1;
        else if (len <= 100) return 2;
        else if (len <= 150) return 3;
        return 4;
    }

    private void setLayout() {
        // 미디어 플레이어, 텍스처뷰 설정
        int textureViewHeight = (int) (((float)screenWidth) * 1.3333334f);
        uploadEnterTextTextureLayout.getLayoutParams().height = textureViewHeight;

        // 슬라이딩패널 설정
        int slidePanelHeight = screenHeight - ScreenInfo.getStatusBarHeight(getApplicationContext()) - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) - textureViewHeight;
        uploadEnterTextSlidingLayout.setPanelHeight(slidePanelHeight);
        uploadEnterTextSlidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                if (mediaPlayer == null) return;
                // Volume falls linearly from 1.0 when closed to MIN_VOLUME when open; at offset
                // 0.5 it is 0.1 + 0.9 × 0.5 = 0.55. Offsets outside 0–1 leave the volume as it
                // was.
                if (slideOffset >= 0 && slideOffset <= 1) {
                    float volume = MIN_VOLUME + (1f - MIN_VOLUME) * (1f - slideOffset);
                    mediaPlayer.setVolume(volume, volume);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (mediaPlayer == null) return;
                // Sets the end volume firmly once the panel settles, in case the last slide
                // callback stopped short of 0 or 1.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) mediaPlayer.setVolume(MIN_VOLUME, MIN_VOLUME);
                else mediaPlayer.setVolume(1, 1);
            }
        });
    }

    private void setRecycler() {
        uploadEnterTextVideoRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
        // The adapter gets this activity so it can call switchVideo and getProgress, plus the
        // starting index it should highlight.
        uploadEnterTextVideoAdapter = new UploadEnterTextVideoAdapter(this, videoPaths, selectedPosition);
        uploadEnterTextVideoRecycler.setAdapter(uploadEnterTextVideoAdapter);
    }

    private void getInfo() {

        int LIMIT_VIDEO_NUM = 3;

        Intent intent = getIntent();
        final String action = intent.getAction();
        String type = intent.getType();

        // A single shared video has its content Uri turned into a file path, because playVideo and
        // deleteVideo work on paths.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("video/")) {
            Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (videoUri != null) {
                String videoPath = StringConverter.getAbsolutePathFromUri(UploadEnterTextActivity.this.getApplicationContext(), videoUri);
                videoPaths.add(videoPath);
                haveToDelete = false;
            }
        }else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && type.startsWith("video/")) {
            ArrayList<Uri> videoUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (videoUris != null) {
                int len = videoUris.size();
                // Keeps only the first three shared videos and tells the user the rest were
                // dropped.
                if (len > LIMIT_VIDEO_NUM) {
                    PhoneController.makeToast(this, getString(R.string.up_to_three_videos_only), Toast.LENGTH_LONG).show();
                    len = LIMIT_VIDEO_NUM;
                }
                for (int i = 0 ; i < len ; i++) {
                    Uri videoUri = videoUris.get(i);
                    String videoPath = StringConverter.getAbsolutePathFromUri(UploadEnterTextActivity.this.getApplicationContext(), videoUri);
                    videoPaths.add(videoPath);
                }
                haveToDelete = false;
            }
        }else {

            // When the activity is opened from inside the app, the previous screen's path list
            // replaces the empty list, together with its delete flag.
            videoPaths = intent.getStringArrayListExtra(VIDEO_PATHS_TAG);
            haveToDelete = intent.getBooleanExtra(HAVE_TO_DELETE_TAG, false);
        }

    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void getScreenInfo() {
        // 화면 크기를 구한다
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // width, height의 픽셀값 저장
        screenWidth = size.x;
        screenHeight = size.y;
    }

    public int getProgress() {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && videoDuration != -1) {
            // Scales the elapsed share of the clip to the progress bar's maximum: 1500 ms of 6000
            // ms with a maximum of 1000 gives 250. It returns 0 while the player is paused or not
            // yet prepared.
            return (int)(((float)mediaPlayer.getCurrentPosition() / (float)videoDuration) * getResources().getInteger(R.integer.progress_bar_max));
        }
        return 0;
    }

    public void switchVideo(int position) {
        // The old player is torn down before a new one is built, so only one player ever holds the
        // surface.
        selectedPosition = position;
        pauseVideo();
        releaseVideo();
        playVideo();
    }

    private void playVideo() {
        // An index past the end of the list leaves mediaPlayer null, and every other player method
        // skips a null player.
        if (selectedPosition >= videoPaths.size()) return;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoPaths.get(selectedPosition));
            // Relies on surface, which is set only in onSurfaceTextureAvailable, so this is first
            // called from there.
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void pauseVideo() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resumeVideo() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void releaseVideo() {
        if (mediaPlayer != null) {
            // The field is set to null after release so the null checks in pause, resume,
            // getProgress and the panel listener skip the dead player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void updateTextureViewSize(MediaPlayer mediaPlayer, TextureView textureView) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        float videoWidth = (float) mediaPlayer.getVideoWidth();
        float videoHeight = (float) mediaPlayer.getVideoHeight();
        float ratioWtoH = viewHeight / (float) viewWidth;
        float ratioHtoW = videoHeight / videoWidth;

        float scaleX = 1.0f;
        float scaleY = 1.0f;

        // 비디오의 너비가 화면보다 너무 큰 경우
        if (ratioWtoH >= ratioHtoW) {
            scaleX = ((float) viewHeight * viewWidth) / ((viewWidth * videoHeight) / videoWidth) / (float) viewWidth;
        }else if (ratioWtoH < ratioHtoW) {
            scaleY = ((float) viewWidth * viewHeight) / ((viewHeight * videoWidth) / videoHeight) / (float) viewHeight;
        }

        Log.d("magg_logging_tag", "video Width, Height: " + videoWidth + ", " + videoHeight);
        Log.d("magg_logging_tag", "screen Width, Height: " + viewWidth + ", " + viewHeight);
        Log.d("magg_logging_tag", "scaleX, Y: " + scaleX + ", " + scaleY);

        // Scaling about the view's centre keeps the crop even on both sides.
        int px = viewWidth / 2;
        int py = viewHeight / 2;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, px, py);
        textureView.setTransform(matrix);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses but keeps the player, so onResume can carry on from the same frame.
        pauseVideo();
        MaGg.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing if the surface was destroyed meanwhile; in that case the new surface's
        // onSurfaceTextureAvailable calls playVideo again.
        resumeVideo();
        uploadEnterTextNextBtn.setAlpha(1f);
        MaGg.activityResumed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseLogEvent firebaseLogEvent = FirebaseLogEvent.getInstance(getApplicationContext());
        firebaseLogEvent.sendFirebaseEvent("story_view");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        // 재생 시작하고
        playVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // 죽을 때
        pauseVideo();
        releaseVideo();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Stored before start so getProgress can work out the fraction from the first playing
        // frame.
        videoDuration = mp.getDuration();
        updateTextureViewSize(mp, uploadEnterTextTexture);
        mp.start();
    }

    private void deleteVideo(String videoPath) {
        File file = new File(videoPath);
        // A failed delete is only logged, and the back navigation goes on anyway.
        boolean deleted = file.delete();
        if (deleted) {
            Log.d("magg_logging_tag", "deleted " + videoPath);
        }else {
            Log.d("magg_logging_tag", "failed to delete " + videoPath);
        }
    }

    private void deleteVideos() {
        for (int i = 0 ; i < videoPaths.size() ; i++) {
            deleteVideo(videoPaths.get(i));
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press with the panel open only closes it, and the screen stays.
        if (uploadEnterTextSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            uploadEnterTextSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }else {
            // Files are deleted only when leaving through back, not when going on to the next
            // screen, which still needs them.
            if (haveToDelete) deleteVideos();
            super.onBackPressed();
            // Turns off the exit animation, to match FLAG_ACTIVITY_NO_ANIMATION used when moving
            // forward.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returns false so the error counts as not handled; no completion listener is set, so the
        // player simply stops showing frames.
        return false;
    }
}
