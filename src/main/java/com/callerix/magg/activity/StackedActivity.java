/*
 * Hosts one screen of the app (a feed, a profile, a search or a subscriber list) picked from the
 * launching intent's extras, together with a bottom tab bar, a sliding panel and upload status
 * views. onCreate reads the extras in getInfo, binds every view, wires listeners in setButtons and
 * ends by adding the chosen fragment in loadContents. The feed fragment and this activity call
 * each other. The activity opens the comment, more, share and report panels and forwards taps to
 * the fragment. The fragment pushes comment lists back through changeComments and
 * changeAddedComments. Subscribe, scrap and share-count requests are sent from here, and share
 * requests first pass a storage-permission check.
 */
package com.callerix.magg.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.callerix.magg.R;
import com.callerix.magg.adapter.CommentAdapter;
import com.callerix.magg.fragment.DeleteCheckingDialog;
import com.callerix.magg.fragment.NewFeedFragment;
import com.callerix.magg.fragment.ProfileFragment;
import com.callerix.magg.fragment.ResizePreviewDialog;
import com.callerix.magg.fragment.SearchFragment;
import com.callerix.magg.fragment.SubscribeUserFragment;
import com.callerix.magg.fragment.SwitchAccountDialog;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FeedUpdateReceiver;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.network.PushNotificationReceiver;
import com.callerix.magg.network.UploadCompleteReceiver;
import com.callerix.magg.object.Comment;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;
import com.callerix.magg.video.PageOverlayBuilder;
import com.callerix.magg.video.ResizeBuilder;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosted fragment is stored as a plain Fragment and cast to NewFeedFragment, ProfileFragment
 * or SearchFragment at each use site, so those casts depend on fragmentType, which getInfo sets
 * once from the intent and nothing in this class changes afterwards.
 */
