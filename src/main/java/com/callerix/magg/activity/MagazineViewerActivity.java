/*
 * Shows one magazine as a swipeable pager of video pages, with a sliding bottom panel that
 * switches between an info view, comments, a more menu, share targets and a report form. onCreate
 * reads the magazine from the launching intent and binds the views. It then builds the layout,
 * recyclers, pager, like spring and click handlers, and finally loadContents starts the network
 * and media work. Like, comment, report, subscribe and delete actions call the server through a
 * Volley request queue or OkHttp, and the replies patch the shared magazine object, its user and
 * the comment list. A self-reposting runnable feeds the current page's playback progress to the
 * index and thumbnail strips, and a download receiver stays registered only while the activity is
 * resumed.
 */
package com.callerix.magg.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tmall.ultraviewpager.UltraViewPager;
import com.tmall.ultraviewpager.transformer.UltraDepthScaleTransformer;
import com.callerix.magg.R;
import com.callerix.magg.adapter.CommentAdapter;
import com.callerix.magg.adapter.MagazineViewerAdapter;
import com.callerix.magg.adapter.MagazineViewerIndexAdapter;
import com.callerix.magg.adapter.MagazineViewerThumbnailAdapter;
import com.callerix.magg.fragment.DeleteCheckingDialog;
import com.callerix.magg.fragment.MagazineViewerContentFragment;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MagazineDownloadReceiver;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Comment;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.User;
import com.callerix.magg.video.MagazineDownloader;
import com.callerix.magg.view.OnLoadMoreListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all viewer state in fields shared by click handlers, network callbacks, the pager listener
 * and the progress runnable. Nearly every callback dereferences magazine or magazine.user, so the
 * setup in onCreate only runs once a magazine has arrived through the intent.
 */
public class MagazineViewerActivity extends AppCompatActivity {

    /**
     * The four adapters are created in setRecycler and setPager. The index and thumbnail adapters
     * receive every page change from the pager listener and a progress update from
     * ProgressRunnable every 10 ms.
     */
    private CommentAdapter commentAdapter;
    private MagazineViewerAdapter magazineViewerAdapter;
    private MagazineViewerIndexAdapter magazineViewerIndexAdapter;
    private MagazineViewerThumbnailAdapter magazineViewerThumbnailAdapter;

    /**
     * The panel's state decides what the back button does and whether goNextPage may close the
     * viewer from the last page. Each show method expands it; closeSliderLayout collapses it.
     */
    private SlidingUpPanelLayout magazineViewerSlidingLayout;
    private LinearLayout magazineViewerMainLayout;
    private LinearLayout magazineViewerUserBtn;
    private CircleImageView magazineViewerProfileImage;
    private TextView magazineViewerUsername;
    private ImageView magazineViewerMoreBtn;
    private ImageView magazineViewerCloseBtn;

    /**
     * Horizontal strip whose adapter is sized to one more than the page count in setRecycler and
     * onActivityResult.
     */
    private RecyclerView magazineViewerIndexRecycler;

    private UltraViewPager magazineViewerPager;

    private ImageView magazineViewerDownloadBtn;
    private ImageView magazineViewerLikeBtn;
    private ImageView magazineViewerCommentBtn;

    private RelativeLayout magazineViewerSlideUpBtn;
    private LinearLayout magazineViewerInfoLayout;
    private TextView magazineViewerInfoText;

    private RecyclerView magazineViewerThumbnailRecycler;

    /**
     * Comment section views: a loading spinner, an empty-state layout and the recycler are swapped
     * by updateComments, and the edit text plus tagged-user label form the input row.
     */
    private LinearLayout commentLayout;
    private LinearLayout commentNoneLayout;
    private ProgressBar commentLoadingProgressBar;
    private RecyclerView commentRecycler;
    private EditText commentEditText;
    private TextView commentTaggedUser;
    private TextView commentSubmitBtn;

    /**
     * The subscribe and report slots are relabelled in showMoreLayout: for the magazine's owner
     * they become edit and delete, and their click handlers branch on the same owner check.
     */
    private LinearLayout moreLayout;
    private LinearLayout moreSubscribeBtn;
    private LinearLayout moreReportBtn;
    private LinearLayout moreShareBtn;
    private TextView moreCancelBtn;
    private ImageView moreSubscribeImage;
    private ImageView moreReportImage;
    private ImageView moreShareImage;
    private TextView moreSubscribeText;
    private TextView moreReportText;
    private TextView moreShareText;

    private LinearLayout shareLayout;
    private LinearLayout shareInstagramBtn;
    private LinearLayout shareFacebookBtn;
    private LinearLayout shareYoutubeBtn;
    private LinearLayout shareTwitterBtn;
    private LinearLayout shareLineBtn;
    private LinearLayout shareKakaoTalkBtn;
    private LinearLayout shareMoreBtn;
    private TextView shareCancelBtn;

    private LinearLayout reportLayout;
    private TextView reportSpamBtn;
    private TextView reportSexualBtn;
    private TextView reportViolenceBtn;
    private TextView reportFraudBtn;
    private TextView reportCancelBtn;
    private LinearLayout reportDoneLayout;
    private TextView reportConfirmBtn;

    /**
     * Upload overlay driven only through the public show and hide methods near the end of the
     * class, so code outside this activity can report progress on it.
     */
    private RelativeLayout videoUploadProcessLayout;
    private ProgressBar videoUploadProgressBar;
    private TextView videoUploadProcessText;
    private RelativeLayout videoUploadProcessCloseBtn;

    // passed from activity
    public Magazine magazine = null;
    /**
     * Total length of all page videos in whole seconds, summed one page at a time by
     * getVideoDuration and printed by showVideoDurations. loadContents resets it to 0 before each
     * recount.
     */
    private int magazineDuration = 0;
    /**
     * Comment list refilled by each full fetch or upload reply and extended by getMoreComments; it
     * is handed to the adapter through changeDataSet.
     */
    private ArrayList<Comment> comments = new ArrayList<>();

    /**
     * Intent extra keys shared with the screens that start this one; getInfo reads the magazine,
     * start page, active tab and comment-open flag under them.
     */
    public static final String MAGAZINE_TAG = "magg magazine tag";
    public static final String POSITION_TAG = "magg position tag";
    public static final String ACTIVATED_TAB_TAG = "magg activated tab tag";
    public static final String HAVE_TO_OPEN_COMMENT = "magg have to open comment";

    /**
     * Paging values copied from every comment response. commentHasBefore becomes the adapter's
     * hasMore flag and, when true, commentLastId becomes the cursor in commentPaginationUrl.
     */
    private int commentCount = 0;
    public boolean commentHasBefore = false;
    public boolean commentHasAfter = false;
    private int commentFirstId;
    private int commentLastId;
    /**
     * Drives ProgressRunnable; it is created in setLayout and its callbacks are removed in
     * onDestroy.
     */
    private Handler handler;

    /**
     * Posts the delayed spring release in likeAnimation, 100 ms after the spring is pushed.
     */
    private Handler likeHandler;

    /**
     * MediaPlayer used here only to measure page durations. Each step of getVideoDuration releases
     * the previous instance, and onDestroy releases whatever is left.
     */
    private MediaPlayer player;

    /**
     * Rebuilt only when a response reports older comments. A reply with has_before false leaves
     * the previous URL in place, and the adapter's hasMore flag then stops further loads.
     */
    public String commentPaginationUrl;

