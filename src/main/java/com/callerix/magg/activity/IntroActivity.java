/*
 * Shows a three-page onboarding pager, with a looping video for each page drawn into a
 * `TextureView` sized for a phone frame. `playingPos` ties the pieces together: it selects the
 * current page, the asset file to play and the indicator dot. It is updated by page selection and
 * read by the next button and the Back key. Video playback is rebuilt on each page change and
 * whenever the texture becomes available. It is also paused and resumed with the activity
 * lifecycle, and the texture's destruction releases both the player and the surface. Leaving is
 * only possible from the last page, which opens login and finishes this activity.
 */
package com.callerix.magg.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.callerix.magg.R;
import com.callerix.magg.adapter.CustomPagerAdapter;
import com.callerix.magg.fragment.IntroFragment;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FirebaseLogEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {
    /**
     * Asset file names indexed by page position; the order must match the fragment order in
     * `setPager`.
     */
    ArrayList<String> assets = new ArrayList<String>();

    /**
     * Fraction of the frame width the video occupies, for example 1000 px × 0.724 gives a 724 px
     * wide video.
     */
    private static final float VIDEO_PROPORTION = 0.724f;

    private ViewPager introViewPager;
    private CustomPagerAdapter introPagerAdapter;
    private TextureView introTexture;
    private ImageView introCircle1, introCircle2, introCircle3;
    private TextView introNextBtn;
    /**
     * At most one player exists at a time, because `playVideo` always releases the previous one
     * first.
     */
    private MediaPlayer player;
    /**
     * Null until the texture is available and again after it is destroyed.
     */
    private Surface surface;

    private int playingPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        hideActionBar();

        introTexture = (TextureView) findViewById(R.id.introTexture);
        introViewPager = (ViewPager) findViewById(R.id.introViewPager);
        introCircle1 = (ImageView) findViewById(R.id.introCircle1);
        introCircle2 = (ImageView) findViewById(R.id.introCircle2);
        introCircle3 = (ImageView) findViewById(R.id.introCircle3);
        introNextBtn = (TextView) findViewById(R.id.introNextBtn);

        setButtons();
        // Assets must be filled before any `playVideo` call, because it indexes this list by
        // `playingPos`.
        setAssets();
        setTexture();
        setPager();

        InfoSaver.getInstance(getApplicationContext()).
                saveHaveShownIntro();
    }

    private void setButtons() {
        introNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLastPage())
                    goLogin();
                else
                    moveNextPage();
            }
        });
    }

    private void goLogin() {
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        finish();
    }

    private void moveNextPage() {
        // Animated move; the resulting `onPageSelected` updates `playingPos` and starts the next
        // video.
        introViewPager.setCurrentItem(playingPos + 1, true);
    }

    private boolean isLastPage() {
        // With three fragments this is true only when `playingPos` is 2.
        return playingPos == introPagerAdapter.getCount() - 1;
    }

    private void setPager() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(IntroFragment.newInstance(0));
        fragments.add(IntroFragment.newInstance(1));
        fragments.add(IntroFragment.newInstance(2));

        introPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), fragments);
        introViewPager.setAdapter(introPagerAdapter);
        // A limit equal to the page count keeps all three fragments alive while paging.
        introViewPager.setOffscreenPageLimit(introPagerAdapter.getCount());

        introViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // `playingPos` is updated before `playVideo` and `isLastPage` read it.
                playingPos = position;
                playVideo();

                updateIndicator(position);

                if (isLastPage())
                    introNextBtn.setText(getString(R.string.done));
                else
                    introNextBtn.setText(getString(R.string.next));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Greys all three dots, then blackens the one matching the position; positions outside 0 to 2
     * leave all three grey.
     */
    private void updateIndicator(int position) {
        introCircle1.setImageResource(R.drawable.img_circle_grey);
        introCircle2.setImageResource(R.drawable.img_circle_grey);
        introCircle3.setImageResource(R.drawable.img_circle_grey);

        if (position == 0)
            introCircle1.setImageResource(R.drawable.img_circle_black);
        if (position == 1)
            introCircle2.setImageResource(R.drawable.img_circle_black);
        if (position == 2)
            introCircle3.setImageResource(R.drawable.img_circle_black);
    }

    private void setAssets() {
        assets.add("magg_oobe_1.m4v");
        assets.add("magg_oobe_2.m4v");
        assets.add("magg_oobe_3.m4v");
    }

    private void setTexture() {
        int introPhoneFrameSidePadding = getResources().getDimensionPixelSize(R.dimen.intro_phone_frame_side_padding);
        // Worked example: a 1080 px wide screen with a 40 px frame padding gives 1080 − 80 = 1000
        // px, so the video is 724 × 1086 px.
        int textureWidth = ScreenInfo.getScreenWidth(this) - (introPhoneFrameSidePadding * 2);
        int introTextureSidePadding = getResources().getDimensionPixelSize(R.dimen.intro_texture_side_padding);
        int introTextureBottomPadding = getResources().getDimensionPixelSize(R.dimen.intro_texture_bottom_padding);
        int videoWidth = (int) (textureWidth * VIDEO_PROPORTION);
        // The height is fixed at 1.5 times the width, i.e. a 2:3 portrait box.
        int videoHeight = (int) ((float) videoWidth * 1.5f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                videoWidth,
                videoHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = introTextureBottomPadding;
        introTexture.setLayoutParams(params);

        introTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                // A new player can render only once this surface exists. Any player created
                // earlier with a null surface is replaced here.
                surface = new Surface(surfaceTexture);
                playVideo();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
                /**
                 * does not have to do anything here
                 */
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                releaseVideo();
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true lets the `TextureView` release the `SurfaceTexture` itself once
                // this callback returns.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                /**
                 * does not have to do anything here
                 */
            }
        });
    }

    private void playVideo() {
        // Releasing first keeps page changes from leaving an older video decoding in the
        // background.
        releaseVideo();

        try {
            // Assets are read through a file descriptor with offset and length because `openFd`
            // returns a slice of the packaged asset file.
            AssetFileDescriptor fileDescriptor = getAssets().openFd(assets.get(playingPos));
            player = new MediaPlayer();
            player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            player.setSurface(surface);
            // Preparation is asynchronous, and playback starts only in the prepared callback after
            // the texture is resized to the video's dimensions.
            player.prepareAsync();
            player.setLooping(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    VideoPlayerResource.updateTextureViewSize(
                            mediaPlayer, introTexture);
                    mediaPlayer.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void pauseVideo() {
        if (player != null && player.isPlaying())
            player.pause();
    }

    public void resumeVideo() {
        // Restarts an existing paused player. If none exists, a fresh one is built for the current
        // page.
        if (player != null && !player.isPlaying())
            player.start();
        else if (player == null)
            playVideo();
    }

    private void releaseVideo() {
        if (player != null) {
            // Reset before release returns the player to the idle state and drops its data source
            // before its resources are freed.
            player.reset();
            player.release();
            player = null;
        }
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing keeps the player and its position, so `onResume` can continue instead of
        // rebuilding it.
        pauseVideo();
        MaGg.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeVideo();
        MaGg.activityResumed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        FirebaseLogEvent.getInstance(getApplicationContext()).
                sendFirebaseEvent("app_tutorial_view");
    }

    @Override
    public void onBackPressed() {
        // Back works like the final Done button on the last page. On earlier pages it only shows a
        // toast, so the intro cannot be dismissed early.
        if (isLastPage())
            goLogin();
        else
            PhoneController.makeToast(this, getString(R.string.have_to_finish_intro),
                    Toast.LENGTH_SHORT).show();
    }
}