public class StackedActivity extends AppCompatActivity {
    /**
     * Spring whose current value is mapped by ScrapSpringListener to the scale of the profile tab
     * image; scrapAnimation drives it away from its rest value of 0 and back again.
     */
    private Spring spring;
    private Handler handler;
    private FeedUpdateReceiver feedUpdateReceiver;
    private PushNotificationReceiver pushNotificationReceiver;
    private UploadCompleteReceiver uploadCompleteReceiver;
    /**
     * Intent extra keys that any caller starting this activity must use; getInfo reads them back,
     * and the activity's own navigation methods reuse them when they start further instances of
     * this class.
     */
    public static final String ACTIVATED_TAB_TAG = "magg activated tab tag";
    public static final String FRAGMENT_TAG = "magg fragment tag";
    public static final String FRAGMENT_TYPE_TAG = "magg fragment type tag";
    /**
     * Values for the FRAGMENT_TYPE_TAG extra. getInfo defaults a missing extra to -1, which
     * matches none of these, so loadContents then leaves fragment null and adds nothing to the
     * screen.
     */
    public static final int FEED_TYPE = 0;
    public static final int PROFILE_TYPE = 1;
    public static final int SEARCH_TYPE = 2;
    public static final int SUBSCRIBE_LIST_TYPE = 3;
    public static final String POSITION_TAG = "magg position tag";
    public static final String PAGES_TAG = "magg pages tag";
    public static final String URL_TAG = "magg url tag";
    public static final String HAS_BEFORE_TAG = "magg has before tag";
    public static final String LAST_ID_TAG = "magg last id tag";
    public static final String HAVE_TO_OPEN_COMMENT = "magg have to open comment";
    public static final String USER_TAG = "magg user tag";
    public static final String SEARCHING_PAGE_TAG = "magg searching page tag";
    public static final String SEARCHING_TAB_TAG = "magg searching tab tag";
    public static final String SEARCHING_TEXT_TAG = "magg searching text tag";
    public static final String USER_ID_TAG = "magg user id tag";
    public static final String SUBSCRIBE_TAB_TAG = "magg subscribe type tag";
    public static final String SUBSCRIBERS_COUNT_TAG = "magg subscribers count tag";
    public static final String SUBSCRIBING_COUNT_TAG = "magg subscribing count tag";
    private RelativeLayout stackedUpperBar, stackedBackBtn, stackedSearchEditTextLayout, stackedSearchDeleteBtn, stackedFragmentLayout;
    private CommentAdapter commentAdapter;
    private TextView stackedTitle, moreReportText, moreSubscribeText, moreDownloadText, moreScrapText,
            shareCancelBtn, reportSpamBtn, reportSexualBtn, reportViolenceBtn, reportFraudBtn, reportCancelBtn, reportConfirmBtn, moreCancelBtn,
            commentSubmitBtn, commentTaggedUser, videoUploadProcessText;
    private ImageView moreReportImage, moreSubscribeImage, moreDownloadImage, moreScrapImage,
            stackedTitleLogo, stackedSettingsBtn, mainTabImage0, mainTabImage1, mainTabImage2, mainTabImage3, mainTabImage3_new,
            newNotificationBubble, mainTabUploadDefaultBtn, mainTabUploadCustomBtn;
    private CircleImageView mainTabImage4;
    private EditText commentEditText, stackedSearchEditText;
    private LinearLayout moreLayout, reportLayout, reportDoneLayout, moreReportBtn, moreSubscribeBtn, moreDownloadBtn,
            moreScrapBtn, moreHideBtn, moreBestBtn, share45Btn, share916Btn, share11Btn, mainUploadSelectBtnLayout;
    private LinearLayout commentLayout, shareLayout, commentNoneLayout;
    private RelativeLayout mainTabBtn0, mainTabBtn1, mainTabBtn2, mainTabBtn3, mainTabBtn4, mainUploadSelectLayout;
    private RecyclerView commentRecycler;
    private SlidingUpPanelLayout mainSlidingLayout;
    private ProgressBar videoUploadProgressBar, commentLoadingProgressBar;
    private RelativeLayout videoUploadProcessLayout, uploadCompleteNoticeLayout;
    /**
     * Starts as an empty list, but for the feed type getInfo replaces it with the serialized
     * PAGES_TAG extra, which is null if the caller did not supply it.
     */
    private ArrayList<Page> pages = new ArrayList<>();
    /**
     * Comment list currently shown; changeComments and changeAddedComments swap it for the list
     * the feed fragment passes in, so it is not appended to in place here.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    /**
     * Index into pages of the page to open first; -1 is the default when the extra is absent and
     * is passed to the feed fragment unchanged.
     */
    private int position = -1;
    private String url;
    private int fragmentType, activatedTab;
    private boolean hasBefore = false;
    private int lastId = -1;
    private boolean haveToOpenComment = false;
    private boolean searchingPage = false;
    private int searchingTab = -1;
    private String searchingText;
    private User user;
    private int userId;
    private int subscribeTab;
    private int subscribersCount;
    private int subscribingCount;
    /**
     * The single fragment added to stackedFragmentLayout; it stays null when fragmentType matches
     * no known type, and several click handlers check for that before casting.
     */
    private Fragment fragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * A share or download request parked here while the storage permission dialog is showing, so
     * onRequestPermissionsResult can replay it once permission is granted.
     */
    private int sharingType;
    private Page sharingPage;
    private String sharingImage;
    private int commentFirstId, commentLastId;
    private boolean commentHasBefore, commentHasAfter;
    /**
     * Comment the user is replying to; null means the next submitted comment is top-level.
     * setTaggedComment sets it and resetTaggedComment clears it.
     */
    private Comment taggedComment = null;
    private Animation bubbleFadeIn, bubbleFadeOut, uploadCompleteFadeIn, uploadCompleteFadeOut;
    /**
     * Target opened when the upload-complete notice is tapped; the matching showUploadDoneNotice
     * overload sets one of these, and the fade-out animation clears both.
     */
    private Page uploadedPage = null;
    private Magazine uploadedMagazine = null;
    /**
     * Request code shared by requestFileWritePermission and onRequestPermissionsResult; other
     * codes are passed to the superclass.
     */
    public static final int FILE_WRITE_REQUEST_CODE = 19;
    private int commentCount = 0;
    /**
     * True while feedUpdateReceiver is registered, so onResume registers it once per activity
     * instance and onDestroy unregisters it once.
     */
    public boolean receiverRegistered = false;
    private RelativeLayout videoUploadProcessCloseBtn;
    /**
     * When true, showUploadProcess does nothing and the progress calls only make the bar visible
     * without showing the upload layout or changing its stage text.
     */
    private boolean hidingProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stacked);
        hideActionBar();
        // Must run before setButtons and loadContents, because both branch on fragmentType and the
        // per-type fields that getInfo fills from the intent.
        getInfo();
        // Shortens the shared element transitions in both directions to 150 ms.
        getWindow().getSharedElementExitTransition().setDuration(150);
        getWindow().getSharedElementEnterTransition().setDuration(150);
        stackedUpperBar = findViewById(R.id.stackedUpperBar);
        stackedBackBtn = findViewById(R.id.stackedBackBtn);
        stackedTitle = findViewById(R.id.stackedTitle);
        stackedTitleLogo = findViewById(R.id.stackedTitleLogo);
        stackedSettingsBtn = findViewById(R.id.stackedSettingsBtn);
        stackedSearchEditTextLayout = findViewById(R.id.stackedSearchEditTextLayout);
        stackedSearchEditText = findViewById(R.id.stackedSearchEditText);
        stackedSearchDeleteBtn = findViewById(R.id.stackedSearchDeleteBtn);
        stackedFragmentLayout = findViewById(R.id.stackedFragmentLayout);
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
        moreScrapBtn = findViewById(R.id.moreScrapBtn);
        moreHideBtn = findViewById(R.id.moreHideBtn);
        moreBestBtn =  findViewById(R.id.moreBestBtn);
        moreCancelBtn = findViewById(R.id.moreCancelBtn);
        moreReportImage = findViewById(R.id.moreReportImage);
        moreSubscribeImage = findViewById(R.id.moreSubscribeImage);
        moreDownloadImage = findViewById(R.id.moreDownloadImage);
        moreScrapImage = findViewById(R.id.moreScrapImage);
        moreReportText = findViewById(R.id.moreReportText);
        moreSubscribeText = findViewById(R.id.moreSubscribeText);
        moreDownloadText = findViewById(R.id.moreDownloadText);
        moreScrapText = findViewById(R.id.moreScrapText);
        shareLayout = findViewById(R.id.shareLayout);
        share45Btn = findViewById(R.id.share45Btn);
        share916Btn = findViewById(R.id.share916Btn);
        share11Btn = findViewById(R.id.share11Btn);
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
        uploadCompleteNoticeLayout = findViewById(R.id.uploadCompleteNoticeLayout);
        newNotificationBubble = findViewById(R.id.newNotificationBubble);
        PhoneController.setupUI(this, findViewById(R.id.commentLayout));
        // Order matters: the views above must be bound first, setAnimation must run before
        // showBubble or scrapAnimation can be called, and loadContents runs last so the fragment
        // is added only once every view and listener it may call back into exists.
        setLayout();
        setRecycler();
        setButtons();
        setAnimation();
        loadContents();
    }

    private void setLayout() {
        // Fixes the comment panel at three quarters of the screen height; on a 2000 px tall screen
        // that gives (int) 1500.0 = 1500 px.
        commentLayout.getLayoutParams().height = (int) (ScreenInfo.getScreenHeight(this) * 0.75f);
        mainSlidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Only the feed screen reacts to the panel. Expanding fetches comments once,
                // guarded by the fragment's isCommentsLoaded flag, and collapsing dismisses the
                // keyboard so it does not stay over the feed.
                if (fragmentType == FEED_TYPE) {
                    if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        NewFeedFragment tempFragment =  ((NewFeedFragment) fragment);
                        if (!tempFragment.isCommentsLoaded){
                            tempFragment.getComments();
                        }
                    } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        hideKeyboard();
                    }
                }
            }
        });
        // Lets the sliding panel tell a drag on the comment list apart from a drag on the panel
        // itself, so the list can scroll while the panel stays expanded.
        mainSlidingLayout.setScrollableView(commentRecycler);
        // Places the notification bubble in code. The bottom margin lifts it by the tab bar
        // height, and the right margin is one fifth of the screen width plus half the bubble
        // width. With a 1080 px screen and a 60 px bubble that is 216 + 30 = 246 px, which puts
        // the bubble's centre 216 px, one tab slot of five, from the right edge.
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.general_new_notification_bubble_width),
                getResources().getDimensionPixelSize(R.dimen.general_new_notification_bubble_height));
        imageParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.general_bottom_tab_height);
        imageParams.rightMargin = (ScreenInfo.getScreenWidth(this) / 5 + getResources().getDimensionPixelSize(R.dimen.general_new_notification_bubble_width) / 2);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        newNotificationBubble.setLayoutParams(imageParams);
    }

    private void hideKeyboard(){
        PhoneController.hideSoftKeyboard(this);
    }

    private void setRecycler(){
        // Vertical list whose adapter starts out sharing the comments field; later updates replace
        // the adapter's data through changeDataSet rather than mutating this list.
        commentRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        commentAdapter = new CommentAdapter(this, comments, commentRecycler, 0);
        commentRecycler.setAdapter(commentAdapter);
        // Called by the adapter when the user scrolls to the end of the comments; only the feed
        // screen can load more.
        commentAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (fragmentType == FEED_TYPE){
                    NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                    // No fragment or no current page means there is nothing to page through, so no
                    // placeholder is added and no request is made.
                    if (temporaryFragment == null || temporaryFragment.getCurrentPage() == null){
                        return;
                    }
                    if (!commentAdapter.hasMore){ // no more loading
                        return;
                    }
                    // placeholder item shown while the next comments load
                    commentAdapter.comments.add(null);
                    // The null placeholder sits at the last index; the fragment's response is
                    // expected to come back through changeAddedComments, which replaces the data
                    // set and calls setLoaded so the next load-more can fire.
                    commentAdapter.notifyItemInserted(commentAdapter.comments.size() - 1);
                    temporaryFragment.getMoreComments();
                }
            }
        });
    }

    /**
     * Exposed so the feed fragment can reach the adapter's list and flags directly.
     */
    public CommentAdapter getCommentAdapter() {
        return commentAdapter;
    }

    /**
     * Only the EXPANDED state counts as open; collapsed, anchored, hidden or mid-drag states all
     * return false, which onBackPressed relies on.
     */
    public boolean isSliderLayoutOpened(){
        return mainSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Fills the more panel for the feed's current page and expands it. For the user's own page the
     * report entry becomes delete and subscribe is dimmed to 30% alpha. For other users the
     * subscribe entry follows subs_state: 0 shows subscribe, 1 shows unsubscribe, 2 shows
     * requested. Any other value keeps whatever image and text were set last.
     */
    public void openMoreLayout(){
        if (fragmentType == FEED_TYPE){
            NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
            if (temporaryFragment != null) {
                // A page counts as the user's own if either the page's user carries is_me or
                // InfoSaver matches that user against the stored account.
                if (temporaryFragment.getCurrentPage().user.is_me || InfoSaver.getInstance(getApplicationContext()).isUserMe(temporaryFragment.getCurrentPage().user)){
                    moreReportImage.setImageResource(R.drawable.btn_delete); // change report to delete
                    moreReportText.setText(R.string.delete);
                    moreSubscribeBtn.setAlpha(0.3f); // disable subscribe
                    moreSubscribeText.setText(getString(R.string.subscribe));
                } else { // change subscribe button according to user's page
                    moreReportImage.setImageResource(R.drawable.btn_report);
                    moreReportText.setText(R.string.report);
                    moreSubscribeBtn.setAlpha(1.0f);
                    if(temporaryFragment.getCurrentPage().user.subs_state == 0){
                        moreSubscribeImage.setImageResource(R.drawable.btn_subscribe_feed);
                        moreSubscribeText.setText(getString(R.string.subscribe));
                    } else if(temporaryFragment.getCurrentPage().user.subs_state == 1){
                        moreSubscribeImage.setImageResource(R.drawable.btn_unsubscribe_feed);
                        moreSubscribeText.setText(getString(R.string.unsubscribe));
                    } else if(temporaryFragment.getCurrentPage().user.subs_state == 2){
                        moreSubscribeImage.setImageResource(R.drawable.btn_subscribe_feed);
                        moreSubscribeText.setText(getString(R.string.requested));
                    }
                }
                // The bookmark entry mirrors the page's scrap_status, so reopening the panel after
                // a scrap or unscrap shows the updated state.
                if (temporaryFragment.getCurrentPage() != null) {
                    if (temporaryFragment.getCurrentPage().scrap_status) { // change scrap button according to page's scrap status
                        moreScrapImage.setImageResource(R.drawable.btn_bookmark_on);
                        moreScrapText.setText(R.string.remove_bookmark);
                    } else {
                        moreScrapImage.setImageResource(R.drawable.btn_bookmark_off);
                        moreScrapText.setText(R.string.add_bookmark);
                    }
                }
            }
        }
        // The comment, more, share, report and report-done layouts share the sliding panel. Each
        // open method makes exactly one of them visible and hides the other four before expanding
        // the panel.
        commentLayout.setVisibility(View.INVISIBLE);
        moreLayout.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.INVISIBLE);
        reportLayout.setVisibility(View.INVISIBLE);
        reportDoneLayout.setVisibility(View.INVISIBLE);
        mainSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_more");
    }

    /**
     * Shows the loading state before requesting, so the old list is hidden until the fragment
     * answers through changeComments.
     */
    public void loadComments(){
        if (fragmentType == FEED_TYPE) {
            NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
            if (temporaryFragment != null && temporaryFragment.getCurrentPage() != null) {
                loadingComments();
                temporaryFragment.getComments();
            }
        }
    }

    /**
     * Shows only the comment list and input in the panel; it does not fetch comments itself, which
     * the expand listener or loadComments does.
     */
    public void openCommentLayout(){
        commentLayout.setVisibility(View.VISIBLE);
        moreLayout.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.INVISIBLE);
        reportLayout.setVisibility(View.INVISIBLE);
        reportDoneLayout.setVisibility(View.INVISIBLE);
        mainSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("open_comment");
    }

    public void openShareLayout(){
        commentLayout.setVisibility(View.INVISIBLE);
        moreLayout.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.VISIBLE);
        reportLayout.setVisibility(View.INVISIBLE);
        reportDoneLayout.setVisibility(View.INVISIBLE);
        mainSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Reached from the more panel's report entry when the current page belongs to someone else;
     * the reason buttons then send the report.
     */
    public void openReportLayout(){
        commentLayout.setVisibility(View.INVISIBLE);
        moreLayout.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.INVISIBLE);
        reportLayout.setVisibility(View.VISIBLE);
        reportDoneLayout.setVisibility(View.INVISIBLE);
        mainSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Confirmation after a report is sent; it collapses the panel on its own 3000 ms later, even
     * if the user has already closed it or opened another panel by then.
     */
    public void openReportDoneLayout(){
        commentLayout.setVisibility(View.INVISIBLE);
        moreLayout.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.INVISIBLE);
        reportLayout.setVisibility(View.INVISIBLE);
        reportDoneLayout.setVisibility(View.VISIBLE);
        mainSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("report_feed");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeSliderLayout();
            }
        }, 3 * 1000);
    }

    public void closeSliderLayout(){
        mainSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Shows the spinner and hides both the list and the empty view. It also drops any reply target
     * and draft text, so a newly loaded comment thread never carries them over from the previous
     * page.
     */
    public void loadingComments(){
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
     * Replaces the whole comment list after a fresh load. An empty list shows the empty view. The
     * list scrolls back to the top, and the submit button returns to full alpha after submit
     * dimmed it. hasMore copies the fragment's commentHasBefore, so further paging stops when the
     * server reports nothing older. setLoaded lets the adapter fire load-more again.
     */
    public void changeComments(ArrayList<Comment> comments, int commentCount){
        this.comments = comments;
        commentLoadingProgressBar.setVisibility(View.INVISIBLE);
        commentRecycler.setVisibility(View.VISIBLE);
        if (comments.size() == 0) {
            commentNoneLayout.setVisibility(View.VISIBLE);
        } else {
            commentNoneLayout.setVisibility(View.INVISIBLE);
        }
        commentAdapter.changeDataSet(comments);
        commentRecycler.smoothScrollToPosition(0);
        commentSubmitBtn.setAlpha(1.0f);

        if (fragmentType == FEED_TYPE){
            NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
            if (temporaryFragment != null){
                commentAdapter.hasMore = temporaryFragment.commentHasBefore;
            }
        }

        commentAdapter.setLoaded();
    }

    /**
     * Same as changeComments but used after paging: it keeps the current scroll position and
     * leaves the submit button's alpha as it is.
     */
    public void changeAddedComments(ArrayList<Comment> comments, int commentCount){
        this.comments = comments;
        commentLoadingProgressBar.setVisibility(View.INVISIBLE);
        commentRecycler.setVisibility(View.VISIBLE);
        if (comments.size() == 0) {
            commentNoneLayout.setVisibility(View.VISIBLE);
        } else {
            commentNoneLayout.setVisibility(View.INVISIBLE);
        }
        commentAdapter.changeDataSet(comments);

        if (fragmentType == FEED_TYPE){
            NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
            if (temporaryFragment != null) {
                commentAdapter.hasMore = temporaryFragment.commentHasBefore;
            }
        }

        commentAdapter.setLoaded();
    }

    /**
     * Makes the next submitted comment a reply to this one. The username is shown with three
     * trailing spaces beside the input, and focus plus the soft keyboard move to the comment
     * field; the comment's user must be non-null.
     */
    public void setTaggedComment(Comment comment){
        taggedComment = comment;
        commentTaggedUser.setText(comment.user.username + "   ");
        commentEditText.performClick();
        commentEditText.requestFocus();
        PhoneController.showSoftKeyboard(this, commentEditText);
    }

    /**
     * Clears the reply target so the next comment is sent as top-level.
     */
    public void resetTaggedComment(){
        taggedComment = null;
        commentTaggedUser.setText("");
    }

    /**
     * Toggles the small new-item marker on the notification tab icon.
     */
    public void updateNotification(boolean hasNew){
        if (hasNew){
            mainTabImage3_new.setVisibility(View.VISIBLE);
        } else {
            mainTabImage3_new.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Type 0 shows the subscribe image, 1 like, 2 scrap, and 3, 4 and 5 all show the comment
     * image. Any other type keeps the previous image but still plays the animation. The bubble
     * fades in, and 3000 ms later fades out; the fade listeners set its final visibility when each
     * animation ends.
     */
    public void showBubble(int type){
        switch (type){
            case 0: // subscribe
            {
                newNotificationBubble.setImageResource(R.drawable.img_subscribe_bubble);
                break;
            }
            case 1: // like
            {
                newNotificationBubble.setImageResource(R.drawable.img_like_bubble);
                break;
            }
            case 2: // scrap
            {
                newNotificationBubble.setImageResource(R.drawable.img_scrap_bubble);
                break;
            }
            case 3:
            case 4:
            case 5: // comment
            {
                newNotificationBubble.setImageResource(R.drawable.img_comment_bubble);
                break;
            }
        }
        newNotificationBubble.startAnimation(bubbleFadeIn);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                newNotificationBubble.startAnimation(bubbleFadeOut);
            }
        }, 3 * 1000);
    }

    /**
     * Overload taking a String, so calls with a String argument change only the in-layout title
     * text, not the window title handled by the framework's setTitle(CharSequence).
     */
    public void setTitle(String title){
        stackedTitle.setText(title);
    }

    @SuppressLint("CommitTransaction")
    private void loadContents() {
        // determine activated tab out of five tabs
        selectTab(activatedTab);

        // determine fragment
        switch(fragmentType){
            case FEED_TYPE: {
                // The six-argument form is used only when the caller asked for comments to be
                // opened on arrival.
                if (!haveToOpenComment) {
                    fragment = NewFeedFragment.newInstance(pages, position, url, hasBefore, lastId);
                } else {
                    fragment = NewFeedFragment.newInstance(pages, position, url, hasBefore, lastId, haveToOpenComment);
                }
                // The feed screen shows a logo in place of a text title and no settings button.
                stackedTitleLogo.setVisibility(View.VISIBLE);
                stackedSettingsBtn.setVisibility(View.GONE);
                break;
            }
            case PROFILE_TYPE: {
                fragment = ProfileFragment.newInstance(user);
                stackedTitle.setText(getString(R.string.profile));
                stackedSettingsBtn.setVisibility(View.VISIBLE);
                // The same button shows settings on the user's own profile and a more icon on
                // anyone else's; its click handler applies the same isUserMe test.
                if (InfoSaver.getInstance(getApplicationContext()).isUserMe(user)){
                    stackedSettingsBtn.setImageResource(R.drawable.btn_settings);
                } else {
                    stackedSettingsBtn.setImageResource(R.drawable.btn_more);
                }
                break;
            }
            case SEARCH_TYPE: {
                stackedSettingsBtn.setVisibility(View.GONE);
                // With searchingPage the fragment starts on the given tab with the given query;
                // otherwise it starts empty. Either way the search box is shown and focused.
                if (searchingPage) {
                    fragment = SearchFragment.newInstance(searchingTab, searchingText);
                } else {
                    fragment = SearchFragment.newInstance();
                }
                stackedSearchEditTextLayout.setVisibility(View.VISIBLE);
                activateKeyboard();
                break;
            }
            case SUBSCRIBE_LIST_TYPE: {
                fragment = SubscribeUserFragment.newInstance(userId, subscribeTab, subscribersCount, subscribingCount);
                stackedTitle.setText(getString(R.string.users));
                stackedSettingsBtn.setVisibility(View.GONE);
                break;
            }
        }

        // add fragment
        if (fragment != null){
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(stackedFragmentLayout.getId(), fragment, FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
    }

    /**
     * Waits 800 ms before focusing the search box, then moves the cursor after any existing text
     * and opens the soft keyboard.
     */
    private void activateKeyboard(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stackedSearchEditText.performClick();
                stackedSearchEditText.requestFocus();
                stackedSearchEditText.setSelection(stackedSearchEditText.getText().length());
                PhoneController.showSoftKeyboard(StackedActivity.this, stackedSearchEditText);
            }
        }, 800);
    }

    public EditText getStackedSearchEditText(){
        return stackedSearchEditText;
    }

    /**
     * Reads the extras for the screen type. A missing type becomes -1 and a missing tab becomes 0,
     * and only the fields for the chosen type are filled, so the rest keep their declared
     * defaults.
     */
    private void getInfo(){
        Intent intent = getIntent();
        fragmentType = intent.getIntExtra(FRAGMENT_TYPE_TAG, -1);
        activatedTab = intent.getIntExtra(ACTIVATED_TAB_TAG, 0);
        switch(fragmentType){
            case FEED_TYPE: {
                pages = (ArrayList<Page>) intent.getSerializableExtra(PAGES_TAG);
                position = intent.getIntExtra(POSITION_TAG, -1);
                url = intent.getStringExtra(URL_TAG);
                hasBefore = intent.getBooleanExtra(HAS_BEFORE_TAG, false);
                lastId = intent.getIntExtra(LAST_ID_TAG, -1);
                haveToOpenComment = intent.getBooleanExtra(HAVE_TO_OPEN_COMMENT, false);
                break;
            }
            case PROFILE_TYPE: {
                user = (User) intent.getSerializableExtra(USER_TAG);
                break;
            }
            case SEARCH_TYPE: {
                searchingPage = intent.getBooleanExtra(SEARCHING_PAGE_TAG, false);
                searchingTab = intent.getIntExtra(SEARCHING_TAB_TAG, -1);
                searchingText = intent.getStringExtra(SEARCHING_TEXT_TAG);
                break;
            }
            case SUBSCRIBE_LIST_TYPE: {
                userId = intent.getIntExtra(USER_ID_TAG, -1);
                subscribeTab = intent.getIntExtra(SUBSCRIBE_TAB_TAG, 0);
                subscribersCount = intent.getIntExtra(SUBSCRIBERS_COUNT_TAG, 0);
                subscribingCount = intent.getIntExtra(SUBSCRIBING_COUNT_TAG, 0);
                break;
            }
        }
    }

    private User loggedInUser(){
        return InfoSaver.getInstance(getApplicationContext()).getUser();
    }

    private void setButtons(){
        // The profile tab shows the signed-in account's photo; changeProfilePhoto replaces it
        // later if the photo changes.
        Glide.with(getApplicationContext()).load(InfoSaver.getInstance(getApplicationContext()).getUser().profile_image).into(mainTabImage4);
        // Tapping the top bar scrolls the feed or profile back to the top; it does nothing for
        // search and subscriber-list screens.
        stackedUpperBar.setOnClickListener(new View.OnClickListener() { // scroll to top
            @Override
            public void onClick(View v) {
                switch(fragmentType){
                    case FEED_TYPE: {
                        ((NewFeedFragment)fragment).scrollToTop();
                        break;
                    }
                    case PROFILE_TYPE: {
                        ((ProfileFragment)fragment).scrollToTop();
                        break;
                    }
                }
            }
        });
        stackedBackBtn.setOnClickListener(new View.OnClickListener() { // go back
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Each main tab closes this screen and returns to MainActivity with the chosen tab,
        // instead of switching tabs here.
        mainTabBtn0.setOnClickListener(new View.OnClickListener() { // feed tab
            @Override
            public void onClick(View v) {
                goMainAndSwitchTab(MainActivity.FEED_TAB);
            }
        });
        mainTabBtn1.setOnClickListener(new View.OnClickListener() { // search tab
            @Override
            public void onClick(View v) {
                goMainAndSwitchTab(MainActivity.DISCOVER_TAB);
            }
        });
        // The upload tab does not navigate; it toggles a menu with the default and custom upload
        // entries.
        mainTabBtn2.setOnClickListener(new View.OnClickListener() { // upload tab
            @Override
            public void onClick(View v) {
                switchUploadSelectLayoutVisibility();
            }
        });
        mainTabUploadDefaultBtn.setOnClickListener(new View.OnClickListener() { // select default upload
            @Override
            public void onClick(View v) {
                goMainAndGoToCamera();
                hideUploadSelectLayoutVisibility();
            }
        });
        mainTabUploadCustomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMainAndGoToCustomLayoutSelectActivity();
                hideUploadSelectLayoutVisibility();
            }
        });
        mainUploadSelectLayout.setOnClickListener(new View.OnClickListener() { // hide select upload menu
            @Override
            public void onClick(View v) {
                hideUploadSelectLayoutVisibility();
            }
        });
        mainTabBtn3.setOnClickListener(new View.OnClickListener() { // notification tab
            @Override
            public void onClick(View v) {
                goMainAndSwitchTab(MainActivity.NOTIFICATION_TAB);
            }
        });
        mainTabBtn4.setOnClickListener(new View.OnClickListener() { // profile tab
            @Override
            public void onClick(View v) {
                goMainAndSwitchTab(MainActivity.PROFILE_TAB);
            }
        });
        // A long press on the profile tab opens account switching instead of going to the profile.
        mainTabBtn4.setLongClickable(true);
        mainTabBtn4.setOnLongClickListener(new View.OnLongClickListener() { // switch account
            @Override
            public boolean onLongClick(View v) {
                showSwitchAccountDialog();
                return true;
            }
        });
        stackedSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs a search on every keystroke against the tab the search fragment has active. It
            // also fires when setInput or the clear button changes the text, which is how those
            // actions re-run the search.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // send search request
                String text = s.toString();
                if (fragmentType == SEARCH_TYPE){
                    SearchFragment temporaryFragment = ((SearchFragment) fragment);
                    temporaryFragment.search(temporaryFragment.activatedTab(), text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Clearing the text fires the watcher above with an empty string.
        stackedSearchDeleteBtn.setOnClickListener(new View.OnClickListener() { // clear search edit text
            @Override
            public void onClick(View v) {
                if (stackedSearchEditText.getText().length() > 0){
                    stackedSearchEditText.getText().clear();
                }
            }
        });
        // Empty input is ignored. Otherwise the comment is sent as a reply when a tag is set, or
        // as top-level when it is not. The button dims to 30% alpha until changeComments restores
        // it. The tag and draft are cleared at once, without waiting for the server's answer.
        commentSubmitBtn.setOnClickListener(new View.OnClickListener() { // submit comment
            @Override
            public void onClick(View v) {
                if (fragmentType == FEED_TYPE){
                    NewFeedFragment temporaryFragment;
                    if (fragment == null){
                        return;
                    }
                    temporaryFragment = (NewFeedFragment) fragment;

                    String text = commentEditText.getText().toString();
                    if (!text.equals("")) {
                        if (taggedComment == null) {
                            temporaryFragment.uploadComment(text);
                        } else {
                            temporaryFragment.uploadComment(text, taggedComment);
                        }
                        commentSubmitBtn.setAlpha(0.3f);
                        resetTaggedComment();
                        commentEditText.getText().clear();
                    }
                }
            }
        });
        // For the user's own page this entry deletes, through a confirmation dialog; for anyone
        // else's page it switches the panel to report reasons. It matches the label that
        // openMoreLayout set.
        moreReportBtn.setOnClickListener(new View.OnClickListener() { // report button
            @Override
            public void onClick(View v) {
                if (fragment == null){
                    return;
                }
                NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                User user = temporaryFragment.getCurrentUser();
                if (user == null){
                    return;
                }
                if (user.is_me || InfoSaver.getInstance(getApplicationContext()).isUserMe(user)){ // delete
                    showDeleteDialog(temporaryFragment);
                    closeSliderLayout();
                } else {
                    openReportLayout();
                }
            }
        });
        // Subscribe state 0 sends a subscribe; state 1 (subscribed) or 2 (requested) sends an
        // unsubscribe, which also cancels a pending request. Tapping on the user's own page does
        // nothing and leaves the panel open.
        moreSubscribeBtn.setOnClickListener(new View.OnClickListener() { // subscribe button
            @Override
            public void onClick(View v) {
                if (fragment == null){
                    return;
                }
                NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                User user = temporaryFragment.getCurrentUser();
                if (user != null){
                    if (!user.is_me) { // subscribe user or unsubscribe user
                        if (user.subs_state == 0) { // subscribe
                            subscribeUser(user);
                        } else if (user.subs_state == 1 || user.subs_state == 2) { // unsubscribe
                            unsubscribeUser(user);
                        }
                        closeSliderLayout();
                    }
                }
            }
        });
        // Download goes through the same permission gate as sharing, using the overlay image the
        // fragment provides, and the panel collapses at once.
        moreDownloadBtn.setOnClickListener(new View.OnClickListener() { // download button
            @Override
            public void onClick(View v) {
                if (fragmentType == FEED_TYPE){
                    NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                    checkPermissionBeforeSharing(PageOverlayBuilder.DOWNLOAD_TYPE, temporaryFragment.getCurrentPage(), temporaryFragment.getOverlayImage());
                    closeSliderLayout();
                }
            }
        });
        // Toggles the bookmark on the current page. The thumbnail animation runs only when adding
        // a bookmark, and the panel closes whether or not a page was found.
        moreScrapBtn.setOnClickListener(new View.OnClickListener() { // scrap button
            @Override
            public void onClick(View v) {
                if (fragment == null){
                    return;
                }
                NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                Page page = temporaryFragment.getCurrentPage();
                if (page != null) {
                    if (page.scrap_status) {
                        unscrapPage(page);
                    } else {
                        scrapPage(page);
                        if (temporaryFragment.getCurrentFragment() != null){
                            temporaryFragment.getCurrentFragment().scrapThumbnailAnimation();
                        }
                    }
                }
                closeSliderLayout();
            }
        });
        // Hide and best are wired only when the signed-in user's level is 0; for any other level
        // both entries are removed from the layout.
        if (loggedInUser().level == 0){
            moreHideBtn.setOnClickListener(new View.OnClickListener() { // hide button
                @Override
                public void onClick(View v) {
                    if (fragmentType == FEED_TYPE){
                        NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                        if (temporaryFragment != null){
                            if (temporaryFragment.getCurrentPage() != null){
                                temporaryFragment.hidePage(temporaryFragment.getCurrentPage());
                            }
                        }
                    }
                }
            });
            moreBestBtn.setOnClickListener(new View.OnClickListener() { // best button
                @Override
                public void onClick(View v) {
                    if (fragmentType == FEED_TYPE) {
                        NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                        if (temporaryFragment != null){
                            if (temporaryFragment.getCurrentPage() != null){
                                temporaryFragment.sendBestPage(temporaryFragment.getCurrentPage());
                            }
                        }
                    }
                }
            });
        } else {
            moreHideBtn.setVisibility(View.GONE);
            moreBestBtn.setVisibility(View.GONE);
        }
        moreCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSliderLayout();
            }
        });
        share45Btn = findViewById(R.id.share45Btn); // share button
        share916Btn = findViewById(R.id.share916Btn);
        share11Btn = findViewById(R.id.share11Btn);
        // Each share button passes a different ResizeBuilder aspect type; the request goes through
        // the permission check and then the resize preview dialog, not straight to a service.
        share45Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentType == FEED_TYPE){
                    NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                    checkPermissionBeforeSharing(ResizeBuilder.TYPE_4_5, temporaryFragment.getCurrentPage(), temporaryFragment.getOverlayImage());
                    closeSliderLayout();
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_share_instagram_feed");
                }
            }
        });
        share916Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentType == FEED_TYPE){
                    NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                    checkPermissionBeforeSharing(ResizeBuilder.TYPE_9_16, temporaryFragment.getCurrentPage(), temporaryFragment.getOverlayImage());
                    closeSliderLayout();
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_share_instagram_story");
                }
            }
        });
        share11Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentType == FEED_TYPE){
                    NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                    checkPermissionBeforeSharing(ResizeBuilder.TYPE_1_1, temporaryFragment.getCurrentPage(), temporaryFragment.getOverlayImage());
                    closeSliderLayout();
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_share_instagram_square");
                }
            }
        });
        shareCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSliderLayout();
            }
        });

        // The four reason buttons differ only in the code passed to reportCurrentPage: 0 for this
        // one, then 1, 2 and 3 for the next three. Each shows the confirmation layout only when
        // there is a current page to report.
        reportSpamBtn.setOnClickListener(new View.OnClickListener() { // report button
            @Override
            public void onClick(View v) {
                if (fragmentType == FEED_TYPE){
                    NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                    if (temporaryFragment != null){
                        if (temporaryFragment.getCurrentPage() != null){
                            temporaryFragment.reportCurrentPage(0);
                            openReportDoneLayout();
                        }
                    }
                }
            }
        });
        reportSexualBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentType == FEED_TYPE){
                    NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                    if (temporaryFragment != null){
                        if (temporaryFragment.getCurrentPage() != null){
                            temporaryFragment.reportCurrentPage(1);
                            openReportDoneLayout();
                        }
                    }
                }
            }
        });
        reportViolenceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentType == FEED_TYPE){
                    NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                    if (temporaryFragment != null){
                        if (temporaryFragment.getCurrentPage() != null){
                            temporaryFragment.reportCurrentPage(2);
                            openReportDoneLayout();
                        }
                    }
                }
            }
        });
        reportFraudBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentType == FEED_TYPE){
                    NewFeedFragment temporaryFragment = (NewFeedFragment) fragment;
                    if (temporaryFragment != null){
                        if (temporaryFragment.getCurrentPage() != null){
                            temporaryFragment.reportCurrentPage(3);
                            openReportDoneLayout();
                        }
                    }
                }
            }
        });
        reportCancelBtn.setOnClickListener(new View.OnClickListener() { // cancel button
            @Override
            public void onClick(View v) {
                closeSliderLayout();
            }
        });
        reportConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSliderLayout();
            }
        });

        // The notice opens the uploaded page if there is one, otherwise the uploaded magazine.
        // After the fade-out clears both, a tap does nothing.
        uploadCompleteNoticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploadedPage != null){
                    goToFeedActivity(uploadedPage);
                } else if (uploadedMagazine != null) {
                    goToMagazineViewer(uploadedMagazine);
                }
            }
        });

        // Acts only on the profile screen: it opens settings on the user's own profile and the
        // profile options dialog on anyone else's.
        stackedSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentType == PROFILE_TYPE){
                    ProfileFragment temporaryFragment = (ProfileFragment) fragment;
                    if (temporaryFragment != null){
                        if (InfoSaver.getInstance(getApplicationContext()).isUserMe(user)){
                            temporaryFragment.goSettings();
                        } else {
                            temporaryFragment.showProfileMoreDialog();
                        }
                    }
                }
            }
        });
    }

    /**
     * Each dialog here is shown first. Then its window background is made transparent and its
     * width set to match the screen, because these window attributes are changed on the shown
     * dialog.
     */
    private void showSwitchAccountDialog(){
        SwitchAccountDialog dialog = new SwitchAccountDialog(this);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Opens a new feed holding only the given page. CLEAR_TASK together with NEW_TASK discards the
     * current task, so back will not return to this screen, unlike goToFeed, which stacks on top.
     */
    private void goToFeedActivity(Page page){
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(page);

        Intent intent = new Intent(getApplicationContext(), StackedActivity.class);
        intent.putExtra(StackedActivity.FRAGMENT_TYPE_TAG, StackedActivity.FEED_TYPE);
        intent.putExtra(ACTIVATED_TAB_TAG, getCurrentTab());
        intent.putExtra(StackedActivity.PAGES_TAG, pages);
        intent.putExtra(StackedActivity.POSITION_TAG, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showDeleteDialog(NewFeedFragment temporaryFragment) {
        DeleteCheckingDialog dialog = new DeleteCheckingDialog(this, temporaryFragment);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Sends a JSON POST with the target's id. When the reply's status is true, a target with level
     * 1 moves to state 2 (requested) and the subscriber count is left alone. Any other level adds
     * one to the count and moves to state 1. A missing or null status counts as false and nothing
     * changes. Unparseable JSON and network errors both show the generic error toast.
     */
    private void subscribeUser(User user){
        String url = "https://api.example/api/subscribe";
        String requestBody;
        JSONObject params = new JSONObject();
        try {
            params.put("r_user_id", user.id); // subscribe target's id
            requestBody = params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        HeaderStringRequest stringRequest = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.POST, url,
        new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // status is read defensively: absent or JSON null both give false, and only a
                    // real boolean true applies the change.
                    final boolean status = jsonObject.has("status") && !jsonObject.isNull("status")? jsonObject.getBoolean("status"): false;
                    if (status) {
                        if (user.level == 1){
                            user.subs_state = 2; // change subscribe state to "requested"
                            String message = getString(R.string.subscribe_requested) + user.username;
                            PhoneController.makeToast(StackedActivity.this, message, Toast.LENGTH_SHORT).show();
                        } else { // normal subscribe
                            user.subscribers_cnt++;
                            user.subs_state = 1; // change subscribe state to "subscribed"
                            String message = getString(R.string.subscribe_done) + user.username;
                            PhoneController.makeToast(StackedActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("subscribe_user_from_feed");
                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("user_engagement");
                    }
                } catch (JSONException e2) {
                    PhoneController.makeToast(StackedActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                    e2.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PhoneController.makeToast(StackedActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
            }
        }){
            // Sends the JSON string as UTF-8 bytes; if UTF-8 were ever unavailable it falls back
            // to the base request's body.
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // Queued on the app-wide Volley queue, whose listeners run on the main thread, so the UI
        // and toasts can be updated directly in the callbacks.
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * Shows a long toast first, then the preview dialog for the chosen aspect type, with two cache
     * paths from VideoPlayerResource. The service is started from the dismiss listener, which runs
     * on every dismissal, whether the dialog is confirmed or cancelled.
     */
    private void showResizeDialog(Page page, int type){
        PhoneController.makeToast(this, getString(R.string.extracting_frame), Toast.LENGTH_LONG).show();
        String backgroundPath = VideoPlayerResource.getCacheImagePath(getApplicationContext());
        String overlayPath = VideoPlayerResource.getCacheImagePath(getApplicationContext());
        ResizePreviewDialog dialog = new ResizePreviewDialog(this, page, type, backgroundPath, overlayPath);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // make resize video
                createResizedVideo(page, type, backgroundPath, overlayPath);
            }
        });
    }

    /**
     * Hands the page, aspect type and both image paths to the ResizeBuilder service through
     * string-keyed extras that the service side must read with the same keys.
     */
    private void createResizedVideo(Page page, int type, String backgroundPath, String overlayPath){
        Intent intent = new Intent(getApplicationContext(), ResizeBuilder.class);
        intent.putExtra("magg page tag", page);
        intent.putExtra("magg type tag", type);
        intent.putExtra("magg background tag", backgroundPath);
        intent.putExtra("magg overlay tag", overlayPath);
        startService(intent);
    }

    /**
     * Sends a DELETE with a form body and a bearer token through a new OkHttpClient. OkHttp
     * callbacks run on a background thread, so every UI change and toast goes through
     * runOnUiThread. On success, state 1 lowers the subscriber count, never below 0. State 2 only
     * shows a cancelled toast. Both then end in state 0. A null body or a false status changes
     * nothing.
     */
    private void unsubscribeUser(final User user){
        String url = "https://api.example/api/subscribe";

        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody requestBody = new FormBody.Builder()
                .add("r_user_id", String.valueOf(user.id))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getApplicationContext()).getToken())
                .delete(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PhoneController.makeToast(StackedActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        final JSONObject jsonObject = new JSONObject(body.string());
                        final boolean status = jsonObject.has("status") && !jsonObject.isNull("status")? jsonObject.getBoolean("status"): false;
                        if (status) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //change data
                                    if (user.subs_state == 1){
                                        // Clamped so a stale count, for example 0 while the user
                                        // is still in state 1, becomes 0 again rather than -1.
                                        --user.subscribers_cnt;
                                        if (user.subscribers_cnt < 0){
                                            user.subscribers_cnt = 0;
                                        }
                                        String message = getString(R.string.unsubscribe_done) + user.username;
                                        PhoneController.makeToast(StackedActivity.this, message, Toast.LENGTH_SHORT).show();
                                    } else if(user.subs_state == 2) {
                                        String message = getString(R.string.subscribe_request_canceled);
                                        PhoneController.makeToast(StackedActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                    user.subs_state = 0;

                                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("unsubscribe_user_from_feed");
                                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("user_engagement");
                                }
                            });
                        }
                    }
                } catch (JSONException e2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneController.makeToast(StackedActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds a bookmark with a JSON POST of the page id. On success it raises scraps_cnt by one and
     * sets scrap_status. A parse failure or a network error puts scrap_status back to false and
     * shows the error toast.
     */
    private void scrapPage(final Page page){
        String url = "https://api.example/api/scrap";
        String requestBody;
        JSONObject params = new JSONObject();
        try {
            params.put("feed_id", page.id);
            requestBody = params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        HeaderStringRequest stringRequest = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean status = jsonObject.has("status") && !jsonObject.isNull("status")? jsonObject.getBoolean("status"): false;
                            if (status) {
                                page.scraps_cnt++;
                                page.scrap_status = true;
                                moreScrapImage.setImageResource(R.drawable.btn_bookmark_on);
                                moreScrapText.setText(R.string.add_bookmark);
                                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("scrap_page");
                                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("user_engagement");
                            }
                        } catch (JSONException e2) {
                            page.scrap_status = false;
                            PhoneController.makeToast(StackedActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            e2.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        page.scrap_status = false;
                        PhoneController.makeToast(StackedActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * Removes a bookmark with a DELETE through OkHttp. On success scraps_cnt drops by one, never
     * below 0, and scrap_status becomes false. On failure scrap_status is set back to true. All of
     * this runs on the main thread through runOnUiThread.
     */
    private void unscrapPage(final Page page){
        String url = "https://api.example/api/scrap";

        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody requestBody = new FormBody.Builder()
                .add("feed_id", String.valueOf(page.id))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getApplicationContext()).getToken())
                .delete(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        page.scrap_status = true;
                        PhoneController.makeToast(StackedActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        moreScrapImage.setImageResource(R.drawable.btn_bookmark_on);
                        moreScrapText.setText(R.string.add_bookmark);
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        final JSONObject jsonObject = new JSONObject(body.string());
                        final boolean status = jsonObject.has("status") && !jsonObject.isNull("status")? jsonObject.getBoolean("status"): false;
                        if (status) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    --page.scraps_cnt;
                                    if (page.scraps_cnt < 0){
                                        page.scraps_cnt = 0;
                                    }
                                    page.scrap_status = false;
                                    moreScrapImage.setImageResource(R.drawable.btn_bookmark_off);
                                    moreScrapText.setText(R.string.remove_bookmark);

                                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("unscrap_page");
                                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("user_engagement");
                                }
                            });
                        }
                    }
                } catch (JSONException e2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            page.scrap_status = true;
                            PhoneController.makeToast(StackedActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            moreScrapImage.setImageResource(R.drawable.btn_bookmark_on);
                            moreScrapText.setText(R.string.add_bookmark);
                        }
                    });
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Lets a hosted fragment hide the top bar; GONE also frees its space in the layout.
     */
    public void removeUpperBar(){
        stackedUpperBar.setVisibility(View.GONE);
    }

    /**
     * Both read and write storage permissions must be granted; one alone returns false.
     */
    private boolean checkFileWritePermission(){
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED;
    }

    private void requestFileWritePermission(){
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                FILE_WRITE_REQUEST_CODE);
    }

    /**
     * With permission, the share runs at once. Without it, the request is parked in the sharing
     * fields and the system dialog is shown, and onRequestPermissionsResult picks the request up
     * again.
     */
    private void checkPermissionBeforeSharing(int type, Page page, String imagePath){
        if (checkFileWritePermission()){
            shareVideo(type, page, imagePath);
        } else {
            sharingType = type;
            sharingPage = page;
            sharingImage = imagePath;
            requestFileWritePermission();
        }
    }

    /**
     * Download starts the PageOverlayBuilder service and reports the share right away, before the
     * video is processed. Every other type opens the resize preview, and this method reports no
     * share count for it.
     */
    private void shareVideo(int type, Page page, String imagePath){
        if (type == PageOverlayBuilder.DOWNLOAD_TYPE) {
            PhoneController.makeToast(this, getString(R.string.download_and_processing_video), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext(), PageOverlayBuilder.class);
            intent.putExtra("magg share type", type);
            intent.putExtra("magg page tag", page);
            intent.putExtra("magg overlay image path tag", imagePath);
            startService(intent);

            updateShareCount(type, page);
        } else {
            showResizeDialog(page, type);
        }
    }

    /**
     * Maps the share type to a provider name; a type outside the listed cases sends an empty
     * provider. The body is nested as {"data": {feed_id, user_id, provider}}, and both the
     * response and any error are ignored.
     */
    private void updateShareCount(int type, Page page){
        User user = InfoSaver.getInstance(getApplicationContext()).getUser();

        String provider = "";
        switch (type){
            case PageOverlayBuilder.DOWNLOAD_TYPE: {
                provider = "download";
                break;
            }
            case PageOverlayBuilder.INSTAGRAM_TYPE: {
                provider = "instagram";
                break;
            }
            case PageOverlayBuilder.FACEBOOK_TYPE: {
                provider = "facebook";
                break;
            }
            case PageOverlayBuilder.YOUTUBE_TYPE: {
                provider = "youtube";
                break;
            }
            case PageOverlayBuilder.TWITTER_TYPE: {
                provider = "twitter";
                break;
            }
            case PageOverlayBuilder.LINE_TYPE: {
                provider = "line";
                break;
            }
            case PageOverlayBuilder.KAKAOTALK_TYPE: {
                provider = "kakaotalk";
                break;
            }
            case PageOverlayBuilder.SHARE_MORE_TYPE: {
                provider = "default";
                break;
            }
        }

        String url = "https://api.example/api/sharevideo";
        String requestBody;
        JSONObject params = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("feed_id", page.id);
            data.put("user_id", user.id);
            data.put("provider", provider);
            params.put("data", data);
            requestBody = params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        HeaderStringRequest stringRequest = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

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
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * CLEAR_TOP brings back an existing MainActivity and removes screens above it; the extra tells
     * it which tab to show. Both the start and this screen's finish run without animation.
     */
    private void goMainAndSwitchTab(int tabNum){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("magg stacked activity tab tag", tabNum);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Same return to MainActivity as goMainAndSwitchTab, but the boolean extra asks it to open
     * recording.
     */
    private void goMainAndGoToCamera(){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("magg stacked activity going to record", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Same return again, with a boolean extra asking MainActivity to open custom layout selection.
     */
    private void goMainAndGoToCustomLayoutSelectActivity(){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("magg stacked activity going to custom edit", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * When showing, beginDelayedTransition is called before the visibility change so the buttons
     * slide up from the bottom over 150 ms, and the upload icon turns 135 degrees. Hiding is
     * immediate, with the icon turned back to 0.
     */
    private void switchUploadSelectLayoutVisibility(){
        if (mainUploadSelectLayout.getVisibility() == View.VISIBLE){
            mainUploadSelectLayout.setVisibility(View.INVISIBLE);
            mainUploadSelectBtnLayout.setVisibility(View.INVISIBLE);
            mainTabImage2.animate().rotation(0f).start();
            mainTabImage2.setImageResource(R.drawable.tab_upload);
        } else {
            mainUploadSelectLayout.setVisibility(View.VISIBLE);
            Transition transition = new Slide(Gravity.BOTTOM).setDuration(150);
            TransitionManager.beginDelayedTransition(mainUploadSelectBtnLayout, transition);
            mainUploadSelectBtnLayout.setVisibility(View.VISIBLE);
            mainTabImage2.animate().rotation(135f).start();
            mainTabImage2.setImageResource(R.drawable.tab_upload_options);
        }
    }

    private void hideUploadSelectLayoutVisibility(){
        mainUploadSelectLayout.setVisibility(View.INVISIBLE);
        mainUploadSelectBtnLayout.setVisibility(View.INVISIBLE);
        mainTabImage2.animate().rotation(0f).start();
        mainTabImage2.setImageResource(R.drawable.tab_upload);
    }

    /**
     * Stacks a new feed screen holding one page on top of this one, carrying the current tab so
     * its highlight stays the same.
     */
    public void goToFeed(Page page){
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(page);

        Intent intent = new Intent(getApplicationContext(), StackedActivity.class);
        intent.putExtra(StackedActivity.FRAGMENT_TYPE_TAG, StackedActivity.FEED_TYPE);
        intent.putExtra(ACTIVATED_TAB_TAG, getCurrentTab());
        intent.putExtra(StackedActivity.PAGES_TAG, pages);
        intent.putExtra(StackedActivity.POSITION_TAG, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Stacks a profile screen for the given user, keeping the current tab highlight.
     */
    public void goToUser(User user){
        Intent intent = new Intent(getApplicationContext(), StackedActivity.class);
        intent.putExtra(StackedActivity.FRAGMENT_TYPE_TAG, StackedActivity.PROFILE_TYPE);
        intent.putExtra(StackedActivity.ACTIVATED_TAB_TAG, getCurrentTab());
        intent.putExtra(StackedActivity.USER_TAG, user);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * The literal keys equal the values of POSITION_TAG and ACTIVATED_TAB_TAG, so the viewer
     * receives the same extra names this class uses.
     */
    public void goToMagazineViewer(Magazine magazine){
        Intent intent = new Intent(getApplicationContext(), MagazineViewerActivity.class);
        intent.putExtra("magg magazine tag", magazine);
        intent.putExtra("magg position tag", 0);
        intent.putExtra("magg activated tab tag", getCurrentTab());
        startActivity(intent);
    }

    /**
     * Dims the feed, search and notification icons to 30% alpha and makes the profile image border
     * transparent; the upload icon is never dimmed.
     */
    private void unselectAllTabs(){
        mainTabImage0.setAlpha(0.3f);
        mainTabImage1.setAlpha(0.3f);
        mainTabImage3.setAlpha(0.3f);
        mainTabImage4.setBorderColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Tab numbers skip the upload button: 0 is feed, 1 search, 2 the notification icon
     * (mainTabImage3) and 3 the profile image, marked with a dark border instead of alpha. Any
     * other number leaves every tab dimmed.
     */
    private void selectTab(int number){
        unselectAllTabs();
        switch (number){
            case 0: { // feed tab
                mainTabImage0.setAlpha(1.0f);
                break;
            }
            case 1: { // search tab
                mainTabImage1.setAlpha(1.0f);
                break;
            }
            case 2: { // notification tab
                mainTabImage3.setAlpha(1.0f);
                break;
            }
            case 3: { // profile tab
                mainTabImage4.setBorderColor(getResources().getColor(R.color.magg_dark));
                break;
            }
        }
    }

    /**
     * Passed on by the navigation methods so child screens keep highlighting the same tab.
     */
    public int getCurrentTab(){
        return activatedTab;
    }

    public void changeProfilePhoto(String url){
        Glide.with(getApplicationContext()).load(url).into(mainTabImage4);
    }

    public String getCurrentInput(){
        return stackedSearchEditText.getText().toString();
    }

    /**
     * Setting the text fires the search watcher, so this also runs a search; the cursor is then
     * moved to the end.
     */
    public void setInput(String text){
        stackedSearchEditText.setText(text);
        stackedSearchEditText.setSelection(stackedSearchEditText.getText().length());
    }

    private void hideActionBar(){
        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
    }

    /**
     * Back steps through open UI one piece per press before leaving. With the panel open it first
     * clears the draft, then the reply tag, then collapses. After that it closes the upload menu,
     * then clears search text, and only then finishes without a transition. Example: panel open
     * with a draft and a tag takes three presses before the fourth one leaves.
     */
    @Override
    public void onBackPressed(){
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
        } else if (stackedSearchEditText.getText().length() > 0) {
            stackedSearchEditText.getText().clear();
        } else {
            super.onBackPressed();
            StackedActivity.this.overridePendingTransition(0, 0);
        }
    }

    private void setAnimation(){
        handler = new Handler();
        // Resting at 0 maps to a scale of 1, so the profile tab image starts at normal size.
        spring = springSystem.createSpring();
        spring.setEndValue(0);
        spring.addListener(springListener);

        // The bubble and upload-notice fades set the view's final visibility only in
        // onAnimationEnd, so the view is marked visible or invisible once the animation has
        // played.
        bubbleFadeIn = new AlphaAnimation(0.0f, 1.0f);
        bubbleFadeIn.setInterpolator(new AccelerateInterpolator());
        bubbleFadeIn.setDuration(100);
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
        bubbleFadeOut = new AlphaAnimation(1.0f, 0.0f);
        bubbleFadeOut.setInterpolator(new AccelerateInterpolator());
        bubbleFadeOut.setDuration(100);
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
        uploadCompleteFadeIn = new AlphaAnimation(0.0f, 1.0f);
        uploadCompleteFadeIn.setInterpolator(new AccelerateInterpolator());
        uploadCompleteFadeIn.setDuration(150);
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
        uploadCompleteFadeOut = new AlphaAnimation(1.0f, 0.0f);
        uploadCompleteFadeOut.setInterpolator(new AccelerateInterpolator());
        uploadCompleteFadeOut.setDuration(150);
        // Ending the fade-out also clears the upload targets, so a tap on the hidden notice
        // afterwards opens nothing.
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
     * Pushes the spring toward 1.3, which maps to a scale of 1 + 1.3 × (0.5 − 1) = 0.35, then 150
     * ms later back to 0, which maps to scale 1, giving a brief shrink-and-return pulse on the
     * profile tab.
     */
    public void scrapAnimation(){
        spring.setEndValue(1.3);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                spring.setEndValue(0f);
            }
        }, 150);
    }

    /**
     * Instance field initializers run when the activity is constructed, before onCreate, so
     * setAnimation can already create a spring from this system and attach this listener.
     */
    BaseSpringSystem springSystem = SpringSystem.create();
    StackedActivity.ScrapSpringListener springListener = new StackedActivity.ScrapSpringListener();
    private class ScrapSpringListener extends SimpleSpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {
            double newVal = spring.getCurrentValue();
            // Maps the spring value from the range 0..1 onto scales 1..0.5, extending linearly
            // past the ends; for example a value of 0.5 gives 0.75.
            float scale = (float) SpringUtil.mapValueFromRangeToRange(newVal, 0, 1, 1, 0.5);
            // Guards against spring updates arriving before the profile image has been bound.
            if (mainTabImage4 == null){
                return;
            }
            mainTabImage4.setScaleX(scale);
            mainTabImage4.setScaleY(scale);
        }
    }

    /**
     * Shows both the upload layout and its progress bar unless hidingProgress is set.
     */
    public void showUploadProcess(){
        if (hidingProgress){
            return;
        }
        videoUploadProcessLayout.setVisibility(View.VISIBLE);
        videoUploadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the upload layout and leaves the bar itself visible; hideUploadProcess hides
     * both.
     */
    public void hideUploadProcessLayout(){
        videoUploadProcessLayout.setVisibility(View.INVISIBLE);
        videoUploadProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideUploadProcess(){
        videoUploadProcessLayout.setVisibility(View.INVISIBLE);
        videoUploadProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes sure the progress UI is showing (just the bar when hidingProgress is set), then sets
     * the progress value.
     */
    public void setUploadProgressBar(int progress){
        if (hidingProgress){
            videoUploadProgressBar.setVisibility(View.VISIBLE);
        } else {
            showUploadProcess();
        }
        videoUploadProgressBar.setProgress(progress);
    }

    /**
     * The stage text is updated only when the full upload layout is showing; when hidingProgress
     * is set only the bar is made visible.
     */
    public void showUploadProgress(String stage){
        if (hidingProgress){
            videoUploadProgressBar.setVisibility(View.VISIBLE);
        } else {
            showUploadProcess();
            if (videoUploadProcessText != null){
                videoUploadProcessText.setText(stage);
            }
        }
    }

    public void uploadFailedToast() {
        PhoneController.makeToast(this, getString(R.string.upload_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the notice for an uploaded page and fades it out after 10000 ms, but only if it is
     * still visible then.
     */
    public void showUploadDoneNotice(Page page){
        uploadedPage = page;
        uploadCompleteNoticeLayout.startAnimation(uploadCompleteFadeIn);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (uploadCompleteNoticeLayout.getVisibility() == View.VISIBLE) {
                    uploadCompleteNoticeLayout.startAnimation(uploadCompleteFadeOut);
                }
            }
        }, 10000);
    }

    /**
     * Magazine version of the notice; a tap opens the magazine viewer unless a page was also
     * stored, because the tap handler checks the page first.
     */
    public void showUploadDoneNotice(Magazine magazine){
        uploadedMagazine = magazine;
        uploadCompleteNoticeLayout.startAnimation(uploadCompleteFadeIn);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (uploadCompleteNoticeLayout.getVisibility() == View.VISIBLE) {
                    uploadCompleteNoticeLayout.startAnimation(uploadCompleteFadeOut);
                }
            }
        }, 10000);
    }

    /**
     * The push and upload receivers are new instances on every resume and are unregistered in
     * onPause, so each resume and pause must stay paired. The feed update receiver is created once
     * per activity instance, guarded by receiverRegistered, and unregistered in onDestroy.
     */
    @Override
    protected void onResume() {
        pushNotificationReceiver = new PushNotificationReceiver(this);
        uploadCompleteReceiver = new UploadCompleteReceiver(this);
        registerReceiver(pushNotificationReceiver, new IntentFilter("magg push notification intent tag"));
        registerReceiver(uploadCompleteReceiver, new IntentFilter("magg page video process update intent tag"));
        if (!receiverRegistered){
            feedUpdateReceiver = new FeedUpdateReceiver(this);
            registerReceiver(feedUpdateReceiver, new IntentFilter("magg page video process update intent tag"));
            receiverRegistered = true;
        }
        super.onResume();
        MaGg.activityResumed();
    }

    @Override
    protected void onPause(){
        // Each receiver created in onResume is unregistered here, so every pause releases exactly
        // the pair made by the matching resume.
        unregisterReceiver(pushNotificationReceiver);
        unregisterReceiver(uploadCompleteReceiver);
        super.onPause();
        MaGg.activityPaused();
    }

    @Override
    protected void onDestroy() {
        // The feed update receiver keeps listening while paused, for the download service's
        // updates, and is unregistered only here.
        if (receiverRegistered) {
            unregisterReceiver(feedUpdateReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            case FILE_WRITE_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareVideo(sharingType, sharingPage, sharingImage);
                } else {
                    PhoneController.makeToast(this, getString(R.string.permission_error_toast_message), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }
}