    /**
     * Tab index from the intent, default 1; it is passed on to the profile screen and exposed
     * through getCurrentTab.
     */
    private int activatedTab = 1;
    /**
     * Page index shared by the pager listener, ProgressRunnable and the adapters. It starts at the
     * intent's position and is updated in onPageSelected.
     */
    public int currentPosition = 0;
    /**
     * Page shown before the latest selection. It is used to stop that page's video and to tell a
     * move to the next page from a move to the previous one.
     */
    private int lastPosition = 0;

    /**
     * Set from the intent; loadContents then opens the comment panel 500 ms after the first load
     * and clears the flag.
     */
    private boolean haveToOpenComment = false;

    /**
     * Rebound spring that drives the like button's shrink and rebound; its value is turned into a
     * view scale by LikeSpringListener.
     */
    BaseSpringSystem springSystem = SpringSystem.create();
    private Spring spring;
    LikeSpringListener springListener = new LikeSpringListener();

    /**
     * The comment being replied to. When it is non-null, submit goes through the two-argument
     * uploadComment, which adds comment_id to the body.
     */
    private Comment taggedComment = null;

    /**
     * The receiver is created and registered in onResume and unregistered in onPause.
     * receiverRegistered guards both, so a resume without a matching pause never registers twice.
     */
    private MagazineDownloadReceiver magazineUpdateReceiver;
    /**
     * While true, the upload-progress methods only keep the bar visible and skip the overlay and
     * text; it starts false.
     */
    private boolean hidingProgress = false;
    public boolean receiverRegistered = false;
    /**
     * Share type parked while the storage permission dialog is open, then read in
     * onRequestPermissionsResult. It stays -1 until a request has been made.
     */
    private int sharingType = -1;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int FILE_WRITE_REQUEST_CODE = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magazine_viewer);
        // Runs right after setContentView, because the system UI flags are set on the window's
        // decor view.
        setFullScreen();

        getInfo();
        // getInfo calls finish when no magazine arrived, but finish does not end this method.
        // Returning here keeps the setup below from dereferencing a null magazine.
        if (magazine == null) return;

        magazineViewerSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.magazineViewerSlidingLayout);
        magazineViewerMainLayout = (LinearLayout) findViewById(R.id.magazineViewerMainLayout);
        magazineViewerUserBtn = (LinearLayout) findViewById(R.id.magazineViewerUserBtn);
        magazineViewerProfileImage = (CircleImageView) findViewById(R.id.magazineViewerProfileImage);
        magazineViewerUsername = (TextView) findViewById(R.id.magazineViewerUsername);
        magazineViewerMoreBtn = (ImageView) findViewById(R.id.magazineViewerMoreBtn);
        magazineViewerCloseBtn = (ImageView) findViewById(R.id.magazineViewerCloseBtn);

        magazineViewerIndexRecycler = (RecyclerView) findViewById(R.id.magazineViewerIndexRecycler);
        magazineViewerPager = (UltraViewPager) findViewById(R.id.magazineViewerPager);

        magazineViewerDownloadBtn = (ImageView) findViewById(R.id.magazineViewerDownloadBtn);
        magazineViewerLikeBtn = (ImageView) findViewById(R.id.magazineViewerLikeBtn);
        magazineViewerCommentBtn = (ImageView) findViewById(R.id.magazineViewerCommentBtn);

        magazineViewerSlideUpBtn = (RelativeLayout) findViewById(R.id.magazineViewerSlideUpBtn);
        magazineViewerInfoLayout = (LinearLayout) findViewById(R.id.magazineViewerInfoLayout);
        magazineViewerInfoText = (TextView) findViewById(R.id.magazineViewerInfoText);

        magazineViewerThumbnailRecycler = (RecyclerView) findViewById(R.id.magazineViewerThumbnailRecycler);

        commentLayout = (LinearLayout) findViewById(R.id.commentLayout);
        commentNoneLayout = (LinearLayout) findViewById(R.id.commentNoneLayout);
        commentLoadingProgressBar = (ProgressBar) findViewById(R.id.commentLoadingProgressBar);
        commentRecycler = (RecyclerView) findViewById(R.id.commentRecycler);
        commentEditText = (EditText) findViewById(R.id.commentEditText);
        commentTaggedUser = (TextView) findViewById(R.id.commentTaggedUser);
        commentSubmitBtn = (TextView) findViewById(R.id.commentSubmitBtn);

        moreLayout = (LinearLayout) findViewById(R.id.moreLayout);
        moreReportBtn = (LinearLayout) findViewById(R.id.moreReportBtn);
        moreSubscribeBtn = (LinearLayout) findViewById(R.id.moreSubscribeBtn);
        moreShareBtn = (LinearLayout) findViewById(R.id.moreShareBtn);
        moreCancelBtn = (TextView) findViewById(R.id.moreCancelBtn);
        moreReportImage = (ImageView) findViewById(R.id.moreReportImage);
        moreSubscribeImage = (ImageView) findViewById(R.id.moreSubscribeImage);
        moreShareImage = (ImageView) findViewById(R.id.moreShareImage);
        moreReportText = (TextView) findViewById(R.id.moreReportText);
        moreSubscribeText = (TextView) findViewById(R.id.moreSubscribeText);
        moreShareText = (TextView) findViewById(R.id.moreShareText);

        shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
        shareInstagramBtn = (LinearLayout) findViewById(R.id.shareInstagramBtn);
        shareFacebookBtn = (LinearLayout) findViewById(R.id.shareFacebookBtn);
        shareYoutubeBtn = (LinearLayout) findViewById(R.id.shareYoutubeBtn);
        shareTwitterBtn = (LinearLayout) findViewById(R.id.shareTwitterBtn);
        shareLineBtn = (LinearLayout) findViewById(R.id.shareLineBtn);
        shareKakaoTalkBtn = (LinearLayout) findViewById(R.id.shareKakaoTalkBtn);
        shareMoreBtn = (LinearLayout) findViewById(R.id.shareMoreBtn);
        shareCancelBtn = (TextView) findViewById(R.id.shareCancelBtn);

        reportLayout = (LinearLayout) findViewById(R.id.reportLayout);
        reportSpamBtn = (TextView) findViewById(R.id.reportSpamBtn);
        reportSexualBtn = (TextView) findViewById(R.id.reportSexualBtn);
        reportViolenceBtn = (TextView) findViewById(R.id.reportViolenceBtn);
        reportFraudBtn = (TextView) findViewById(R.id.reportFraudBtn);
        reportCancelBtn = (TextView) findViewById(R.id.reportCancelBtn);
        reportDoneLayout = (LinearLayout) findViewById(R.id.reportDoneLayout);
        reportConfirmBtn = (TextView) findViewById(R.id.reportConfirmBtn);

        videoUploadProcessLayout = (RelativeLayout) findViewById(R.id.videoUploadProcessLayout);
        videoUploadProgressBar = (ProgressBar) findViewById(R.id.videoUploadProgressBar);
        videoUploadProcessText = (TextView) findViewById(R.id.videoUploadProcessText);
        videoUploadProcessCloseBtn = (RelativeLayout) findViewById(R.id.videoUploadProcessCloseBtn);

        // setRecycler reads magazine.pages for its sizes. setPager comes after it because the page
        // listener and initial setCurrentItem call into the index and thumbnail adapters, and
        // setButtons needs every view already bound.
        setLayout();
        setRecycler();
        setPager();
        setAnimation();
        setButtons();

        // Runs last, since it fills bound views and starts requests whose callbacks touch the
        // adapters built above.
        loadContents();
    }

    /**
     * Starts the spring at rest at 0, which LikeSpringListener maps to full scale 1, so the button
     * is drawn at normal size until tapped.
     */
    private void setAnimation() {
        likeHandler = new Handler();
        spring = springSystem.createSpring();
        spring.setEndValue(0f);
        spring.addListener(springListener);
    }

    /**
     * Wires every click handler. Many of them read magazine and magazine.user directly, so this
     * must run after getInfo has produced a non-null magazine.
     */
    private void setButtons() {
        magazineViewerUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUser(magazine.user);
            }
        });

        magazineViewerCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_close_magazine_viewer");
                MagazineViewerActivity.this.finish();
            }
        });

        magazineViewerSlideUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMagazineInfoLayout();
            }
        });

        magazineViewerDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Download is share type 0 for the MagazineDownloader service; like the share
                // buttons, it checks storage permission first.
                checkPermissionBeforeSharing(0);
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("download_magazine");
            }
        });

        magazineViewerLikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon flips at once, before the server answers. likeMagazine restores the
                // unliked icon if its request fails, and unlikeMagazine restores the liked icon on
                // failure.
                likeAnimation(!magazine.like_status);
                if (magazine != null) {
                    if (magazine.like_status) unlikeMagazine();
                    else likeMagazine();
                }
            }
        });

        magazineViewerCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentLayout();
            }
        });

        magazineViewerMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_more_magazine_viewer");
                showMoreLayout();
            }
        });

        commentSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String commentText = commentEditText.getText().toString();
                // Only non-empty text is sent, and a pending reply uses the tagged overload. The
                // button dims to 0.3 until updateComments restores it when the reply arrives. The
                // tag, the text and the keyboard are cleared straight away rather than on success.
                if (!commentText.equals("")) {
                    if (taggedComment == null) uploadComment(commentText);
                    else uploadComment(commentText, taggedComment);
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("comment_magazine");
                    commentSubmitBtn.setAlpha(0.3f);
                    resetTaggedComment();
                    commentEditText.getText().clear();
                    PhoneController.hideSoftKeyboard(MagazineViewerActivity.this);
                }
            }
        });

        // more layout on click listeners
        moreSubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the owner this slot is the edit entry and opens the page selector. Other
                // users toggle by subs_state: 0 subscribes, while 1 or 2 (the requested state)
                // unsubscribes.
                if (InfoSaver.getInstance(getApplicationContext()).isUserMe(magazine.user)) {
                    goMagazinePageSelector();
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_edit_magazine");
                } else {
                    if (magazine.user.subs_state == 0) {
                        subscribeUser(magazine.user);
                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("subscribe_user_from_magazine_viewer");
                    } else if (magazine.user.subs_state == 1 || magazine.user.subs_state == 2) {
                        unsubscribeUser(magazine.user);
                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("unsubscribe_user_from_magazine_viewer");
                    }
                    // The panel collapses only on the subscribe path; the owner leaves for the
                    // editor instead.
                    closeSliderLayout();
                }
            }
        });

        moreShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareLayout();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_share_magazine_viewer");
            }
        });

        moreReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner gets the delete confirmation, matching the delete label from
                // showMoreLayout; everyone else gets the list of report reasons.
                if (InfoSaver.getInstance(getApplicationContext()).isUserMe(magazine.user)) {
                    showDeleteDialog();
                } else showReportLayout();
            }
        });

        moreCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSliderLayout();
            }
        });

        // share layout on click listeners
        shareInstagramBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share buttons pass types 1 to 7 to the download service. The panel collapses
                // right away, whether or not a permission prompt follows.
                checkPermissionBeforeSharing(1);
                closeSliderLayout();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_instagram_magazine_viewer");
            }
        });

        shareFacebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(2);
                closeSliderLayout();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_facebook_magazine_viewer");
            }
        });

        shareYoutubeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(3);
                closeSliderLayout();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_youtube_magazine_viewer");
            }
        });

        shareTwitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(4);
                closeSliderLayout();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_twitter_magazine_viewer");
            }
        });

        shareLineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(5);
                closeSliderLayout();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_line_magazine_viewer");
            }
        });

        shareKakaoTalkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(6);
                closeSliderLayout();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_kakaotalk_magazine_viewer");
            }
        });

        shareMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(7);
                closeSliderLayout();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_more_magazine_viewer");
            }
        });

        shareCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSliderLayout();
            }
        });

        // report layout on click listeners
        reportSpamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Report reasons go to the server as codes 0 to 3, one per button. The done view
                // appears without waiting for the reply.
                reportMagazine(0);
                showReportDoneLayout();
            }
        });

        reportSexualBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportMagazine(1);
                showReportDoneLayout();
            }
        });

        reportViolenceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportMagazine(2);
                showReportDoneLayout();
            }
        });

        reportFraudBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportMagazine(3);
                showReportDoneLayout();
            }
        });

        reportCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSliderLayout();
            }
        });

        reportConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the panel, but the 3.5 s finish scheduled by showReportDoneLayout
                // still runs.
                closeSliderLayout();
            }
        });
    }

    /**
     * Pushes the spring to 1.3, which LikeSpringListener maps to a scale of 0.35, then 100 ms
     * later sends it back to 0 so the button springs back to full size. The liked argument only
     * picks the icon.
     */
    public void likeAnimation(boolean liked) {
        if (liked) {
            magazineViewerLikeBtn.setImageResource(R.drawable.btn_liked);
        } else {
            magazineViewerLikeBtn.setImageResource(R.drawable.btn_like_white);
        }

        spring.setEndValue(1.3);
        likeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                spring.setEndValue(0f);
            }
        }, 100);
    }

    /**
     * Sends the magazine and its measured duration to the editor, and onActivityResult picks up
     * the edited magazine through the same request code. While durations are still being measured,
     * the value sent is the partial sum so far.
     */
    private void goMagazinePageSelector() {

        Intent intent = new Intent(getApplicationContext(), MagazinePageSelectorActivity.class);
        intent.putExtra(MAGAZINE_TAG, magazine);
        intent.putExtra("magg magazine duration tag", magazineDuration);
        startActivityForResult(intent, MagazinePageSelectorActivity.MAGAZINE_EDITING_REQUEST_CODE);
    }

    public static final String REPORT_URL = "api/magazine/report";
    /**
     * Posts the magazine id and reason code as JSON.
     */
    private void reportMagazine(int reportType) {
        final String requestBody;
        JSONObject body = new JSONObject();
        try {
            body.put("magazine_id", magazine.id);
            body.put("type", reportType);
            requestBody = body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String url = "https://api-server.example/" + REPORT_URL;
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                com.android.volley.Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            JSONObject obj = new JSONObject(json);
                            // A missing, null or false status leaves the activity open; the done
                            // view's timer still closes it after 3.5 s.
                            boolean status = obj.has("status") && !obj.isNull("status") && obj.getBoolean("status");
                            if (status) {
                                MagazineViewerActivity.this.finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            // The JSON string is sent as UTF-8 bytes under the JSON content type above. UTF-8 is
            // always supported by Java, so the fallback to Volley's default body is not expected
            // to run.
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }
        });
    }

    /**
     * Checked on every share or download tap; a denied state routes the tap through a permission
     * request.
     */
    private boolean checkFileWritePermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestFileWritePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILE_WRITE_REQUEST_CODE);
    }

    /**
     * With permission the share starts at once. Otherwise the type is stored in the field of the
     * same name, so onRequestPermissionsResult can start it after the user grants access.
     */
    private void checkPermissionBeforeSharing(int sharingType) {
        if (checkFileWritePermission()) shareMagazine(sharingType);
        else {
            this.sharingType = sharingType;
            requestFileWritePermission();
        }
    }

    /**
     * Hands the magazine and share type to the MagazineDownloader service, so the work is started
     * from this activity but run by the service.
     */
    private void shareMagazine(int type) {
        Intent intent = new Intent(getApplicationContext(), MagazineDownloader.class);
        intent.putExtra(MAGAZINE_TAG, magazine);
        intent.putExtra("magg type tag", type);
        startService(intent);
    }

    /**
     * Window attributes are changed after show(), once the dialog's window exists, to give it a
     * transparent background and full width.
     */
    private void showDeleteDialog() {
        DeleteCheckingDialog deleteCheckingDialog = new DeleteCheckingDialog(this, magazine);
        deleteCheckingDialog.show();
        deleteCheckingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = deleteCheckingDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Sends an authenticated DELETE with the id as a form field. OkHttp runs its callbacks on a
     * background thread, so finishing hops to the UI thread. A failure or a false status leaves
     * the screen open.
     */
    public void deleteMagazine() {
        OkHttpClient client = new OkHttpClient();
        RequestBody body = new FormBody.Builder()
                .add("id", String.valueOf(magazine.id))
                .build();
        Request request = new Request.Builder()
                .url("https://api-server.example/" + MAGAZINE_URL)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getApplicationContext()).getToken())
                .delete(body)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        JSONObject result = new JSONObject(responseBody.string());
                        boolean status = result.has("status") && !result.isNull("status") && result.getBoolean("status");
                        if (status) {
                            MagazineViewerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MagazineViewerActivity.this.finish();
                                    // Records through InfoSaver that the profile needs updating
                                    // after the magazine has been removed.
                                    InfoSaver.getInstance(getApplicationContext()).saveHaveToUpdateProfile();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the profile inside StackedActivity without a transition, carrying the active tab so
     * that screen keeps the same tab.
     */
    private void goToUser(User user) {
        Intent intent = new Intent(getApplicationContext(), StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.PROFILE_TYPE);
        intent.putExtra(ACTIVATED_TAB_TAG, activatedTab);
        intent.putExtra("magg user tag", user);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void closeSliderLayout() {
        magazineViewerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Each show method makes exactly one of the six panel children visible and expands the panel.
     * A new panel view has to be added to all of them.
     */
    private void showMagazineInfoLayout() {
        magazineViewerInfoLayout.setVisibility(View.VISIBLE);
        commentLayout.setVisibility(View.INVISIBLE);
        moreLayout.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.INVISIBLE);
        reportLayout.setVisibility(View.INVISIBLE);
        reportDoneLayout.setVisibility(View.INVISIBLE);
        magazineViewerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void showCommentLayout() {
        magazineViewerInfoLayout.setVisibility(View.INVISIBLE);
        commentLayout.setVisibility(View.VISIBLE);
        moreLayout.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.INVISIBLE);
        reportLayout.setVisibility(View.INVISIBLE);
        reportDoneLayout.setVisibility(View.INVISIBLE);
        magazineViewerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * The labels follow subs_state: 0 offers subscribe, 1 offers unsubscribe, and 2 shows
     * requested. Any other value leaves whatever label was set the last time the menu opened.
     */
    private void showMoreLayout() {
        if (InfoSaver.getInstance(getApplicationContext()).isUserMe(magazine.user)) {
            moreSubscribeImage.setImageResource(R.drawable.btn_edit_magazine);
            moreSubscribeText.setText(getString(R.string.edit));
            moreReportImage.setImageResource(R.drawable.btn_delete);
            moreReportText.setText(R.string.delete);
        } else {
            if (magazine.user.subs_state == 0) {
                moreSubscribeImage.setImageResource(R.drawable.btn_subscribe_feed);
                moreSubscribeText.setText(getString(R.string.subscribe));
            } else if (magazine.user.subs_state == 1) {
                moreSubscribeImage.setImageResource(R.drawable.btn_unsubscribe_feed);
                moreSubscribeText.setText(getString(R.string.unsubscribe));
            } else if (magazine.user.subs_state == 2) {
                moreSubscribeImage.setImageResource(R.drawable.btn_subscribe_feed);
                moreSubscribeText.setText(getString(R.string.requested));
            }
            moreReportImage.setImageResource(R.drawable.btn_report);
            moreReportText.setText(R.string.report);
        }

        magazineViewerInfoLayout.setVisibility(View.INVISIBLE);
        commentLayout.setVisibility(View.INVISIBLE);
        moreLayout.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.INVISIBLE);
        reportLayout.setVisibility(View.INVISIBLE);
        reportDoneLayout.setVisibility(View.INVISIBLE);
        magazineViewerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void showShareLayout() {
        magazineViewerInfoLayout.setVisibility(View.INVISIBLE);
        commentLayout.setVisibility(View.INVISIBLE);
        moreLayout.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.VISIBLE);
        reportLayout.setVisibility(View.INVISIBLE);
        reportDoneLayout.setVisibility(View.INVISIBLE);
        magazineViewerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void showReportLayout() {
        magazineViewerInfoLayout.setVisibility(View.INVISIBLE);
        commentLayout.setVisibility(View.INVISIBLE);
        moreLayout.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.INVISIBLE);
        reportLayout.setVisibility(View.VISIBLE);
        reportDoneLayout.setVisibility(View.INVISIBLE);
        magazineViewerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Besides showing the confirmation, it closes the viewer 3.5 s later through a fresh Handler.
     * Nothing removes that runnable, so it fires even if the panel has been collapsed in the
     * meantime.
     */
    private void showReportDoneLayout() {
        magazineViewerInfoLayout.setVisibility(View.INVISIBLE);
        commentLayout.setVisibility(View.INVISIBLE);
        moreLayout.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.INVISIBLE);
        reportLayout.setVisibility(View.INVISIBLE);
        reportDoneLayout.setVisibility(View.VISIBLE);
        magazineViewerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MagazineViewerActivity.this.finish();
            }
        }, 3500);
    }

    private void setLayout() {
        // The comment panel takes 75% of the screen height, truncated to whole pixels; for
        // example, a 2400 px screen gives 1800.
        commentLayout.getLayoutParams().height = (int)((float) ScreenInfo.getScreenHeight(this) * 0.75f);
        // Top padding equal to the status bar height keeps the content below the bar, which
        // setFullScreen lays out over.
        magazineViewerMainLayout.setPadding(0, ScreenInfo.getStatusBarHeight(getApplicationContext()), 0, 0);
        handler = new Handler();
        // Starts ProgressRunnable after 10 ms; from then on it reposts itself until onDestroy.
        handler.postDelayed(ProgressRunnable, 10);

        // Marks the comment list as the panel's scrollable view, so scrolling comments scrolls the
        // list instead of dragging the panel.
        magazineViewerSlidingLayout.setScrollableView(commentRecycler);
    }

    private void setRecycler() {
        // The index adapter gets a count one greater than the page count, plus the start position
        // and screen width.
        magazineViewerIndexAdapter = new MagazineViewerIndexAdapter(getApplicationContext(), currentPosition, magazine.pages.size() + 1, ScreenInfo.getScreenWidth(MagazineViewerActivity.this));
        magazineViewerIndexRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        magazineViewerIndexRecycler.setAdapter(magazineViewerIndexAdapter);

        magazineViewerThumbnailAdapter = new MagazineViewerThumbnailAdapter(this, magazine, currentPosition);
        magazineViewerThumbnailRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        magazineViewerThumbnailRecycler.setAdapter(magazineViewerThumbnailAdapter);

        commentRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        commentAdapter = new CommentAdapter(this, comments, commentRecycler, 1);
        commentRecycler.setAdapter(commentAdapter);
        commentAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!commentAdapter.hasMore) return;
                // Runs only when the last response reported older comments. A null entry is
                // appended and announced as the bottom row before the request, and getMoreComments
                // removes that last entry when the reply arrives.
                commentAdapter.comments.add(null);
                commentAdapter.notifyItemInserted(commentAdapter.comments.size() - 1);
                getMoreComments();
            }
        });
    }

    /**
     * Also called again from onActivityResult, which replaces the content adapter and listener.
     * Offscreen limit 3 asks the pager to keep up to three pages alive on each side.
     */
    private void setPager() {
        magazineViewerAdapter = new MagazineViewerAdapter(getSupportFragmentManager(), magazine);
        magazineViewerPager.setAdapter(magazineViewerAdapter);
        magazineViewerPager.setOffscreenPageLimit(3);
        magazineViewerPager.setClipToPadding(false);
        ScreenInfo.getScreenWidth(this);
        magazineViewerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int position) {
                // pause and release previous video & play current video
                MagazineViewerContentFragment previousFragment = magazineViewerAdapter.getFragment(lastPosition);
                // The old page's video is paused and released before the new one plays. A fragment
                // the adapter does not currently hold comes back null and is skipped.
                if (previousFragment != null) {
                    previousFragment.pauseVideo();
                    previousFragment.releaseVideo();
                }

                MagazineViewerContentFragment currentFragment = magazineViewerAdapter.getFragment(position);
                if (currentFragment != null) currentFragment.playVideo();

                // update current position and adapters
                currentPosition = position;

                // Only moves to an adjacent page are logged. A jump of two or more pages, for
                // example from 1 to 4, logs neither event.
                if (lastPosition + 1 == currentPosition) {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("move_next_page_magazine_viewer");
                } else if (lastPosition - 1 == currentPosition) {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("move_previous_page_magazine_viewer");
                }

                lastPosition = position;
                // Both strips move their highlight here, while ProgressRunnable keeps filling in
                // the playback progress.
                magazineViewerIndexAdapter.changeData(position);
                magazineViewerThumbnailAdapter.changePosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });
        magazineViewerPager.setPageTransformer(true, new UltraDepthScaleTransformer());
        // Opens on the page from the intent, without animation.
        magazineViewerPager.setCurrentItem(currentPosition, false);
    }

    /**
     * Advances with animation. On the last adapter item, for example position 4 of a count of 5,
     * it finishes only while the panel is collapsed, so an open panel keeps the viewer on screen.
     */
    public void goNextPage() {
        if (currentPosition == magazineViewerAdapter.getCount() - 1) {
            if (magazineViewerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) MagazineViewerActivity.this.finish();
        } else magazineViewerPager.setCurrentItem(currentPosition + 1, true);
    }

    public void moveToPage(int pageNumber) {
        magazineViewerPager.setCurrentItem(pageNumber, true);
    }

    /**
     * Returns -1 until the pager has been bound, for example when onCreate returned early because
     * no magazine arrived.
     */
    public int getCurrentPosition() {
        if (magazineViewerPager == null) return -1;
        return magazineViewerPager.getCurrentItem();
    }

    /**
     * Fills the header and page count at once, then starts three independent asynchronous steps: a
     * like-status refresh, sequential duration measuring and the first comment page. The info text
     * first shows only the count, for example "3 Pages  ·  ", until showVideoDurations appends the
     * time.
     */
    private void loadContents() {
        Glide.with(getApplicationContext()).load(magazine.user.profile_image).into(magazineViewerProfileImage);
        magazineViewerUsername.setText(magazine.user.username);

        String pageIndicator = String.valueOf(magazine.pages.size());
        if (magazine.pages.size() == 1) pageIndicator += " Page  \u00b7  ";
        else pageIndicator += " Pages  \u00b7  ";
        magazineViewerInfoText.setText(pageIndicator);

        if (magazine.like_status) magazineViewerLikeBtn.setImageResource(R.drawable.btn_liked);
        else magazineViewerLikeBtn.setImageResource(R.drawable.btn_like_white);

        updateLikes();

        // Reset before recounting, because onActivityResult calls this method again for an edited
        // magazine and the sum would otherwise grow.
        magazineDuration = 0;
        getVideoDuration(0);

        getComments();

        // The 500 ms delay lets the panel finish laying out before it expands.
        if (haveToOpenComment) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCommentLayout();
                    haveToOpenComment = false;
                }
            }, 500);
        }
    }

    public static final String MAGAZINE_DETAIL_URL = "api/magazine/specific?magazineId=";
    /**
     * Fetches the magazine's detail and, on a true status with data, replaces the whole magazine
     * field with the parsed server copy, so later taps, edits and duration labels read the fresh
     * object.
     */
    private void updateLikes() {
        String url = "https://api-server.example/" + MAGAZINE_DETAIL_URL + magazine.id;
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                com.android.volley.Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            JSONObject obj = new JSONObject(json);
                            boolean status = obj.has("status") && !obj.isNull("status") && obj.getBoolean("status");

                            if (status) {
                                if (obj.has("data") && !obj.isNull("data")) {
                                    JSONObject magazineObject = obj.getJSONObject("data");
                                    MagazineViewerActivity.this.magazine = JsonParser.getMagazine(magazineObject);
                                    if (MagazineViewerActivity.this.magazine.like_status) {
                                        magazineViewerLikeBtn.setImageResource(R.drawable.btn_liked);
                                    } else {
                                        magazineViewerLikeBtn.setImageResource(R.drawable.btn_like_white);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ));
    }

    /**
     * Measures page videos one after another: each step prepares a player for one page and, when
     * it is ready, fails or throws, calls itself with the next index. The chain ends at the page
     * count.
     */
    private void getVideoDuration(final int position) {
        if (player != null) {
            player.release();
            player = null;
        }

        // End of the chain, also reached at once for a magazine with no pages, which then shows
        // 0sec.
        if (position >= magazine.pages.size()) {
            showVideoDurations();
            return;
        }

        try {
            String videoKey;
            // A page marked ready uses its video key, otherwise its original upload; either is
            // turned into a playable URL through the cached-video lookup.
            if (magazine.pages.get(position).is_ready) videoKey = magazine.pages.get(position).video;
            else videoKey = magazine.pages.get(position).original_video;
            String videoUrl = StringConverter.getCachedVideoUrl(getApplicationContext(), videoKey);

            player = new MediaPlayer();
            player.setDataSource(videoUrl);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Log.d("magg_logging_tag", position + " - " + player.getDuration());
                    // Durations are truncated to seconds per page before summing: 45,900 ms and
                    // 30,800 ms give 45 + 30 = 75.
                    magazineDuration = magazineDuration + player.getDuration() / 1000;
                    getVideoDuration(position + 1);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // A page that fails to load adds nothing, and the chain moves on so the total
                    // still appears.
                    getVideoDuration(position + 1);
                    return false;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            getVideoDuration(position + 1);
        }
    }

    /**
     * Prints minutes only from 60 seconds on: 75 gives "1min 15sec", 42 gives "42sec" and 0 gives
     * "0sec", each after the page count.
     */
    private void showVideoDurations() {
        if (magazine != null && magazine.pages != null) {
            String pageIndicator = String.valueOf(magazine.pages.size());
            if (magazine.pages.size() == 1) pageIndicator += " Page  \u00b7  ";
            else pageIndicator += " Pages  \u00b7  ";

            if (magazineDuration >= 60) pageIndicator += magazineDuration / 60 + "min ";
            pageIndicator += magazineDuration % 60 + "sec";
            magazineViewerInfoText.setText(pageIndicator);
        }
    }

    /**
     * Defaults are page 0, tab 1 and a closed comment panel when the extras are absent.
     */
    private void getInfo() {
        magazine = (Magazine) getIntent().getSerializableExtra(MAGAZINE_TAG);
        currentPosition = getIntent().getIntExtra(POSITION_TAG, 0);
        activatedTab = getIntent().getIntExtra(ACTIVATED_TAB_TAG, 1);

        haveToOpenComment = getIntent().getBooleanExtra(HAVE_TO_OPEN_COMMENT, false);

        if (magazine == null) {
            // With no magazine the user sees an error toast and the activity finishes; onCreate
            // then returns before any setup.
            PhoneController.makeToast(MagazineViewerActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
            MagazineViewerActivity.this.finish();
        }
    }

    /**
     * Comment URLs are COMMENT_URL plus the magazine id, with CURSOR_ID_URL and a comment id
     * appended for older pages.
     */
    public static final String MAGAZINE_URL = "api/magazine";
    public static final String COMMENT_URL = "api/comment?magazine_id=";
    public static final String CURSOR_ID_URL = "&direction=before&cursor_id=";
    /**
     * Loads the first comment page and replaces the local list with it. An error response changes
     * nothing.
     */
    public void getComments() {
        String url = "https://api-server.example/" + COMMENT_URL + magazine.id;
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                com.android.volley.Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            comments.clear();

                            JSONObject obj = new JSONObject(json);
                            // Each paging value is copied only when present and non-null, so an
                            // absent key keeps the value from the previous response.
                            if (obj.has("total_count") && !obj.isNull("total_count")) commentCount = obj.getInt("total_count");
                            if (obj.has("has_before") && !obj.isNull("has_before")) commentHasBefore = obj.getBoolean("has_before");
                            if (obj.has("has_after") && !obj.isNull("has_after")) commentHasAfter = obj.getBoolean("has_after");
                            if (obj.has("first_id") && !obj.isNull("first_id")) commentFirstId = obj.getInt("first_id");
                            if (obj.has("last_id") && !obj.isNull("last_id")) commentLastId = obj.getInt("last_id");

                            if (commentHasBefore) {
                                // For example, magazine 12 with last id 340 gives the comment path
                                // ending in magazine_id=12&direction=before&cursor_id=340.
                                commentPaginationUrl = "https://api-server.example/" + COMMENT_URL + magazine.id + CURSOR_ID_URL + commentLastId;
                            }
                            commentAdapter.hasMore = commentHasBefore;

                            // A missing data array throws here and skips updateComments.
                            JSONArray commentObjects = obj.getJSONArray("data");
                            for (int i = 0; i < commentObjects.length(); i++) {
                                JSONObject commentObject = commentObjects.getJSONObject(i);
                                Comment comment = JsonParser.getComment(commentObject);
                                comments.add(comment);
                            }

                            updateComments();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ));
    }

    /**
     * Fetches the next older page using the URL stored by the previous response and appends it.
     * The placeholder row added by onLoadMore must still be the adapter's last item when the reply
     * arrives.
     */
    public void getMoreComments() {
        String url = commentPaginationUrl;
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                com.android.volley.Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            JSONObject obj = new JSONObject(json);
                            if (obj.has("total_count") && !obj.isNull("total_count")) commentCount = obj.getInt("total_count");
                            if (obj.has("has_before") && !obj.isNull("has_before")) commentHasBefore = obj.getBoolean("has_before");
                            if (obj.has("has_after") && !obj.isNull("has_after")) commentHasAfter = obj.getBoolean("has_after");
                            if (obj.has("first_id") && !obj.isNull("first_id")) commentFirstId = obj.getInt("first_id");
                            if (obj.has("last_id") && !obj.isNull("last_id")) commentLastId = obj.getInt("last_id");
                            if (commentHasBefore) {
                                commentPaginationUrl = "https://api-server.example/" + COMMENT_URL + magazine.id + CURSOR_ID_URL + commentLastId;
                            }
                            commentAdapter.hasMore = commentHasBefore;

                            JSONArray commentObjects = obj.getJSONArray("data");

                            // Removes the loading placeholder. After the removal, size() equals
                            // the placeholder's old index, which is why it is passed to
                            // notifyItemRemoved.
                            if (commentAdapter != null) {
                                commentAdapter.comments.remove(commentAdapter.comments.size() - 1);
                                commentAdapter.notifyItemRemoved(commentAdapter.comments.size());
                            }

                            // The loop offset maps i back to array indexes 0 upward: with 20
                            // comments and 10 new ones, i runs from 21 to 30 and reads indexes 0
                            // to 9.
                            int start = comments.size();
                            for (int i = start + 1; i <= start + commentObjects.length(); i++) {
                                JSONObject commentObject = commentObjects.getJSONObject(i - start - 1);
                                Comment comment = JsonParser.getComment(commentObject);
                                comments.add(comment);
                            }

                            // Unlike updateComments, this neither toggles the empty view nor
                            // scrolls, so the reader stays where older comments were requested.
                            updateMoreComments();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ));
    }

    public static final String UPLOAD_COMMENT_URL = "api/comment";
    /**
     * Posts a new top-level comment. The reply carries the current first page of comments and its
     * paging values, which replace the local list exactly as getComments does.
     */
    public void uploadComment(String commentText) {
        final String requestBody;
        JSONObject body = new JSONObject();
        try {
            body.put("magazine_id", magazine.id);
            body.put("content", commentText);
            requestBody = body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String url = "https://api-server.example/" + UPLOAD_COMMENT_URL;
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                com.android.volley.Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            comments.clear();

                            JSONObject obj = new JSONObject(json);
                            if (obj.has("total_count") && !obj.isNull("total_count")) commentCount = obj.getInt("total_count");
                            if (obj.has("has_before") && !obj.isNull("has_before")) commentHasBefore = obj.getBoolean("has_before");
                            if (obj.has("has_after") && !obj.isNull("has_after")) commentHasAfter = obj.getBoolean("has_after");
                            if (obj.has("first_id") && !obj.isNull("first_id")) commentFirstId = obj.getInt("first_id");
                            if (obj.has("last_id") && !obj.isNull("last_id")) commentLastId = obj.getInt("last_id");
                            if (commentHasBefore) {
                                commentPaginationUrl = "https://api-server.example/" + COMMENT_URL + magazine.id + CURSOR_ID_URL + commentLastId;
                            }
                            commentAdapter.hasMore = commentHasBefore;

                            JSONArray commentObjects = obj.getJSONArray("data");
                            for (int i = 0; i < commentObjects.length(); i++) {
                                JSONObject commentObject = commentObjects.getJSONObject(i);
                                Comment comment = JsonParser.getComment(commentObject);
                                comments.add(comment);
                            }

                            updateComments();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }
        });
    }

    /**
     * Same request with the replied-to comment's id added as comment_id. taggedComment is
     * dereferenced, so callers must pass a non-null comment.
     */
    public void uploadComment(final String commentText, Comment taggedComment) {
        final String requestBody;
        JSONObject body = new JSONObject();
        try {
            body.put("magazine_id", magazine.id);
            body.put("content", commentText);
            body.put("comment_id", taggedComment.id);
            requestBody = body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String url = "https://api-server.example/" + UPLOAD_COMMENT_URL;
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                com.android.volley.Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            comments.clear();

                            JSONObject obj = new JSONObject(json);
                            if (obj.has("total_count") && !obj.isNull("total_count")) commentCount = obj.getInt("total_count");
                            if (obj.has("has_before") && !obj.isNull("has_before")) commentHasBefore = obj.getBoolean("has_before");
                            if (obj.has("has_after") && !obj.isNull("has_after")) commentHasAfter = obj.getBoolean("has_after");
                            if (obj.has("first_id") && !obj.isNull("first_id")) commentFirstId = obj.getInt("first_id");
                            if (obj.has("last_id") && !obj.isNull("last_id")) commentLastId = obj.getInt("last_id");
                            if (commentHasBefore) {
                                commentPaginationUrl = "https://api-server.example/" + COMMENT_URL + magazine.id + CURSOR_ID_URL + commentLastId;
                            }
                            commentAdapter.hasMore = commentHasBefore;

                            JSONArray commentObjects = obj.getJSONArray("data");
                            for (int i = 0; i < commentObjects.length(); i++) {
                                JSONObject commentObject = commentObjects.getJSONObject(i);
                                Comment comment = JsonParser.getComment(commentObject);
                                comments.add(comment);
                            }

                            updateComments();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }
        });
    }


    /**
     * The early return skips a request when the status already reads liked. On an error response
     * or unparsable reply, the status and icon are set back to unliked.
     */
    public void likeMagazine() {
        if (magazine.like_status) return;

        final String requestBody;
        JSONObject body = new JSONObject();
        try {
            body.put("magazine_id", magazine.id);
            body.put("type", "magazine");
            requestBody = body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String url = "https://api-server.example/" + "api/like";
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                com.android.volley.Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            JSONObject obj = new JSONObject(json);
                            boolean status = obj.has("status") && !obj.isNull("status") && obj.getBoolean("status");

                            // Only a true status confirms the like; a reply with false status
                            // changes nothing here.
                            if (status) {
                                magazine.like_status = true;
                            }
                        } catch (JSONException e) {
                            magazine.like_status = false;
                            magazineViewerLikeBtn.setImageResource(R.drawable.btn_like_white);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        magazine.like_status = false;
                        magazineViewerLikeBtn.setImageResource(R.drawable.btn_like_white);
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }
        });

        // Logged as soon as the request is queued, regardless of its outcome.
        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("like_magazine");
    }

    /**
     * Removes the like with an authenticated DELETE carrying a form body. All state changes are
     * posted to the UI thread, since OkHttp callbacks run on a background thread.
     */
    private void unlikeMagazine() {
        if (!magazine.like_status) return;

        OkHttpClient client = new OkHttpClient();
        RequestBody body = new FormBody.Builder()
                .add("magazine_id", String.valueOf(magazine.id))
                .add("type", "magazine")
                .build();
        Request request = new Request.Builder()
                .url("https://api-server.example/" + "api/like")
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getApplicationContext()).getToken())
                .delete(body)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the status and icon go back to liked.
                MagazineViewerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        magazine.like_status = true;
                        magazineViewerLikeBtn.setImageResource(R.drawable.btn_liked);
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        JSONObject result = new JSONObject(responseBody.string());
                        boolean status = result.has("status") && !result.isNull("status") && result.getBoolean("status");

                        // The icon already shows unliked from the tap, so success only updates the
                        // status.
                        if (status) {
                            MagazineViewerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    magazine.like_status = false;
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    MagazineViewerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            magazine.like_status = true;
                            magazineViewerLikeBtn.setImageResource(R.drawable.btn_liked);
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the replied-to username, followed by spaces, beside the input, then focuses the field
     * and raises the keyboard so the reply can be typed at once.
     */
    public void setTaggedComment(Comment taggedComment) {
        this.taggedComment = taggedComment;
        commentTaggedUser.setText(taggedComment.user.username + "   ");
        commentEditText.performClick();
        commentEditText.requestFocus();
        PhoneController.showSoftKeyboard(this, commentEditText);
    }

    /**
     * Clears the reply target; it is called after each submit and by the back button.
     */
    public void resetTaggedComment() {
        this.taggedComment = null;
        commentTaggedUser.setText("");
    }

    /**
     * Shared by the first-page fetch and both upload replies. It swaps between the empty view and
     * the list, hands the list to the adapter and scrolls back to the first item.
     */
    private void updateComments() {
        commentLoadingProgressBar.setVisibility(View.INVISIBLE);
        if (comments.size() == 0) {
            commentNoneLayout.setVisibility(View.VISIBLE);
            commentRecycler.setVisibility(View.INVISIBLE);
        } else {
            commentNoneLayout.setVisibility(View.INVISIBLE);
            commentRecycler.setVisibility(View.VISIBLE);
        }
        commentAdapter.changeDataSet(comments);
        commentRecycler.smoothScrollToPosition(0);

        // Undoes the 0.3 dimming applied when a comment was submitted.
        commentSubmitBtn.setAlpha(1.0f);
        commentAdapter.setLoaded();
    }

    private void updateMoreComments() {
        commentLoadingProgressBar.setVisibility(View.INVISIBLE);
        commentRecycler.setVisibility(View.VISIBLE);
        commentAdapter.changeDataSet(comments);
        commentAdapter.setLoaded();
    }


    /**
     * Posts the target user id as JSON and updates that same User object on success, so the more
     * menu shows the new state the next time it opens.
     */
    private void subscribeUser(final User user) {
        final String requestBody;
        JSONObject body = new JSONObject();
        try {
            body.put("r_user_id", user.id);
            requestBody = body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String url = "https://api-server.example/" + "api/subscribe";
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                com.android.volley.Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            JSONObject obj = new JSONObject(json);
                            boolean status = obj.has("status") && !obj.isNull("status") && obj.getBoolean("status");

                            if (status) {
                                // For a user whose level is 1, success sets state 2, shown as
                                // requested, and leaves the subscriber count unchanged. Otherwise
                                // the count goes up by one and the state becomes 1.
                                if (user.level == 1) {
                                    user.subs_state = 2;
                                    String toastMessage = getString(R.string.subscribe_requested) + user.username;
                                    PhoneController.makeToast(MagazineViewerActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                                } else {
                                    user.subscribers_cnt++;
                                    user.subs_state = 1;
                                    String toastMessage = getString(R.string.subscribe_done) + user.username;
                                    PhoneController.makeToast(MagazineViewerActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            PhoneController.makeToast(MagazineViewerActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PhoneController.makeToast(MagazineViewerActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }
        });
    }

    /**
     * Deletes the subscription or pending request with an authenticated form DELETE. UI work is
     * posted to the main thread because OkHttp calls back on a background thread.
     */
    private void unsubscribeUser(final User user) {
        OkHttpClient client = new OkHttpClient();
        RequestBody body = new FormBody.Builder()
                .add("r_user_id", String.valueOf(user.id))
                .build();
        Request request = new Request.Builder()
                .url("https://api-server.example/" + "api/subscribe")
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getApplicationContext()).getToken())
                .delete(body)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MagazineViewerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PhoneController.makeToast(MagazineViewerActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        JSONObject result = new JSONObject(responseBody.string());
                        boolean status = result.has("status") && !result.isNull("status") && result.getBoolean("status");

                        if (status) {
                            MagazineViewerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast depends on the state before the call: 1 lowers the
                                    // subscriber count and 2 reports a cancelled request. Either
                                    // way the state ends at 0.
                                    if (user.subs_state == 1) {
                                        user.subscribers_cnt--;
                                        // Clamped so a count that was already 0 never shows as
                                        // negative.
                                        if (user.subscribers_cnt < 0) user.subscribers_cnt = 0;

                                        String toastMessage = getString(R.string.unsubscribe_done) + user.username;
                                        PhoneController.makeToast(MagazineViewerActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                                    } else if (user.subs_state == 2) {
                                        String toastMessage = getString(R.string.subscribe_request_canceled);
                                        PhoneController.makeToast(MagazineViewerActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                                    }
                                    user.subs_state = 0;
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    MagazineViewerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneController.makeToast(MagazineViewerActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    // polls the current page's playback progress every 10 ms for the index and thumbnail bars
    private Runnable ProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (magazineViewerPager != null && magazineViewerAdapter != null) {
                MagazineViewerContentFragment currentFragment = magazineViewerAdapter.getFragment(currentPosition);
                if (currentFragment != null) {
                    if (magazineViewerThumbnailAdapter != null) {
                        magazineViewerThumbnailAdapter.updatePosition(currentPosition, currentFragment.getProgress());
                    }

                    if (magazineViewerIndexAdapter != null) {
                        magazineViewerIndexAdapter.updatePosition(currentPosition, currentFragment.getProgress());
                    }

                    // Every branch reposts, so the loop only stops when onDestroy removes it. A
                    // missing fragment or adapter just waits for the next tick.
                    handler.postDelayed(this, 10);
                } else handler.postDelayed(this, 10);
            } else handler.postDelayed(this, 10);
        }
    };

    /**
     * Gives other components the tab this viewer was opened from.
     */
    public int getCurrentTab() {
        return activatedTab;
    }

    /**
     * Shows the overlay and bar unless hidingProgress is set.
     */
    public void showUploadProcess() {
        if (hidingProgress) return;
        videoUploadProcessLayout.setVisibility(View.VISIBLE);
        videoUploadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay but leaves the bar itself visible, unlike hideUploadProcess, which hides
     * both.
     */
    public void hideUploadProcessLayout() {
        videoUploadProcessLayout.setVisibility(View.INVISIBLE);
        videoUploadProgressBar.setVisibility(View.VISIBLE);
    }


    public void hideUploadProcess() {
        videoUploadProcessLayout.setVisibility(View.INVISIBLE);
        videoUploadProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Keeps the bar visible and sets its value; the full overlay is shown too unless
     * hidingProgress is set.
     */
    public void setUploadProgressBar(int progress) {
        if (hidingProgress) videoUploadProgressBar.setVisibility(View.VISIBLE);
        else showUploadProcess();
        videoUploadProgressBar.setProgress(progress);
    }

    /**
     * The task text is written only when the overlay is shown, never while hidingProgress is set.
     */
    public void showUploadProgress(String taskText) {
        if (hidingProgress) videoUploadProgressBar.setVisibility(View.VISIBLE);
        else {
            showUploadProcess();
            if (videoUploadProcessText != null) videoUploadProcessText.setText(taskText);
        }
    }

    /**
     * Hides the action bar and the status bar, and also hides the navigation bar on devices that
     * report a permanent menu key or a back key.
     */
    private void setFullScreen() {
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        int currentApiVersion = Build.VERSION.SDK_INT;
        boolean hasMenuKey = ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        int flags;

        // With neither key reported, only the status bar is hidden and navigation stays usable;
        // otherwise navigation is hidden as well.
        if (!hasMenuKey && !hasBackKey) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        final View decorView = getWindow().getDecorView();
        // From KitKat on, sticky immersive mode lets a swipe show the system bars briefly without
        // clearing the flags.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(flags);

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            final int uiOptions = flags;
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system clears the fullscreen flag, the same flags are applied again
                    // so the viewer returns to fullscreen.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) decorView.setSystemUiVisibility(uiOptions);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the 10 ms progress loop and releases any duration-measuring player still
        // preparing, since both hold references into this activity.
        if (handler != null) handler.removeCallbacks(ProgressRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With the panel expanded, back first clears typed text, then drops a pending reply
        // target, then collapses the panel. Only with the panel collapsed does back leave the
        // activity.
        if (magazineViewerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            if (commentEditText.getText().length() > 0) commentEditText.getText().clear();
            else if (taggedComment != null) resetTaggedComment();
            else closeSliderLayout();
        } else super.onBackPressed();
    }

    /**
     * Turns spring values into the like button's scale.
     */
    private class LikeSpringListener extends SimpleSpringListener {

        @Override
        public void onSpringUpdate(Spring spring) {
            // Linear map of 0 to 1 onto 1 to 0.5: rest at 0 gives full size, and the 1.3 push
            // gives 1 - 1.3 × 0.5 = 0.35.
            float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 1, 0.5);
            // Guards spring updates that could arrive before the button view has been bound.
            if (magazineViewerLikeBtn == null) return;
            magazineViewerLikeBtn.setScaleX(mappedValue);
            magazineViewerLikeBtn.setScaleY(mappedValue);
        }
    }

    @Override
    protected void onPause() {
        // Unregistered on every pause, so download updates only reach this screen while it is in
        // the foreground.
        if (receiverRegistered) {
            // removing file download receiver
            unregisterReceiver(magazineUpdateReceiver);
            receiverRegistered = false;
        }

        super.onPause();
        // Reports to the app-wide MaGg helper that this activity has paused; onResume reports the
        // matching resume.
        MaGg.activityPaused();
    }

    @Override
    protected void onResume() {
        if (!receiverRegistered) {
            // start file download receiver
            magazineUpdateReceiver = new MagazineDownloadReceiver(MagazineViewerActivity.this);
            // Listens for the download update action string used by the download flow; the
            // receiver is given this activity.
            registerReceiver(magazineUpdateReceiver, new IntentFilter("magg magazine download udpate intent tag"));
            receiverRegistered = true;
        }

        super.onResume();
        MaGg.activityResumed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code matches goMagazinePageSelector. Only a successful result with data
        // replaces the magazine.
        if (requestCode == MagazinePageSelectorActivity.MAGAZINE_EDITING_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Log.d("magg_logging_tag", "Updating edited magazine");
            magazine = (Magazine) data.getSerializableExtra(MAGAZINE_TAG);

            // initialize adapters (index, content, thumbnail)
            setPager();
            // setPager built a new content adapter. The index and thumbnail adapters are kept and
            // resized, with the index count again one greater than the page count.
            magazineViewerIndexAdapter.updateDataSize(currentPosition, magazine.pages.size() + 1);
            magazineViewerThumbnailAdapter.updateMagazine(magazine, currentPosition);
            // Reruns the header, like refresh, duration count and comment fetch for the edited
            // magazine.
            loadContents();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == FILE_WRITE_REQUEST_CODE) {
            // Starts the parked share type only if the first result is granted; otherwise a
            // permission error toast is shown and nothing is shared.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) shareMagazine(sharingType);
            else PhoneController.makeToast(this, getString(R.string.permission_error_toast_message), Toast.LENGTH_SHORT).show();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
