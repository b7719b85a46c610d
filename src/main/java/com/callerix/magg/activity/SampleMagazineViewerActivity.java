/*
 * Plays a sample magazine passed in through the intent and asks the user to upload it. The pages
 * fill a paged viewer, and each page's fragment plays its video when that page is selected, while
 * the previous page's video is paused and released. A handler runnable polls the current
 * fragment's progress every 10 ms and feeds it to a horizontal index bar, and a thumbnail strip
 * follows the selected page. Separately, the page videos are prepared one after another with a
 * single MediaPlayer to total their length for the info text. On open, a PUT request marks the
 * inducement as seen, and the locally saved user is updated when it succeeds.
 */
package com.callerix.magg.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tmall.ultraviewpager.UltraViewPager;
import com.tmall.ultraviewpager.transformer.UltraDepthScaleTransformer;
import com.callerix.magg.R;
import com.callerix.magg.adapter.MagazineViewerIndexAdapter;
import com.callerix.magg.adapter.SampleMagazineViewerAdapter;
import com.callerix.magg.adapter.SampleMagazineViewerThumbnailAdapter;
import com.callerix.magg.fragment.SampleMagazineViewerContentFragment;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleMagazineViewerActivity extends AppCompatActivity {
    /**
     * Intent extra keys read in getInfo; callers choose FIRST_TYPE or MONTHLY_TYPE for the type
     * extra.
     */
    public static final String PAGES_TAG = "magg pages tag";
    public static final String MAGAZINE_TYPE_TAG = "magg magazine type tag";
    public static final int FIRST_TYPE = 0, MONTHLY_TYPE = 1;

    private SlidingUpPanelLayout magazineViewerSlidingLayout;
    private LinearLayout magazineViewerMainLayout;
    private LinearLayout magazineViewerUserBtn;
    private CircleImageView magazineViewerProfileImage;
    private TextView magazineViewerUsername;

    private ImageView magazineViewerMoreBtn;
    private ImageView magazineViewerCloseBtn;

    private RecyclerView magazineViewerIndexRecycler;
    private MagazineViewerIndexAdapter magazineViewerIndexAdapter;

    private UltraViewPager magazineViewerPager;
    private SampleMagazineViewerAdapter magazineViewerAdapter;

    private TextView magazineViewerUploadBtn;

    private RelativeLayout magazineViewerSlideUpBtn;

    private LinearLayout magazineViewerInfoLayout;
    private TextView magazineViewerInfoText;

    private RecyclerView magazineViewerThumbnailRecycler;
    private SampleMagazineViewerThumbnailAdapter magazineViewerThumbnailAdapter;

    private User me;

    private ArrayList<Page> pages = new ArrayList<>();

    /**
     * currentPosition is read by the progress runnable and by goNextPage; lastPosition records
     * which fragment to stop on the next page selection.
     */
    public int magazineType = FIRST_TYPE, currentPosition = 0;
    /**
     * magazineDuration holds whole seconds and is rebuilt from zero by each duration scan.
     */
    private int lastPosition = 0, magazineDuration = 0;

    /**
     * Created in setLayout on the UI thread, so ProgressRunnable runs on the main looper.
     */
    private Handler handler;
    /**
     * At most one player exists at a time, because getVideoDuration releases the previous one
     * before preparing the next page.
     */
    private MediaPlayer player;

    public static final String MONTHLY_PAGES_URL = "api/feed/monthly";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_magazine_viewer);

        // Runs after setContentView because it changes the window's decor view flags.
        setFullScreen();

        // Must run before any view setup, since the pages list and type read here are used by
        // loadContents, setPager and setRecycler.
        getInfo();

        magazineViewerSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.magazineViewerSlidingLayout);
        magazineViewerMainLayout = (LinearLayout) findViewById(R.id.magazineViewerMainLayout);
        magazineViewerUserBtn = (LinearLayout) findViewById(R.id.magazineViewerUserBtn);
        magazineViewerProfileImage = (CircleImageView) findViewById(R.id.magazineViewerProfileImage);
        magazineViewerUsername = (TextView) findViewById(R.id.magazineViewerUsername);
        magazineViewerMoreBtn = (ImageView) findViewById(R.id.magazineViewerMoreBtn);
        magazineViewerCloseBtn = (ImageView) findViewById(R.id.magazineViewerCloseBtn);
        magazineViewerIndexRecycler = (RecyclerView) findViewById(R.id.magazineViewerIndexRecycler);
        magazineViewerPager = (UltraViewPager) findViewById(R.id.magazineViewerPager);
        magazineViewerUploadBtn = (TextView) findViewById(R.id.magazineViewerUploadBtn);
        magazineViewerSlideUpBtn = (RelativeLayout) findViewById(R.id.magazineViewerSlideUpBtn);
        magazineViewerInfoLayout = (LinearLayout) findViewById(R.id.magazineViewerInfoLayout);
        magazineViewerInfoText = (TextView) findViewById(R.id.magazineViewerInfoText);
        magazineViewerThumbnailRecycler = (RecyclerView) findViewById(R.id.magazineViewerThumbnailRecycler);

        // setLayout starts the progress polling before the adapters exist; the runnable keeps
        // retrying until they are built.
        setLayout();
        loadContents();

        // setPager must come before setButtons and the runnable's checks because it creates
        // magazineViewerAdapter; the page-change listener set here calls the index and thumbnail
        // adapters, which setRecycler creates next.
        setPager();
        setRecycler();
        setButtons();

        updateUserInfo();
    }

    /**
     * Any magazineType other than the two constants sends no update.
     */
    private void updateUserInfo() {
        if (magazineType == FIRST_TYPE) {
            updateSeenFirstMagazine();
        } else if (magazineType == MONTHLY_TYPE) updateSeenMonthlyMagazine();
    }

    /**
     * Sends only the monthly flag; on success the same flag is copied into the stored user, and on
     * error nothing is changed locally.
     */
    private void updateSeenMonthlyMagazine() {
        JSONObject jsonParam = new JSONObject();
        final String requestBody;
        try {
            jsonParam.put("has_seen_last_month_magazine_inducement", true);
            requestBody = jsonParam.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
            // If building the JSON fails, no request is sent.
            return;
        }

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(getApplicationContext(), Request.Method.PUT, "https://api-server.example/api/user" , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Re-reads the stored user at response time instead of using the field me, so
                // anything saved after onCreate is kept when the flag is written.
                User user = InfoSaver.getInstance(getApplicationContext()).getUser();
                user.has_seen_last_month_magazine_inducement = true;
                InfoSaver.getInstance(getApplicationContext()).saveUser(user);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }){
            // Volley sends these UTF-8 bytes as the PUT body, and getBodyContentType labels them
            // as JSON to match.
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return super.getBody();
                }
            }
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        });
    }

    /**
     * The first magazine sets both flags, on the server and in the stored user alike.
     */
    private void updateSeenFirstMagazine() {
        JSONObject jsonParam = new JSONObject();
        final String requestBody;
        try {
            jsonParam.put("has_seen_first_magazine_inducement", true);
            jsonParam.put("has_seen_last_month_magazine_inducement", true);
            requestBody = jsonParam.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        }

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(getApplicationContext(), Request.Method.PUT, "https://api-server.example/api/user" , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                User user = InfoSaver.getInstance(getApplicationContext()).getUser();
                user.has_seen_first_magazine_inducement = true;
                user.has_seen_last_month_magazine_inducement = true;
                InfoSaver.getInstance(getApplicationContext()).saveUser(user);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return super.getBody();
                }
            }
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        });
    }

    private void getInfo() {
        // The type falls back to FIRST_TYPE when the extra is absent; the serialized list replaces
        // the empty list the field starts with.
        magazineType = getIntent().getIntExtra(MAGAZINE_TYPE_TAG, FIRST_TYPE);
        pages = (ArrayList<Page>) getIntent().getSerializableExtra(PAGES_TAG);
    }

    private void setButtons() {
        magazineViewerCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        magazineViewerSlideUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expands the sliding panel; onBackPressed collapses it again.
                magazineViewerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        magazineViewerUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates creation to the first page's fragment, then logs an analytics event
                // for this button.
                createMagazine();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("upload_magazine_from_popup");
            }
        });
    }

    private void createMagazine() {
        // Always uses the fragment at position 0, whatever page is showing; setOffscreenPageLimit
        // in setPager keeps that fragment alive.
        magazineViewerAdapter.getFragment(0).createCoverVideo();
    }

    private void loadTextInfo() {
        // Shows the page count at once, e.g. 1 gives "1 Page  ·  " and 3 gives "3 Pages  ·  ";
        // showVideoDurations later rewrites it with the time added.
        String infoText = String.valueOf(pages.size());
        if (pages.size() == 1) infoText += " Page  ·  ";
        else infoText += " Pages  ·  ";

        magazineViewerInfoText.setText(infoText);

        // Reset before the scan, because each prepared page adds to this total.
        magazineDuration = 0;
        getVideoDuration(0);
    }

    // Prepares each page's video in turn to sum up the total duration
    private void getVideoDuration(final int position) {
        // Releases the player left from the previous step so native resources are not held across
        // pages.
        if (player != null) {
            player.release();
            player = null;
        }

        // Base case of the asynchronous chain: once every position has been tried, the total is
        // shown.
        if (position >= pages.size()) {
            showVideoDurations();
            return;
        }

        try {
            String video_address;
            // Pages marked ready use their processed video; others use the original upload.
            if (pages.get(position).is_ready) {
                video_address = pages.get(position).video;
            } else video_address = pages.get(position).original_video;

            player = new MediaPlayer();
            player.setDataSource(StringConverter.getCachedVideoUrl(getApplicationContext(), video_address));
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Log.d("magg_logging_tag", position + " - " + player.getDuration());
                    // getDuration is in milliseconds and each page is truncated separately, so
                    // pages of 12.9 s and 7.5 s add 12 + 7 = 19.
                    magazineDuration += player.getDuration() / 1000;
                    getVideoDuration(position + 1);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    // A page whose video fails to prepare adds nothing and the scan moves on;
                    // returning false tells MediaPlayer the error was not handled.
                    getVideoDuration(position + 1);
                    return false;
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            // setDataSource failures skip the page in the same way, continuing synchronously.
            getVideoDuration(position + 1);
        }
    }

    private void showVideoDurations() {
        if (pages == null) return;

        String infoText = String.valueOf(pages.size());
        if (pages.size() == 1) infoText += " Page  ·  ";
        else infoText += " Pages  ·  ";

        // Minutes appear only from 60 seconds up, so 125 gives "2min 5sec" and 45 gives "45sec".
        if (magazineDuration >= 60) infoText += (magazineDuration / 60) + "min ";
        infoText += (magazineDuration % 60) + "sec";

        magazineViewerInfoText.setText(infoText);
    }

    private void loadContents() {
        me = InfoSaver.getInstance(getApplicationContext()).getUser();
        // Glide loads the saved user's profile image into the circular view asynchronously.
        Glide.with(getApplicationContext()).load(me.profile_image).into(magazineViewerProfileImage);
        magazineViewerUsername.setText(me.username);

        loadTextInfo();
    }

    private void setPager() {
        magazineViewerAdapter = new SampleMagazineViewerAdapter(getSupportFragmentManager(), pages);
        magazineViewerPager.setAdapter(magazineViewerAdapter);
        // The limit equals the page count so every page fragment stays created, letting
        // getFragment return any position for playback control, progress polling and
        // createMagazine.
        magazineViewerPager.setOffscreenPageLimit(magazineViewerAdapter.getCount());
        magazineViewerPager.setClipToPadding(false);

        magazineViewerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stops the outgoing page's video before starting the new one, so only the
                // selected page plays.
                SampleMagazineViewerContentFragment lastFragment = magazineViewerAdapter.getFragment(lastPosition);
                if (lastFragment != null) {
                    lastFragment.pauseVideo();
                    lastFragment.releaseVideo();
                }

                SampleMagazineViewerContentFragment currentFragment = magazineViewerAdapter.getFragment(position);
                if (currentFragment != null) {
                    currentFragment.playVideo();
                }

                // Both are set to the new page so the next selection stops this one and the
                // runnable polls it.
                currentPosition = position;
                lastPosition = position;

                // The index bar and the thumbnail strip both follow the newly selected page.
                magazineViewerIndexAdapter.changeData(position);

                magazineViewerThumbnailAdapter.changePosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        magazineViewerPager.setPageTransformer(true, new UltraDepthScaleTransformer());
        // Jumps without animation to the starting page, which is 0 unless changed before this
        // call.
        magazineViewerPager.setCurrentItem(currentPosition, false);
    }

    private void setRecycler() {
        // The index adapter gets one more entry than there are pages, plus the screen width.
        magazineViewerIndexAdapter = new MagazineViewerIndexAdapter(getApplicationContext(), currentPosition, pages.size() + 1, ScreenInfo.getScreenWidth(this));
        magazineViewerIndexRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        magazineViewerIndexRecycler.setAdapter(magazineViewerIndexAdapter);

        // Both strips scroll horizontally and start at currentPosition.
        magazineViewerThumbnailAdapter = new SampleMagazineViewerThumbnailAdapter(this, pages, currentPosition);
        magazineViewerThumbnailRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        magazineViewerThumbnailRecycler.setAdapter(magazineViewerThumbnailAdapter);
    }

    private void setLayout() {
        // The fullscreen layout flags let content draw under the status bar, so the main layout is
        // padded down by its height.
        int statusBarHeight = ScreenInfo.getStatusBarHeight(getApplicationContext());
        magazineViewerMainLayout.setPadding(0, statusBarHeight, 0, 0);

        handler = new Handler();
        // The first progress poll runs 10 ms after layout setup.
        handler.postDelayed(ProgressRunnable, 10);
    }

    // Polls the current page's playback progress and pushes it to the index bar
    private Runnable ProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Until the pager, its adapter and the current fragment exist, the poll just
            // reschedules itself.
            if (magazineViewerPager == null || magazineViewerAdapter == null || magazineViewerAdapter.getFragment(currentPosition) == null) {
                handler.postDelayed(this, 10);
                return;
            }

            if (magazineViewerIndexAdapter != null)
                magazineViewerIndexAdapter.updatePosition(currentPosition, magazineViewerAdapter.getFragment(currentPosition).getProgress());

            // Reschedules unconditionally, so polling continues every 10 ms until onDestroy
            // removes the callback.
            handler.postDelayed(this, 10);
        }
    };


    public void goNextPage() {
        // Does nothing on the last adapter position; otherwise it animates one page forward, and
        // onPageSelected then switches the videos.
        if (currentPosition == magazineViewerAdapter.getCount() - 1) return;

        magazineViewerPager.setCurrentItem(currentPosition + 1, true);
    }

    public void moveToPage(int position) {
        magazineViewerPager.setCurrentItem(position, true);
    }

    /**
     * Returns -1 before the pager view is found; afterwards it reports the pager's own item rather
     * than currentPosition.
     */
    public int getCurrentPosition() {
        if (magazineViewerPager == null) return -1;
        else return magazineViewerPager.getCurrentItem();
    }

    /**
     * Returns the activity's own list, not a copy.
     */
    public ArrayList<Page> getPages() {
        return pages;
    }

    private void setPagerAndRecycler() {
    }

    private void setFullScreen() {
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        //========  ACTIVITY - FULL SCREEN MODE  ======== //
        int uiOptions;
        int sdk = Build.VERSION.SDK_INT;

        // The hardware key checks decide whether the navigation bar hide flags are added.
        boolean hasMenuKey = ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // Navigation bar is hidden only on devices with hardware keys
        if (!hasMenuKey && !hasBackKey) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        final View decorView = getWindow().getDecorView();

        // Sticky immersive mode is only added from KitKat (API 19) on.
        if (sdk >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(uiOptions);

        if (sdk >= Build.VERSION_CODES.KITKAT) {
            final int finalUiOptions = uiOptions;
            // Whenever the system clears the fullscreen flag, for example when the bars are
            // revealed, the full flag set is applied again.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(finalUiOptions);
                    }
                }
            });
        }
    }

    public void goMainActivity() {
        // CLEAR_TOP brings an existing MainActivity forward and removes the activities above it;
        // the boolean extra is passed for it to read.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("magg is uploading page tag", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Together with FLAG_ACTIVITY_NO_ANIMATION, this suppresses both the enter and exit
        // transitions.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The first back press only collapses an expanded panel; a back press with the panel
        // collapsed logs a cancel event and leaves.
        if (magazineViewerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            magazineViewerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }
        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("cancel_upload_magazine_from_popup");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the endless progress polling, which would otherwise keep running after the
        // activity is gone.
        handler.removeCallbacks(ProgressRunnable);
        // Releases the player if a duration scan is still running.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
