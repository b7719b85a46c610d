package com.callerix.magg.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nex3z.flowlayout.FlowLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.callerix.magg.R;
import com.callerix.magg.adapter.CommentAdapter;
import com.callerix.magg.adapter.CustomPagerAdapter;
import com.callerix.magg.fragment.DeleteCheckingDialog;
import com.callerix.magg.fragment.FeedDiscoverFragment;
import com.callerix.magg.fragment.NewDiscoverFragment;
import com.callerix.magg.fragment.NewFeedFragment;
import com.callerix.magg.fragment.NotificationFragment;
import com.callerix.magg.fragment.PopUpDialog;
import com.callerix.magg.fragment.ProfileFragment;
import com.callerix.magg.fragment.SwitchAccountDialog;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FeedUpdateReceiver;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.network.PushNotificationReceiver;
import com.callerix.magg.network.UploadCompleteReceiver;
import com.callerix.magg.object.Comment;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Noti;
import com.callerix.magg.object.NotiButton;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;
import com.callerix.magg.video.PageOverlayBuilder;
import com.callerix.magg.view.NonSwipeableViewPager;
import com.callerix.magg.view.font.LatoBoldTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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
 * The fields below hold shared state: pager routing from the launching intent, upload and share
 * work in progress, and animations built once in setAnimation. Callers must not use the bubble,
 * notice or scrap animations before onCreate has finished, because those objects are null until
 * setAnimation runs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Built in setPager over the four fragments, in the order FEED_TAB, DISCOVER_TAB,
     * NOTIFICATION_TAB, PROFILE_TAB, so a pager index is also a tab constant.
     */
    private CustomPagerAdapter mainAdapter;
    private NonSwipeableViewPager mainPager;

    /**
     * Button 2 is the upload menu toggle and has no pager page, so buttons 0, 1, 3 and 4 map to
     * tabs 0, 1, 2 and 3. The images use the same numbering, and mainTabImage3_new is the marker
     * that updateNotification shows over the notification icon.
     */
    private RelativeLayout mainTabBtn0, mainTabBtn1, mainTabBtn2, mainTabBtn3, mainTabBtn4;
    private ImageView mainTabImage0, mainTabImage1, mainTabImage2, mainTabImage3, mainTabImage3_new;
    private CircleImageView mainTabImage4;
    private RelativeLayout mainUploadSelectLayout;
    private LinearLayout mainUploadSelectBtnLayout;
    private ImageView mainTabUploadDefaultBtn, mainTabUploadCustomBtn;

    /**
     * The sliding panel hosts comments, more, share and report sheets in one place;
     * openCommentLayout makes commentLayout the only visible sheet before the panel expands.
     */
    private SlidingUpPanelLayout mainSlidingLayout;
    private LinearLayout commentLayout, commentNoneLayout;
    private ProgressBar commentLoadingProgressBar;
    private RecyclerView commentRecycler;
    private CommentAdapter commentAdapter;
    private EditText commentEditText;
    private TextView commentTaggedUser, commentSubmitBtn;

    private LinearLayout moreLayout, moreReportBtn, moreSubscribeBtn, moreDownloadBtn,
            moreShareBtn, moreHideBtn, moreBestBtn;
    private ImageView moreReportImage, moreSubscribeImage, moreDownloadImage, moreShareImage;
    private TextView moreCancelBtn, moreReportText, moreSubscribeText, moreDownloadText, moreShareText;

    private LinearLayout shareLayout, shareInstagramBtn, shareFacebookBtn, shareMoreBtn,
            shareYoutubeBtn, shareTwitterBtn, shareLineBtn, shareKakaoTalkBtn;
    private TextView shareCancelBtn;

    private LinearLayout reportLayout, reportDoneLayout;
    private TextView reportCancelBtn, reportConfirmBtn,
            reportSpamBtn, reportSexualBtn, reportViolenceBtn, reportFraudBtn;

    /**
     * Upload progress panel: the close button only hides the panel, and from then on progress
     * updates reveal the bar alone, because of hidingProgress.
     */
    private RelativeLayout videoUploadProcessLayout, videoUploadProcessCloseBtn;
    private ProgressBar videoUploadProgressBar;
    private TextView videoUploadProcessText;

    private RelativeLayout tryUploadTextBubble;
    private RelativeLayout uploadCompleteNoticeLayout;

    private ImageView newNotificationBubble;

    private LinearLayout bannerLayout;
    private ImageView bannerImage, bannerCloseBtn;
    private TextView bannerTitle, bannerContent;
    private FlowLayout bannerButtonLayout;

    private PushNotificationReceiver pushNotificationReceiver;
    private UploadCompleteReceiver uploadCompleteReceiver;
    private FeedUpdateReceiver feedUpdateReceiver;

    private Animation bubbleFadeIn, bubbleFadeOut;
    private Animation trialFadeIn, trialFadeOut;
    private Animation uploadCompleteFadeIn, uploadCompleteFadeOut;

    /**
     * -1 means no tab was requested. It is read from STACKED_ACTIVITY_TAB_TAG and can then be
     * overwritten by the push routing in getPushNotificationIntent.
     */
    private int switchingTab = -1;
    /**
     * goingToCamera, goingToCustomEdit and isUploadingPage come from the launching intent and are
     * each handled once in onPostResume, then reset so later resumes do not repeat them.
     */
    private boolean goingToCamera = false;
    private boolean goingToCustomEdit = false;
    private boolean isUploadingPage = false;
    /**
     * Set to true only by the upload panel's close button and never set back to false in this
     * class. After that, progress calls show the thin bar but no longer reopen the panel.
     */
    private boolean hidingProgress = false;
    private int uploadingProgress = 0;
    /**
     * sharingType, sharingPage and sharingOverlayImage keep a share request while the storage
     * permission dialog is open, so onRequestPermissionsResult can replay it with the same
     * arguments.
     */
    private int sharingType = -1;
    private Page sharingPage = null;
    private String sharingOverlayImage = null;

    private FeedDiscoverFragment feedDiscoverFragment;
    private NewDiscoverFragment newDiscoverFragment;
    private NotificationFragment notificationFragment;
    private ProfileFragment profileFragment;

    /**
     * movingType is the "magg intent move tag" extra, with -1 meaning none. passedUser, passedPage
     * and passedMagazine are the objects that goToNextScreen opens for the routes that carry one.
     */
    private int movingType = -1;
    private User passedUser = null;
    private Page passedPage = null;

    private Magazine passedMagazine = null;
    /**
     * Comment being replied to. Its username prefix is shown in commentTaggedUser, and it is
     * cleared by resetTaggedComment, by loadingComments and by back presses.
     */
    private Comment taggedComment = null;
    /**
     * Target of a tap on the upload-complete notice; a page is checked before a magazine. Both are
     * cleared when uploadCompleteFadeOut ends.
     */
    private Page uploadedPage = null;
    private Magazine uploadedMagazine = null;

    /**
     * Created in setAnimation and used by scrapAnimation; showBubble and the notice timers use
     * their own local Handlers instead.
     */
    private Handler handler;
    /**
     * Guards against double register and double unregister across onResume and onPause.
     */
    public boolean receiverRegistered = false;
    private ArrayList<Comment> comments = new ArrayList<>();

    public boolean paused = false;

    /**
     * Limits the upload hint bubble to one showing per activity instance; it resets only when the
     * activity is recreated.
     */
    private boolean shownTryUploadBubble = false;

    private Spring spring;

    /**
     * System.nanoTime() value taken when the feed page became visible. Zero means no start time
     * yet, and logFeedTabOpenTime skips that case.
     */
    private long firstOpenTime = 0;
    /**
     * Last page reported by onPageSelected. Used to detect leaving the feed page and, in onPause
     * and onResume, whether the feed is the visible page.
     */
    private int currentPosition = 0;

    /**
     * Reused by checkCameraPermissions, which clears it on each call, and then passed to
     * PermissionActivity.
     */
    private ArrayList<String> deniedPermissions = new ArrayList<>();

    /**
     * These values are pager indices and must stay in step with the order in which setPager adds
     * the fragments.
     */
    public static final int FEED_TAB = 0;
    public static final int DISCOVER_TAB = 1;
    public static final int NOTIFICATION_TAB = 2;
    public static final int PROFILE_TAB = 3;

    public static final String STACKED_ACTIVITY_TAB_TAG = "magg stacked activity tab tag";
    public static final String STACKED_ACTIVITY_GOING_TO_RECORD = "magg stacked activity going to record";
    public static final String STACKED_ACTIVITY_GOING_TO_CUSTOM_EDIT = "magg stacked activity going to custom edit";
    public static final String IS_UPLOADING_PAGE_TAG = "magg is uploading page tag";
    public static final String UPLOADING_PROGRESS_TAG = "magg uploading progress tag";

    /**
     * Durations are in milliseconds: 3000 ms for the activity bubble, 5000 ms for the upload hint
     * and 10000 ms for the upload-complete notice before their fade-outs start.
     */
    public static final int BUBBLE_VISIBLE_DURATION = 3000;
    /**
     * Tab icons not selected are drawn at 30% opacity; the profile tab instead uses a border
     * colour, as handled in unselectAllTabs and selectTab.
     */
    public static final float SELECTED_ALPHA = 1;
    public static final float UNSELECTED_ALPHA = 0.3f;

    /**
     * 720f / 540f evaluates to about 1.333, a 4:3 ratio, and 3f / 2f to 1.5.
     */
    public static final float VIDEO_PROPORTION = 720f / 540f;
    public static final float MAGAZINE_COVER_PROPORTION = 3f / 2f;

    public static final int UPLOAD_BUBBLE_VISIBLE_DURATION = 5000;
    public static final int UPLOAD_DONE_LAYOUT_VISIBLE_DURATION = 10000;

    public static final String NOTI_URL = "api/noti";
    public static final String READ_NOTI_URL = "api/noti/read";

    /**
     * The spring system and listener are created when the activity object is built; the spring
     * itself is created and attached in setAnimation.
     */
    BaseSpringSystem springSystem = SpringSystem.create();
    ScrapSpringListener springListener = new ScrapSpringListener();

    public static final String OPEN_TIME_URL = "api/stayTime";

    /**
     * Ends with a slash, so the relative paths here, which have no leading slash, are joined by
     * plain concatenation.
     */
    public static final String HOST_URL = "https://backend.example/";

    public static final String SHARE_URL = "api/sharevideo";

    public static final int POSITION_BAR_UPDATE_INTERVAL = 10;
    public static final int BUBBLE_ANIMATION_DURATION = 100;
    public static final int DIALOG_ANIMATION_INTERVAL = 200;
    public static final int UPLOAD_BUBBLE_ANIMATION_DURATION = 300;
    public static final int ANIMATION_DURATION = 150;

    public static final String LOG_TAG = "magg_logging_tag";
    /**
     * Request code matched in onRequestPermissionsResult to resume a share that was waiting for
     * storage permission.
     */
    public static final int FILE_WRITE_REQUEST_CODE = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hideActionBar();

        // Shortens shared-element transitions to ANIMATION_DURATION (150 ms) for both exit and
        // enter.
        getWindow().getSharedElementExitTransition().setDuration(ANIMATION_DURATION);
        getWindow().getSharedElementEnterTransition().setDuration(ANIMATION_DURATION);

        // 탭 받아오기
        switchingTab = getIntent().getIntExtra(STACKED_ACTIVITY_TAB_TAG, -1);
        // Flags that ask onPostResume to open the camera or custom editor, or to restore an upload
        // progress display, once the activity is showing.
        goingToCamera = getIntent().getBooleanExtra(STACKED_ACTIVITY_GOING_TO_RECORD, false);
        goingToCustomEdit = getIntent().getBooleanExtra(STACKED_ACTIVITY_GOING_TO_CUSTOM_EDIT, false);
        isUploadingPage = getIntent().getBooleanExtra(IS_UPLOADING_PAGE_TAG, false);
        uploadingProgress = getIntent().getIntExtra(UPLOADING_PROGRESS_TAG, 0);

        // Runs after the tab extra is read, so push routing types 0 and 1 override any tab passed
        // in STACKED_ACTIVITY_TAB_TAG.
        getPushNotificationIntent();

        // 뷰 아이디 찾기
        mainPager = findViewById(R.id.mainPager);
        mainTabBtn0 = findViewById(R.id.mainTabBtn0);
        mainTabBtn1 = findViewById(R.id.mainTabBtn1);
        mainTabBtn2 = findViewById(R.id.mainTabBtn2);
        mainTabBtn3 = findViewById(R.id.mainTabBtn3);
        mainTabBtn4 = findViewById(R.id.mainTabBtn4);
        mainTabImage0 = findViewById(R.id.mainTabImage0);
        mainTabImage1 = findViewById(R.id.mainTabImage1);
        mainTabImage2 = findViewById(R.id.mainTabImage2);
        mainTabImage3 = findViewById(R.id.mainTabImage3);
        mainTabImage4 = findViewById(R.id.mainTabImage4);
        mainTabImage3_new = findViewById(R.id.mainTabImage3_new);
        mainUploadSelectLayout = findViewById(R.id.mainUploadSelectLayout);
        mainUploadSelectBtnLayout = findViewById(R.id.mainUploadSelectBtnLayout);
        mainTabUploadDefaultBtn = findViewById(R.id.mainTabUploadDefaultBtn);
        mainTabUploadCustomBtn = findViewById(R.id.mainTabUploadCustomBtn);

        mainSlidingLayout = findViewById(R.id.mainSlidingLayout);
        commentLayout = findViewById(R.id.commentLayout);
        commentNoneLayout = findViewById(R.id.commentNoneLayout);
        commentLoadingProgressBar = findViewById(R.id.commentLoadingProgressBar);
        commentRecycler = findViewById(R.id.commentRecycler);
        commentEditText = findViewById(R.id.commentEditText);
        commentTaggedUser = findViewById(R.id.commentTaggedUser);
        commentSubmitBtn = findViewById(R.id.commentSubmitBtn);

        moreLayout = findViewById(R.id.moreLayout);
        moreReportBtn = findViewById(R.id.moreReportBtn);
        moreSubscribeBtn = findViewById(R.id.moreSubscribeBtn);
        moreDownloadBtn = findViewById(R.id.moreDownloadBtn);
        moreShareBtn = findViewById(R.id.moreShareBtn);
        moreHideBtn = findViewById(R.id.moreHideBtn);
        moreBestBtn = findViewById(R.id.moreBestBtn);
        moreCancelBtn = findViewById(R.id.moreCancelBtn);
        moreReportImage = findViewById(R.id.moreReportImage);
        moreSubscribeImage = findViewById(R.id.moreSubscribeImage);
        moreDownloadImage = findViewById(R.id.moreDownloadImage);
        moreShareImage = findViewById(R.id.moreShareImage);
        moreReportText = findViewById(R.id.moreReportText);
        moreSubscribeText = findViewById(R.id.moreSubscribeText);
        moreDownloadText = findViewById(R.id.moreDownloadText);
        moreShareText = findViewById(R.id.moreShareText);

        shareLayout = findViewById(R.id.shareLayout);
        shareInstagramBtn = findViewById(R.id.shareInstagramBtn);
        shareFacebookBtn = findViewById(R.id.shareFacebookBtn);
        shareYoutubeBtn = findViewById(R.id.shareYoutubeBtn);
        shareTwitterBtn = findViewById(R.id.shareTwitterBtn);
        shareLineBtn = findViewById(R.id.shareLineBtn);
        shareKakaoTalkBtn = findViewById(R.id.shareKakaoTalkBtn);
        shareMoreBtn = findViewById(R.id.shareMoreBtn);
        shareCancelBtn = findViewById(R.id.shareCancelBtn);

        reportLayout = findViewById(R.id.reportLayout);
        reportSpamBtn = findViewById(R.id.reportSpamBtn);
        reportSexualBtn = findViewById(R.id.reportSexualBtn);
        reportViolenceBtn = findViewById(R.id.reportViolenceBtn);
        reportFraudBtn = findViewById(R.id.reportFraudBtn);
        reportCancelBtn = findViewById(R.id.reportCancelBtn);
        reportDoneLayout = findViewById(R.id.reportDoneLayout);
        reportConfirmBtn = findViewById(R.id.reportConfirmBtn);

        videoUploadProcessLayout = findViewById(R.id.videoUploadProcessLayout);
        videoUploadProgressBar = findViewById(R.id.videoUploadProgressBar);
        videoUploadProcessText = findViewById(R.id.videoUploadProcessText);
        videoUploadProcessCloseBtn = findViewById(R.id.videoUploadProcessCloseBtn);

        tryUploadTextBubble = findViewById(R.id.tryUploadTextBubble);
        uploadCompleteNoticeLayout = findViewById(R.id.uploadCompleteNoticeLayout);
        newNotificationBubble = findViewById(R.id.newNotificationBubble);

        bannerLayout = findViewById(R.id.bannerLayout);
        bannerImage = findViewById(R.id.bannerImage);
        bannerTitle = findViewById(R.id.bannerTitle);
        bannerContent = findViewById(R.id.bannerContent);
        bannerButtonLayout = findViewById(R.id.bannerButtonLayout);
        bannerCloseBtn = findViewById(R.id.bannerCloseBtn);

        // 키보드 숨김 설정
        PhoneController.setupUI(MainActivity.this, findViewById(R.id.commentLayout));

        // Analytics event recorded each time the main screen is created.
        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("app_root_view");

        // setPager needs the views bound above and may start another activity at once.
        // setAnimation must run before anything calls showBubble, showTryUploadBubble,
        // showUploadDoneNotice or scrapAnimation, since those use the animations and spring it
        // creates.
        setPager();
        setButtons();
        setAnimation();
        checkToken();

        // Runs last, so a banner or popup notice can appear over whatever setPager chose to show.
        checkNoti();
    }

    /**
     * GETs the pending notice. Only a response whose "status" is true and whose "data" is present
     * and not null produces a Noti; bad JSON is printed, and network errors are ignored.
     */
    private void checkNoti() {
        RequestQueue queue = MaggSingleton.getInstance(getApplicationContext().getApplicationContext()).getRequestQueue();
        HeaderStringRequest jsonRequest =
                new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.GET, HOST_URL + NOTI_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject responseObject = new JSONObject(response);
                                    // The has, isNull and getBoolean chain makes a missing or null
                                    // "status" count as failure instead of throwing.
                                    boolean status = responseObject.has("status")
                                            && !responseObject.isNull("status")
                                            && responseObject.getBoolean("status");
                                    if (status) {
                                        if (responseObject.has("data")
                                                && !responseObject.isNull("data")) {
                                            JSONObject data = responseObject.getJSONObject("data");
                                            final Noti noti = JsonParser.getNoti(data);
                                            showNoti(noti);
                                        }
                                    }
                                } catch (JSONException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {}
                        });
        queue.add(jsonRequest);
    }

    /**
     * Types other than the two handled show nothing, but readNoti is still called, so the notice
     * is marked read in every case.
     */
    private void showNoti(Noti noti) {
        // 0: 배너, 1: 팝업
        if (noti.type == 0) {
            showBanner(noti);
        } else if (noti.type == 1) {
            showPopUp(noti);
        }
        readNoti(noti);
    }

    /**
     * A null image hides the image view. Buttons are appended to bannerButtonLayout after any
     * children it already holds, and the banner becomes visible only after all rows are added.
     */
    private void showBanner(Noti noti) {
        bannerTitle.setText(noti.title);
        bannerContent.setText(noti.description);
        if (noti.image != null) {
            Glide.with(getApplicationContext()).load(noti.image).into(bannerImage);
        } else {
            bannerImage.setVisibility(View.GONE);
        }
        for (int i = 0; i < noti.buttons.size(); i++) {
            addNotiButton(noti.buttons.get(i));
        }
        bannerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The window background is made transparent so only the dialog's own layout is drawn, and the
     * width is widened to full screen after show() so the other window attributes are copied
     * unchanged.
     */
    private void showPopUp(Noti noti) {
        PopUpDialog dialog = new PopUpDialog(MainActivity.this, noti);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 사이즈 조절
        WindowManager.LayoutParams windowLayout = new WindowManager.LayoutParams();
        windowLayout.copyFrom(dialog.getWindow().getAttributes());
        windowLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(windowLayout);
    }

    /**
     * Builds one banner button row in code: bold text followed by a square arrow image, with sizes
     * and margins from dimension resources, wired to the button's action.
     */
    private void addNotiButton(final NotiButton button) {
        LinearLayout buttonLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.banner_btn_bottom_margin);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonLayout.setLayoutParams(layoutParams);
        buttonLayout.setClickable(true);
        buttonLayout.setFocusable(true);

        LatoBoldTextView buttonText = new LatoBoldTextView(getApplicationContext());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonText.setTextAppearance(getApplicationContext(), R.style.BannerButton);
        buttonText.setText(button.text);
        buttonText.setLayoutParams(textParams);

        ImageView arrowImage = new ImageView(getApplicationContext());
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.banner_arrow_btn_size),
                getResources().getDimensionPixelSize(R.dimen.banner_arrow_btn_size));
        arrowParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.banner_arrow_btn_left_margin);
        arrowParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.banner_arrow_btn_right_margin);
        arrowImage.setLayoutParams(arrowParams);
        Glide.with(getApplicationContext()).load(R.drawable.img_noti_arrow).into(arrowImage);

        buttonLayout.addView(buttonText);
        buttonLayout.addView(arrowImage);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every navigating action also hides the banner after starting the move; CLOSE
                // only hides it, and an action value not listed does nothing.
                switch (button.action) {
                    case NotiButton.CLOSE:
                        hideNoti();
                        break;

                    case NotiButton.MOVE_TO_STORE:
                        goPlayStore();
                        hideNoti();
                        break;

                    case NotiButton.FEED:
                        goToFeed(button.feed);
                        hideNoti();
                        break;

                    case NotiButton.USER:
                        goToUser(button.user);
                        hideNoti();
                        break;

                    case NotiButton.DISCOVER:
                        goToDiscover();
                        hideNoti();
                        break;

                    case NotiButton.WEB:
                        goWebView(button.url_data);
                        hideNoti();
                        break;
                }
            }
        });

        bannerButtonLayout.addView(buttonLayout);
    }

    private void hideNoti() {
        bannerLayout.setVisibility(View.GONE);
    }

    /**
     * POSTs {"notiId": id} to READ_NOTI_URL with a JSON content type; the reply and any error are
     * ignored.
     */
    private void readNoti(Noti noti) {
        RequestQueue queue = MaggSingleton.getInstance(getApplicationContext().getApplicationContext()).getRequestQueue();

        JSONObject jsonRequestObject = new JSONObject();
        final String requestBody;
        try {
            jsonRequestObject.put("notiId", noti.id);
            requestBody = jsonRequestObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HeaderStringRequest jsonRequest = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.POST,
                HOST_URL + READ_NOTI_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // requestBody is always assigned before the request is built, because the
                    // catch above returns, so the null branch is not taken here. Encoding falls
                    // back to super.getBody() only if UTF-8 is unsupported.
                    return (requestBody == null ? null : requestBody.getBytes("utf-8"));
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
                return super.getBody();
            }
        };
        queue.add(jsonRequest);
    }

    /**
     * Maps the move tag from a push launch: 0 selects the notification tab, 1 selects discover,
     * and 2, 3 and 4 store a page, user or magazine for goToNextScreen. Case 4 reads the same
     * "magg page json string" extra as case 2 but casts it to Magazine.
     */
    private void getPushNotificationIntent() {
        Intent intent = getIntent();
        movingType = intent.getIntExtra("magg intent move tag", -1);
        switch (movingType) {
            case 2:
                if (intent.getSerializableExtra("magg page json string") != null) {
                    passedPage = (Page) intent.getSerializableExtra("magg page json string");
                }
                break;

            case 1:
                switchingTab = DISCOVER_TAB;
                break;

            case 0:
                switchingTab = NOTIFICATION_TAB;
                break;

            case 3:
                if (intent.getSerializableExtra("magg user json string") != null) {
                    passedUser = (User) intent.getSerializableExtra("magg user json string");
                }
                break;

            case 4:
                if (intent.getSerializableExtra("magg page json string") != null) {
                    passedMagazine = (Magazine) intent.getSerializableExtra("magg page json string");
                }
                break;
        }
    }

    /**
     * Opens at most one target, checked in this order: page, then user, then magazine. If none was
     * passed, nothing happens.
     */
    private void goToNextScreen() {
        if (passedPage != null) goToFeed(passedPage);
        else if (passedUser != null) goToUser(passedUser);
        else if (passedMagazine != null) goToMagazine(passedMagazine);
    }

    /**
     * Opens StackedActivity in feed mode with a one-item page list positioned at 0, passing the
     * current tab and turning off the launch animation.
     */
    public void goToFeed(Page destinationPage) {
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(destinationPage);

        Intent intent = new Intent(getApplicationContext(), StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.FEED_TYPE);
        intent.putExtra("magg activated tab tag", getCurrentTab());
        intent.putExtra("magg pages tag", pages);
        intent.putExtra("magg position tag", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void goToUser(User user) {
        Intent intent = new Intent(getApplicationContext(), StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.PROFILE_TYPE);
        intent.putExtra("magg activated tab tag", getCurrentTab());
        intent.putExtra("magg user tag", user);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * A magazine with no pages is fetched again by id and opened only if the reply has status true
     * and a non-null "data". Otherwise it opens at once; request errors are ignored.
     */
    public void goToMagazine(final Magazine magazine) {
        if (magazine.pages.size() == 0) {
            // get pages
            RequestQueue queue = MaggSingleton.getInstance(getApplicationContext().getApplicationContext()).getRequestQueue();
            HeaderStringRequest jsonRequest =
                    new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.GET,
                            HOST_URL + "api/magazine/specific?magazineId=" + magazine.id,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject responseObject = new JSONObject(response);
                                        boolean status = responseObject.has("status")
                                                && !responseObject.isNull("status")
                                                && responseObject.getBoolean("status");
                                        if (status) {
                                            if (responseObject.has("data")
                                                    && !responseObject.isNull("data")) {
                                                JSONObject data = responseObject.getJSONObject("data");
                                                final Magazine updatedMagazine = JsonParser.getMagazine(data);
                                                goToMagazineViewer(updatedMagazine);
                                            }
                                        }
                                    } catch (JSONException exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });
            queue.add(jsonRequest);
        }
        else {
            goToMagazineViewer(magazine);
        }
    }

    private void goToMagazineViewer(Magazine magazine) {
        Intent intent = new Intent(getApplicationContext(), MagazineViewerActivity.class);
        intent.putExtra("magg magazine tag", magazine);
        intent.putExtra("magg position tag", 0);
        intent.putExtra("magg activated tab tag", getCurrentTab());
        startActivity(intent);
    }

    /**
     * Tries the market: scheme first and, if no activity handles it, falls back to the web store
     * page for the same package name.
     */
    public void goPlayStore() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Only moves the pager; the tab icon opacity is changed by selectTab, which this method does
     * not call.
     */
    public void goToDiscover() {
        if (mainPager != null) {
            mainPager.setCurrentItem(DISCOVER_TAB, false);
        }
    }

    public void goWebView(String url) {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        intent.putExtra("magg url tag", url);
        startActivity(intent);
    }

    /**
     * Does nothing once the user has closed the panel, so background progress updates cannot
     * reopen it.
     */
    public void showUploadProcess() {
        if (hidingProgress) {
            return;
        }
        videoUploadProcessLayout.setVisibility(View.VISIBLE);
        videoUploadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the panel but keeps the thin progress bar visible, so progress stays visible after the
     * panel is closed.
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
     * After the panel is closed, this only keeps the bar visible; otherwise it reopens the panel
     * too. The progress value is applied in both cases.
     */
    public void setUploadProgressBar(int progress) {
        if (hidingProgress) {
            videoUploadProgressBar.setVisibility(View.VISIBLE);
        } else {
            showUploadProcess();
        }
        videoUploadProgressBar.setProgress(progress);
    }

    /**
     * The status text is updated only while the panel is shown; once the panel is closed, only the
     * bar is kept visible.
     */
    public void showUploadProgress(String text) {
        if (hidingProgress) {
            videoUploadProgressBar.setVisibility(View.VISIBLE);
        } else {
            showUploadProcess();
            if (videoUploadProcessText != null) videoUploadProcessText.setText(text);
        }
    }

    /**
     * Gets the Firebase instance id token; on success with a result it saves the token locally and
     * registers it. A failure is logged as a warning, and a null result is ignored.
     */
    private void checkToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(LOG_TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        if (task.getResult() == null) return;
                        String token = task.getResult().getToken();

                        InfoSaver.getInstance(getApplicationContext()).saveFCMToken(token);

                        registerTokenToServer(token);
                    }
                });
    }

    /**
     * POSTs device details to api/device: device name, the token, a fixed platform string, the SDK
     * level, app version and language. The reply and any error are ignored.
     */
    private void registerTokenToServer(String token) {
        RequestQueue queue = MaggSingleton.getInstance(getApplicationContext().getApplicationContext()).getRequestQueue();

        JSONObject jsonRequestObject = new JSONObject();
        final String requestBody;
        try {
            jsonRequestObject.put("name", StringConverter.getDeviceName());
            jsonRequestObject.put("fcm_token", token);
            jsonRequestObject.put("platform", "Android");
            jsonRequestObject.put("os_version", Build.VERSION.SDK_INT);
            jsonRequestObject.put("app_version", StringConverter.getAppVersion(getApplicationContext()));
            jsonRequestObject.put("language", StringConverter.getLanguage(getApplicationContext()));
            requestBody = jsonRequestObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HeaderStringRequest jsonRequest = new HeaderStringRequest(getApplicationContext(),
                com.android.volley.Request.Method.POST, HOST_URL + "api/device",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) { }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return (requestBody == null ? null : requestBody.getBytes("utf-8"));
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
                return super.getBody();
            }
        };
        queue.add(jsonRequest);
    }

    public CommentAdapter getCommentAdapter() {
        return commentAdapter;
    }

    /**
     * Only EXPANDED counts as open; collapsed, anchored or dragging states return false, which
     * changes how onBackPressed behaves.
     */
    public boolean isSliderLayoutOpened() {
        return mainSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Hides the other three sheets and the report-done view so the shared panel shows only
     * comments, then expands it.
     */
    public void openCommentLayout() {
        commentLayout.setVisibility(View.VISIBLE);
        moreLayout.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.INVISIBLE);
        reportLayout.setVisibility(View.INVISIBLE);
        reportDoneLayout.setVisibility(View.INVISIBLE);
        mainSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("open_comment");
    }

    public void closeSliderLayout() {
        mainSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Resets the panel to its loading state: spinner on, list and empty view hidden, and any reply
     * tag or draft text cleared.
     */
    public void loadingComments() {
        commentLoadingProgressBar.setVisibility(View.VISIBLE);
        commentNoneLayout.setVisibility(View.INVISIBLE);
        commentRecycler.setVisibility(View.INVISIBLE);
        if (taggedComment != null) {
            resetTaggedComment();
        }
        if (commentEditText.getText().length() > 0) {
            commentEditText.getText().clear();
        }
    }

    /**
     * Shows the replied-to username followed by three spaces, then focuses the input and opens the
     * soft keyboard.
     */
    public void setTaggedComment(Comment comment) {
        taggedComment = comment;
        commentTaggedUser.setText(comment.user.username + "   ");
        commentEditText.performClick();
        commentEditText.requestFocus();
        PhoneController.showSoftKeyboard(this, commentEditText);
    }

    public void resetTaggedComment() {
        taggedComment = null;
        commentTaggedUser.setText("");
    }

    /**
     * Shows or hides the marker over the notification tab icon; INVISIBLE keeps its layout space.
     */
    public void updateNotification(boolean hasNew) {
        if (hasNew) mainTabImage3_new.setVisibility(View.VISIBLE);
        else mainTabImage3_new.setVisibility(View.INVISIBLE);
    }

    /**
     * Picks the bubble image for activity types 0 to 5, with 3, 4 and 5 sharing the comment image.
     * Any other type keeps the previous image but still animates. The fade-out starts 3000 ms
     * after the fade-in.
     */
    public void showBubble(int type) {
        switch (type) {
            case 0:
                newNotificationBubble.setImageResource(R.drawable.img_subscribe_bubble);
                break;
            case 1:
                newNotificationBubble.setImageResource(R.drawable.img_like_bubble);
                break;
            case 2:
                newNotificationBubble.setImageResource(R.drawable.img_scrap_bubble);
                break;
            case 3:
            case 4:
            case 5:
                newNotificationBubble.setImageResource(R.drawable.img_comment_bubble);
                break;
        }
        newNotificationBubble.startAnimation(bubbleFadeIn);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                newNotificationBubble.startAnimation(bubbleFadeOut);
            }
        }, BUBBLE_VISIBLE_DURATION);
    }

    /**
     * Shows the upload hint at most once per activity instance: the flag is set right after
     * scheduling the fade-out 5000 ms later.
     */
    public void showTryUploadBubble() {
        if (shownTryUploadBubble) return;

        tryUploadTextBubble.startAnimation(trialFadeIn);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tryUploadTextBubble.startAnimation(trialFadeOut);
            }
        }, UPLOAD_BUBBLE_VISIBLE_DURATION);
        shownTryUploadBubble = true;
    }

    /**
     * Creates the four fragments and keeps references to them, so tab buttons and page callbacks
     * can call them directly.
     */
    private void setPager() {
        List<Fragment> fragments = new Vector<>();
        feedDiscoverFragment = FeedDiscoverFragment.newInstance();
        newDiscoverFragment = NewDiscoverFragment.newInstance();
        notificationFragment = NotificationFragment.newInstance();
        profileFragment = ProfileFragment.newInstance();
        fragments.add(feedDiscoverFragment);
        fragments.add(newDiscoverFragment);
        fragments.add(notificationFragment);
        fragments.add(profileFragment);
        mainAdapter = new CustomPagerAdapter(getSupportFragmentManager(), fragments);

        mainPager.setAdapter(mainAdapter);
        // A limit of 4 is more than the 3 neighbours needed, so all four fragments stay attached
        // and their references stay usable.
        mainPager.setOffscreenPageLimit(4);
        mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Every page change refreshes the feed fragment's adapter. Selecting the feed
                // restarts the open-time clock, the notification page clears its icon, and the
                // profile page may show its private-account bubble.
                if (i == FEED_TAB) {
                    if (feedDiscoverFragment != null) {
                        feedDiscoverFragment.notifyAdapter();
                    }
                    firstOpenTime = System.nanoTime();
                } else if (i == DISCOVER_TAB) {
                    if (feedDiscoverFragment != null) {
                        feedDiscoverFragment.notifyAdapter();
                    }
                } else if (i == NOTIFICATION_TAB) {
                    if (feedDiscoverFragment != null) {
                        feedDiscoverFragment.notifyAdapter();
                    }
                    if (notificationFragment != null) {
                        notificationFragment.removeNotificationIcon();
                    }
                } else if (i == PROFILE_TAB) {
                    if (feedDiscoverFragment != null) {
                        feedDiscoverFragment.notifyAdapter();
                    }
                    if (profileFragment != null) {
                        profileFragment.showPrivateAccountBubble();
                    }
                }
                // Leaving the feed page for any other page posts the time spent there, measured
                // from firstOpenTime.
                if (i != 0 && currentPosition == FEED_TAB) {
                    logFeedTabOpenTime(System.nanoTime(), firstOpenTime);
                }
                currentPosition = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // A requested tab wins; otherwise push routing opens its target; otherwise the magazine
        // prompt check runs. Types 0 and 1 set switchingTab, so only routes 2, 3 and 4 reach
        // goToNextScreen.
        if (switchingTab != -1) {
            mainPager.setCurrentItem(switchingTab, false);
            selectTab(switchingTab);
        } else if (movingType != -1) {
            goToNextScreen();
        }
        else {
            // 첫 매거진 / 월간 매거진 안내
            checkMagazinePopUp();
        }
    }

    /**
     * The duration is converted from nanoseconds to seconds. For example, start 5,000,000,000 and
     * end 7,500,000,000 give 2.5 seconds, which is posted as {"type":0,"time":2.5}. A zero start,
     * or a stay under 1.0 second, is not sent.
     */
    private void logFeedTabOpenTime(long endTime, long startTime) {
        if (startTime == 0) {
            return;
        }
        double stayTime = (endTime - startTime) / 1000000000.0;
        if (stayTime < 1.0) {
            return;
        }

        RequestQueue queue = MaggSingleton.getInstance(getApplicationContext().getApplicationContext()).getRequestQueue();

        JSONObject jsonRequestObject = new JSONObject();
        final String requestBody;
        try {
            jsonRequestObject.put("type", 0);
            jsonRequestObject.put("time", stayTime);
            requestBody = jsonRequestObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HeaderStringRequest jsonRequest = new HeaderStringRequest(getApplicationContext(),
                com.android.volley.Request.Method.POST, HOST_URL + OPEN_TIME_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) { }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return (requestBody == null ? null : requestBody.getBytes("utf-8"));
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
                return super.getBody();
            }
        };
        queue.add(jsonRequest);
    }

    /**
     * The first-magazine prompt needs at least 3 feeds and a user who has not seen it. The monthly
     * prompt needs the first prompt seen and the monthly one not seen. For example, feeds_cnt 2
     * with neither seen shows nothing.
     */
    private void checkMagazinePopUp() {
        User user = InfoSaver.getInstance(getApplicationContext()).getUser();
        if (user != null && !user.has_seen_first_magazine_inducement && (user.feeds_cnt >= 3)) {
            getPagesAndShowFirstMagazine(user);
        } else if (user != null && !user.has_seen_last_month_magazine_inducement && user.has_seen_first_magazine_inducement) {
            getPagesAndShowMonthlyMagazine();
        }
    }

    /**
     * Loads up to 15 of the user's own feeds and opens the sample viewer only when at least one
     * page comes back; request errors are ignored.
     */
    private void getPagesAndShowFirstMagazine(User user) {
        RequestQueue queue = MaggSingleton.getInstance(getApplicationContext().getApplicationContext()).getRequestQueue();
        HeaderStringRequest jsonRequest =
                new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.GET,
                        HOST_URL + "api/feed/mine" + "?user_id=" + user.id + "&limit=15",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject responseObject = new JSONObject(response);
                                    ArrayList<Page> pages = new ArrayList<>();
                                    // A missing "data" array throws JSONException, which is caught
                                    // and printed, so no viewer opens.
                                    JSONArray array = responseObject.getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {
                                        pages.add(JsonParser.getPage(array.getJSONObject(i)));
                                    }
                                    if (pages.size() > 0) {
                                        showFirstMagazine(pages);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {}
                        });
        queue.add(jsonRequest);
    }

    /**
     * Same flow as the first-magazine loader but reads the monthly feed endpoint and opens the
     * viewer in monthly mode.
     */
    private void getPagesAndShowMonthlyMagazine() {
        RequestQueue queue = MaggSingleton.getInstance(getApplicationContext().getApplicationContext()).getRequestQueue();
        HeaderStringRequest jsonRequest =
                new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.GET,
                        HOST_URL + "api/feed/monthly",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject responseObject = new JSONObject(response);
                                    ArrayList<Page> pages = new ArrayList<>();
                                    JSONArray array = responseObject.getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {
                                        pages.add(JsonParser.getPage(array.getJSONObject(i)));
                                    }
                                    if (pages.size() > 0) {
                                        showMonthlyMagazine(pages);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {}
                        });
        queue.add(jsonRequest);
    }

    /**
     * Type tag 0 opens the sample viewer as the first magazine, and showMonthlyMagazine below
     * passes 1 for the monthly one.
     */
    private void showFirstMagazine(ArrayList<Page> pages) {
        Intent intent = new Intent(getApplicationContext(), SampleMagazineViewerActivity.class);
        intent.putExtra("magg magazine type tag", 0);
        intent.putExtra("magg pages tag", pages);
        startActivity(intent);
    }

    private void showMonthlyMagazine(ArrayList<Page> pages) {
        Intent intent = new Intent(getApplicationContext(), SampleMagazineViewerActivity.class);
        intent.putExtra("magg magazine type tag", 1);
        intent.putExtra("magg pages tag", pages);
        startActivity(intent);
    }

    /**
     * Image 2 is the upload button and is not dimmed. The profile image is a circular photo, so it
     * is marked by a transparent border instead of opacity.
     */
    private void unselectAllTabs() {
        mainTabImage0.setAlpha(UNSELECTED_ALPHA);
        mainTabImage1.setAlpha(UNSELECTED_ALPHA);
        mainTabImage3.setAlpha(UNSELECTED_ALPHA);
        mainTabImage4.setBorderColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Dims all tabs, highlights the chosen one, then moves the pager without animation; the pager
     * move triggers onPageSelected.
     */
    public void selectTab(int tab) {
        unselectAllTabs();
        switch (tab) {
            case FEED_TAB:
                mainTabImage0.setAlpha(SELECTED_ALPHA);
                break;
            case DISCOVER_TAB:
                mainTabImage1.setAlpha(SELECTED_ALPHA);
                break;
            case NOTIFICATION_TAB:
                mainTabImage3.setAlpha(SELECTED_ALPHA);
                break;
            case PROFILE_TAB:
                mainTabImage4.setBorderColor(getResources().getColor(R.color.magg_dark));
                break;
        }

        mainPager.setCurrentItem(tab, false);
    }

    private void showSwitchAccountDialog() {
        SwitchAccountDialog dialog = new SwitchAccountDialog(MainActivity.this);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 사이즈 조절
        WindowManager.LayoutParams windowLayout = new WindowManager.LayoutParams();
        windowLayout.copyFrom(dialog.getWindow().getAttributes());
        windowLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(windowLayout);
    }

    private User loggedInUser() {
        return InfoSaver.getInstance(getApplicationContext()).getUser();
    }

    /**
     * The profile tab icon shows the saved user's profile image when a user is stored.
     */
    private void setButtons() {

        if (InfoSaver.getInstance(getApplicationContext()).getUser() != null)
            Glide.with(getApplicationContext()).load(InfoSaver.getInstance(getApplicationContext()).getUser().profile_image).into(mainTabImage4);

        mainTabBtn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideUploadSelectLayoutVisibility();
                selectTab(FEED_TAB);
            }
        });

        mainTabBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUploadSelectLayoutVisibility();
                // Tapping the discover tab while it is already showing scrolls it to the top
                // instead of selecting it again. The notification and profile buttons below work
                // the same way, while the feed button always reselects.
                if (getCurrentTab() == DISCOVER_TAB) {
                    newDiscoverFragment.scrollToTop();
                } else {
                    selectTab(DISCOVER_TAB);
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_search_tab");
                }
            }
        });

        mainTabBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the upload menu and records an app event for each tap, whether the menu
                // opens or closes.
                switchUploadSelectLayoutVisibility();
                sendFBRecord();
            }
        });

        // Both upload choices close the menu after starting their screen, so it is not left open
        // on return.
        mainTabUploadDefaultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goCameraActivity();
                hideUploadSelectLayoutVisibility();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("go_upload_layout");
            }
        });

        mainTabUploadCustomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goCustomLayoutSelectActivity();
                hideUploadSelectLayoutVisibility();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("go_upload_custom");
            }
        });

        mainUploadSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUploadSelectLayoutVisibility();
            }
        });

        mainTabBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUploadSelectLayoutVisibility();
                if (getCurrentTab() == NOTIFICATION_TAB) {
                    notificationFragment.scrollToTop();
                } else {
                    selectTab(NOTIFICATION_TAB);
                }
            }
        });

        mainTabBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUploadSelectLayoutVisibility();
                if (getCurrentTab() == PROFILE_TAB) {
                    profileFragment.scrollToTop();
                } else {
                    selectTab(PROFILE_TAB);
                }
            }
        });
        // Returning true consumes the long press, so the normal click handler does not also switch
        // to the profile tab.
        mainTabBtn4.setLongClickable(true);
        mainTabBtn4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hideUploadSelectLayoutVisibility();
                showSwitchAccountDialog();
                return true;
            }
        });
        // Opens the uploaded page in a new task if one is stored, otherwise the uploaded magazine;
        // with neither set, the tap does nothing.
        uploadCompleteNoticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploadedPage != null) {
                    goToFeedActivity(uploadedPage);
                } else if (uploadedMagazine != null) {
                    goToMagazine(uploadedMagazine);
                }
            }
        });
        // Sets hidingProgress first, so later progress calls keep only the bar visible and do not
        // reopen the panel.
        videoUploadProcessCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidingProgress = true;
                hideUploadProcessLayout();
            }
        });
        bannerCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNoti();
            }
        });
    }

    /**
     * Opening fades in the backdrop, slides the buttons up from the bottom over 150 ms, turns the
     * plus icon 135 degrees and swaps its image. Closing reverses the rotation and image without a
     * transition.
     */
    private void switchUploadSelectLayoutVisibility() {
        if (mainUploadSelectLayout.getVisibility() == View.VISIBLE) {
            mainUploadSelectLayout.setVisibility(View.INVISIBLE);
            mainUploadSelectBtnLayout.setVisibility(View.INVISIBLE);
            mainTabImage2.animate().rotation(0f).start();
            mainTabImage2.setImageResource(R.drawable.tab_upload);
        } else {
            // show layout
            mainUploadSelectLayout.setVisibility(View.VISIBLE);

            // show upload select buttons
            TransitionManager.beginDelayedTransition(mainUploadSelectBtnLayout,
                    new Slide(Gravity.BOTTOM).setDuration(ANIMATION_DURATION));
            mainUploadSelectBtnLayout.setVisibility(View.VISIBLE);
            mainTabImage2.animate().rotation(135f).start();
            mainTabImage2.setImageResource(R.drawable.tab_upload_options);

            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("go_upload");
        }
    }

    private void sendFBRecord() {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("go_upload");
    }

    /**
     * Can be called when the menu is already closed; it just sets the closed state again.
     */
    private void hideUploadSelectLayoutVisibility() {
        mainUploadSelectLayout.setVisibility(View.INVISIBLE);
        mainUploadSelectBtnLayout.setVisibility(View.INVISIBLE);
        mainTabImage2.animate().rotation(0f).start();
        mainTabImage2.setImageResource(R.drawable.tab_upload);
    }

    /**
     * Same extras as goToFeed but adds FLAG_ACTIVITY_NEW_TASK along with the no-animation flag.
     */
    private void goToFeedActivity(Page passingPage) {
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(passingPage);

        Intent intent = new Intent(getApplicationContext(), StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.FEED_TYPE);
        intent.putExtra("magg activated tab tag", getCurrentTab());
        intent.putExtra("magg pages tag", pages);
        intent.putExtra("magg position tag", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Confirmation dialog tied to the given feed fragment, sized like the other dialogs:
     * transparent background and full width after show().
     */
    private void showDeleteDialog(NewFeedFragment fragment) {
        DeleteCheckingDialog dialog = new DeleteCheckingDialog(MainActivity.this, fragment);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 사이즈 조절
        WindowManager.LayoutParams windowLayout = new WindowManager.LayoutParams();
        windowLayout.copyFrom(dialog.getWindow().getAttributes());
        windowLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(windowLayout);
    }

    /**
     * POSTs {"r_user_id": id} and, on status true, updates the given User in place. A user with
     * level 1 becomes a pending request (state 2) with the count unchanged; any other level
     * becomes subscribed (state 1) and the count goes up by one.
     */
    private void subscribeUser(final User user) {
        RequestQueue queue = MaggSingleton.getInstance(getApplicationContext().getApplicationContext()).getRequestQueue();

        JSONObject jsonRequestObject = new JSONObject();
        final String requestBody;
        try {
            jsonRequestObject.put("r_user_id", user.id);
            requestBody = jsonRequestObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HeaderStringRequest jsonRequest = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.POST,
                HOST_URL + "api/subscribe",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            boolean status = responseObject.has("status")
                                    && !responseObject.isNull("status")
                                    && responseObject.getBoolean("status");
                            if (status) {
                                // level 1: 비공개 계정 -> 구독 요청 (subs_state 2), 그 외: 구독 완료 (subs_state 1)
                                if (user.level == 1) {
                                    user.subs_state = 2;
                                    String toastMessage = MainActivity.this.getString(R.string.subscribe_requested) + user.username;
                                    PhoneController.makeToast(MainActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    user.subscribers_cnt += 1;
                                    user.subs_state = 1;
                                    String toastMessage = MainActivity.this.getString(R.string.subscribe_done) + user.username;
                                    PhoneController.makeToast(MainActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                                }
                                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("subscribe_user_from_feed");
                                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("user_engagement");
                            }
                        } catch (JSONException exception) {
                            // A reply that is not valid JSON, like a network error, shows the
                            // generic error toast; a reply with status false shows nothing.
                            PhoneController.makeToast(MainActivity.this, MainActivity.this.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            exception.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PhoneController.makeToast(MainActivity.this, MainActivity.this.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return (requestBody == null ? null : requestBody.getBytes("utf-8"));
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
                return super.getBody();
            }
        };
        queue.add(jsonRequest);
    }

    /**
     * Sends a DELETE with a form body to the same endpoint, authorised with the stored token as a
     * Bearer header. OkHttp runs the callback off the main thread, so toasts and changes to the
     * User are posted back with runOnUiThread.
     */
    private void unsubscribeUser(final User user) {
        OkHttpClient client = new OkHttpClient();

        RequestBody body = new FormBody.Builder()
                .add("r_user_id", String.valueOf(user.id))
                .build();

        Request request = new Request.Builder()
                .url(HOST_URL + "api/subscribe")
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getApplicationContext()).getToken())
                .delete(body)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PhoneController.makeToast(MainActivity.this, MainActivity.this.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                JSONObject responseObject;
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        // body.string() reads the whole response once. A body that is null, or a
                        // status that is not true, leaves the user unchanged and shows nothing.
                        responseObject = new JSONObject(body.string());
                        boolean status = responseObject.has("status")
                                && !responseObject.isNull("status")
                                && responseObject.getBoolean("status");
                        if (status) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // subs_state 1: 구독 중, 2: 요청 중, 0: 없음
                                    if (user.subs_state == 1) {
                                        // Only a subscribed user (state 1) loses one from the
                                        // subscriber count, clamped at zero: a count of 0 becomes
                                        // -1 and is reset to 0. Cancelling a pending request
                                        // (state 2) leaves the count unchanged.
                                        user.subscribers_cnt -= 1;
                                        if (user.subscribers_cnt < 0) {
                                            user.subscribers_cnt = 0;
                                        }
                                        String toastMessage = MainActivity.this.getString(R.string.unsubscribe_done) + user.username;
                                        PhoneController.makeToast(MainActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                                    }
                                    else if (user.subs_state == 2) {
                                        String toastMessage = MainActivity.this.getString(R.string.subscribe_request_canceled);
                                        PhoneController.makeToast(MainActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                                    }
                                    // Every successful reply ends in state 0, whichever state the
                                    // user was in before.
                                    user.subs_state = 0;
                                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("unsubscribe_user_from_feed");
                                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("user_engagement");
                                }
                            });
                        }
                    }
                } catch (JSONException exception) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneController.makeToast(MainActivity.this, MainActivity.this.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                    exception.printStackTrace();
                }
            }
        });
    }

    private boolean checkFileWritePermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestFileWritePermission() {
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                FILE_WRITE_REQUEST_CODE);
    }

    /**
     * With storage permission the share starts at once. Otherwise its arguments are stored in
     * fields and the permission dialog opens; the answer arrives in onRequestPermissionsResult.
     */
    private void checkPermissionBeforeSharing(int shareType, Page page, String overlayImagePath) {
        if (checkFileWritePermission()) {
            shareVideo(shareType, page, overlayImagePath);
        }
        else {
            sharingType = shareType;
            sharingPage = page;
            sharingOverlayImage = overlayImagePath;
            requestFileWritePermission();
        }
    }

    /**
     * Starts the PageOverlayBuilder service with the share type, page and overlay path, then posts
     * the share count right away without waiting for the service.
     */
    private void shareVideo(int shareType, Page page, String overlayImagePath) {
        Intent intent = new Intent(getApplicationContext(), PageOverlayBuilder.class);
        intent.putExtra("magg share type", shareType);
        intent.putExtra("magg page tag", page);
        intent.putExtra("magg overlay image path tag", overlayImagePath);
        startService(intent);

        updateShareCount(shareType, page);
    }

    /**
     * Maps each PageOverlayBuilder share type to the provider string the server expects; a type
     * not listed sends an empty provider.
     */
    private void updateShareCount(int shareType, Page page) {
        User user = InfoSaver.getInstance(getApplicationContext()).getUser();
        String provider = "";
        switch (shareType) {
            case PageOverlayBuilder.DOWNLOAD_TYPE:
                provider = "download";
                break;
            case PageOverlayBuilder.INSTAGRAM_TYPE:
                provider = "instagram";
                break;
            case PageOverlayBuilder.FACEBOOK_TYPE:
                provider = "facebook";
                break;
            case PageOverlayBuilder.YOUTUBE_TYPE:
                provider = "youtube";
                break;
            case PageOverlayBuilder.TWITTER_TYPE:
                provider = "twitter";
                break;
            case PageOverlayBuilder.LINE_TYPE:
                provider = "line";
                break;
            case PageOverlayBuilder.KAKAOTALK_TYPE:
                provider = "kakaotalk";
                break;
            case PageOverlayBuilder.SHARE_MORE_TYPE:
                provider = "default";
                break;
        }
        RequestQueue queue = MaggSingleton.getInstance(getApplicationContext().getApplicationContext()).getRequestQueue();

        JSONObject jsonRequestObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        final String requestBody;
        try {
            // Body shape: {"data": {"feed_id", "user_id", "provider"}}, with the user read from
            // InfoSaver.
            dataObject.put("feed_id", page.id);
            dataObject.put("user_id", user.id);
            dataObject.put("provider", provider);
            jsonRequestObject.put("data", dataObject);
            requestBody = jsonRequestObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HeaderStringRequest jsonRequest = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.POST,
                HOST_URL + SHARE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) { }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return (requestBody == null ? null : requestBody.getBytes("utf-8"));
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
                return super.getBody();
            }
        };
        queue.add(jsonRequest);
    }

    /**
     * Returns FEED_TAB (0) when the pager has not been bound yet, so intents built that early
     * still get a valid tab.
     */
    public int getCurrentTab() {
        if (mainPager == null) {
            return 0;
        } else return mainPager.getCurrentItem();
    }

    private class ScrapSpringListener extends SimpleSpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {

            // Maps spring values 0 to 1 onto scales 1 down to 0.5, beyond the range as well. At
            // the end value 1.3 set by scrapAnimation, 1 + 1.3 × (0.5 − 1) gives 0.35, and
            // returning to 0 gives 1.
            float scale = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 1, 0.5);
            if (mainTabImage4 == null) {
                return;
            }
            mainTabImage4.setScaleX(scale);
            mainTabImage4.setScaleY(scale);

        }
    }

    public void changeProfilePhoto(String imageUrl) {
        Glide.with(getApplicationContext()).load(imageUrl).into(mainTabImage4);
    }

    /**
     * Checks five permissions, then lists only the denied ones in a fixed order. For example, if
     * camera and audio are denied the list is [CAMERA, RECORD_AUDIO].
     */
    private boolean checkCameraPermissions() {
        deniedPermissions.clear();
        int isCamera = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA);
        int writeDisk = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readDisk = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int audio = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);
        int vibrate = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.VIBRATE);

        if (isCamera == PackageManager.PERMISSION_GRANTED &&
                writeDisk == PackageManager.PERMISSION_GRANTED &&
                readDisk == PackageManager.PERMISSION_GRANTED &&
                audio == PackageManager.PERMISSION_GRANTED &&
                vibrate == PackageManager.PERMISSION_GRANTED)
            return true;
        else {
            if (isCamera != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(Manifest.permission.CAMERA);
            if (writeDisk != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readDisk != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (audio != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(Manifest.permission.RECORD_AUDIO);
            if (vibrate != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(Manifest.permission.VIBRATE);
            return false;
        }
    }

    /**
     * Opens the camera only when all five permissions are granted; otherwise PermissionActivity
     * receives the list of denied ones.
     */
    private void goCameraActivity() {
        if (checkCameraPermissions()) {
            startActivity(new Intent(getApplicationContext(), CameraActivity.class));
        } else {
            Intent intent = new Intent(getApplicationContext(), PermissionActivity.class);
            intent.putExtra("magg denied permissions tag", deniedPermissions);
            startActivity(intent);
        }
    }

    private void goCustomLayoutSelectActivity() {
        startActivity(new Intent(getApplicationContext(), CustomLayoutSelectActivity.class));
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Stores the page as the tap target and fades the notice in. After 10000 ms it fades out only
     * if it is still visible; visibility changes only when an animation ends.
     */
    public void showUploadDoneNotice(Page page) {
        uploadedPage = page;
        uploadCompleteNoticeLayout.startAnimation(uploadCompleteFadeIn);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (uploadCompleteNoticeLayout.getVisibility() == View.VISIBLE) {
                    uploadCompleteNoticeLayout.startAnimation(uploadCompleteFadeOut);
                }
            }
        }, UPLOAD_DONE_LAYOUT_VISIBLE_DURATION);
    }

    /**
     * Magazine version of the same notice. It does not clear uploadedPage, and the tap handler
     * checks the page first.
     */
    public void showUploadDoneNotice(Magazine magazine) {
        uploadedMagazine = magazine;
        uploadCompleteNoticeLayout.startAnimation(uploadCompleteFadeIn);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (uploadCompleteNoticeLayout.getVisibility() == View.VISIBLE) {
                    uploadCompleteNoticeLayout.startAnimation(uploadCompleteFadeOut);
                }
            }
        }, UPLOAD_DONE_LAYOUT_VISIBLE_DURATION);
    }

    /**
     * Runs the action asked for by the launching intent once, in priority order: camera, custom
     * editor, then upload progress. Progress 0 is treated as no upload to show.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (goingToCamera) {
            goCameraActivity();
            goingToCamera = false;
        } else if (goingToCustomEdit) {
            goCustomLayoutSelectActivity();
            goingToCustomEdit = false;
        } else if (isUploadingPage && uploadingProgress != 0) {
            showUploadProgress(getString(R.string.uploading) + " " + uploadingProgress + "%");
            setUploadProgressBar(uploadingProgress);
            isUploadingPage = false;
        }
    }

    /**
     * Unregisters all three receivers if they are registered and sends the feed's open time when
     * the feed is the visible page; onResume restarts that timer.
     */
    @Override
    protected void onPause() {
        if (receiverRegistered) {
            unregisterReceiver(pushNotificationReceiver);
            unregisterReceiver(uploadCompleteReceiver);
            unregisterReceiver(feedUpdateReceiver);
            receiverRegistered = false;
        }
        paused = true;
        if (feedDiscoverFragment != null) {
            feedDiscoverFragment.notifyAdapter();
        }
        // Only the feed page is timed, so other pages send nothing on pause.
        if (currentPosition == 0) {
            logFeedTabOpenTime(System.nanoTime(), firstOpenTime);
        }
        super.onPause();
        MaGg.activityPaused();
    }

    /**
     * Creates fresh receiver instances on each registration. The upload-complete and feed-update
     * receivers share one action, so each matching broadcast reaches both.
     */
    @Override
    protected void onResume() {
        if (!receiverRegistered) {
            pushNotificationReceiver = new PushNotificationReceiver(MainActivity.this);
            uploadCompleteReceiver = new UploadCompleteReceiver(MainActivity.this);
            feedUpdateReceiver = new FeedUpdateReceiver(MainActivity.this);
            registerReceiver(pushNotificationReceiver, new IntentFilter("magg push notification intent tag"));
            registerReceiver(uploadCompleteReceiver, new IntentFilter("magg page video process update intent tag"));
            registerReceiver(feedUpdateReceiver, new IntentFilter("magg page video process update intent tag"));
            receiverRegistered = true;
        }
        paused = false;
        if (feedDiscoverFragment != null) {
            feedDiscoverFragment.notifyAdapter();
        }
        // Restarts the feed timer, so time spent paused is not counted in the next report.
        if (currentPosition == 0) {
            firstOpenTime = System.nanoTime();
        }
        super.onResume();
        MaGg.activityResumed();
    }

    /**
     * Back steps out one layer at a time. With the comment panel open, the first press clears the
     * draft, the next clears the reply tag and the next closes the panel. Then the upload menu
     * closes, then a tab other than the feed returns to the feed, and only then does the activity
     * close.
     */
    @Override
    public void onBackPressed() {
        if (isSliderLayoutOpened()) {
            if (commentEditText.getText().length() > 0) {
                commentEditText.getText().clear();
            } else if (taggedComment != null) {
                resetTaggedComment();
            } else {
                closeSliderLayout();
            }
        } else if (mainUploadSelectLayout.getVisibility() == View.VISIBLE) {
            hideUploadSelectLayoutVisibility();
        }  else if (getCurrentTab() != FEED_TAB) {
            selectTab(FEED_TAB);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // System.gc() only asks the VM to collect garbage; it is not guaranteed to run.
        System.gc();
        super.onDestroy();
    }

    /**
     * Builds the handler, the spring, which starts at rest at 0 (scale 1), and three pairs of fade
     * animations. Each listener sets the view's final visibility only when its animation ends.
     */
    private void setAnimation() {
        handler = new Handler();
        spring = springSystem.createSpring();
        spring.setEndValue(0);
        spring.addListener(springListener);
        bubbleFadeIn = new AlphaAnimation(0, 1);
        bubbleFadeIn.setInterpolator(new AccelerateInterpolator());
        bubbleFadeIn.setDuration(BUBBLE_ANIMATION_DURATION);
        bubbleFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                newNotificationBubble.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        bubbleFadeOut = new AlphaAnimation(1, 0);
        bubbleFadeOut.setInterpolator(new AccelerateInterpolator());
        bubbleFadeOut.setDuration(BUBBLE_ANIMATION_DURATION);
        bubbleFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                newNotificationBubble.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        trialFadeIn = new AlphaAnimation(0, 1);
        trialFadeIn.setInterpolator(new AccelerateInterpolator());
        trialFadeIn.setDuration(UPLOAD_BUBBLE_ANIMATION_DURATION);
        trialFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tryUploadTextBubble.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        trialFadeOut = new AlphaAnimation(1, 0);
        trialFadeOut.setInterpolator(new AccelerateInterpolator());
        trialFadeOut.setDuration(UPLOAD_BUBBLE_ANIMATION_DURATION);
        trialFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tryUploadTextBubble.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        uploadCompleteFadeIn = new AlphaAnimation(0, 1);
        uploadCompleteFadeIn.setInterpolator(new AccelerateInterpolator());
        uploadCompleteFadeIn.setDuration(ANIMATION_DURATION);
        uploadCompleteFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                uploadCompleteNoticeLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        uploadCompleteFadeOut = new AlphaAnimation(1, 0);
        uploadCompleteFadeOut.setInterpolator(new AccelerateInterpolator());
        uploadCompleteFadeOut.setDuration(ANIMATION_DURATION);
        uploadCompleteFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                uploadCompleteNoticeLayout.setVisibility(View.INVISIBLE);
                uploadedPage = null;
                uploadedMagazine = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Drives the profile tab icon down to about 0.35 scale, then sets the spring back to 0 after
     * 150 ms, so the icon springs back to full size.
     */
    public void scrapAnimation() {
        spring.setEndValue(1.3);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                spring.setEndValue(0);
            }
        }, ANIMATION_DURATION);
    }

    public void uploadFailedToast() {
        PhoneController.makeToast(MainActivity.this, getString(R.string.upload_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * A null user is not an admin; otherwise only level 0 counts as admin.
     */
    public static boolean isAdmin(User user) {
        if (user == null) return false;
        else return user.level == 0;
    }

    /**
     * Handles only the storage request used for sharing; every other request code goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FILE_WRITE_REQUEST_CODE: {
                // On a grant, the share stored by checkPermissionBeforeSharing is replayed. On a
                // denial, or an empty result array when the dialog is interrupted, only an error
                // toast is shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareVideo(sharingType, sharingPage, sharingOverlayImage);
                } else {
                    PhoneController.makeToast(MainActivity.this, getString(R.string.permission_error_toast_message), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
