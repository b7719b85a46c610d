/*
 * Shows a user profile: the signed-in user's own profile, or another user's profile passed in as
 * an argument. onCreateView fills the header from the locally saved user, then fetches the user
 * from the server and redraws it with loadBasicInfo. It also builds a two-tab pager of page and
 * magazine lists. Subscribe, unsubscribe, block and unblock calls change the shared `user` object
 * and redraw through loadBasicInfo. A NestedScrollView listener keeps scrolling within the current
 * tab's content, shows a sticky copy of the tab bar past a measured limit, and asks the active tab
 * for more items at the bottom. A small panel reports video upload progress and stays hidden once
 * the user closes it.
 */
package com.callerix.magg.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.EditProfileActivity;
import com.callerix.magg.activity.MagazinePageSelectorActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.SettingsActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.activity.WebViewActivity;
import com.callerix.magg.adapter.CustomPagerAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.LoginInfo;
import com.callerix.magg.object.User;
import com.callerix.magg.view.WrapContentHeightViewPager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    /**
     * Tab indices double as ViewPager positions; they match the order in which setPager adds the
     * two child fragments.
     */
    public static final int MAGAZINES_TAB = 1;
    public static final int MY_PAGES_TAB = 0;

    /**
     * Relative endpoint paths; each request prefixes them with the server base address, and
     * USER_ID_BACK_URL is appended with an id to query another user.
     */
    public static final String BLOCK_USER_URL = "api/block_user";
    public static final String SUBSCRIBE_URL = "api/subscribe";
    public static final String USER_ID_BACK_URL = "?id=";
    public static final String USER_URL = "api/user";
    /**
     * Bundle key under which newInstance(User) stores the profile owner and onCreate reads it
     * back.
     */
    public static final String USER_TAG = "magg user tag";

    /**
     * True unless onCreate finds an argument user who InfoSaver says is not the signed-in user; it
     * selects the request URL, button styles and click behaviour throughout.
     */
    private boolean isMine = true;
    /**
     * Cleared whenever arguments are present, which hides the upper bar in setLayout.
     */
    private boolean isFromMain = true;
    /**
     * Set false at the start of each getUser call and true only after a successful parse; isLoaded
     * uses it to decide whether a pending profile update may run.
     */
    private boolean isUserLoaded = false;

    private int screenWidth;
    private int screenHeight;
    /**
     * Measured height of the upper layout, refreshed on every global layout pass.
     */
    private int profileUpperHeight = 0;
    /**
     * Scroll offset at which the sticky tab bar appears: upper height minus the tab bar dimension,
     * e.g. 600 - 120 = 480 px.
     */
    private int profileScrollLimitHeight = 0;
    /**
     * Last scrollY seen by the scroll listener; updateScrollHeight compares it against the new
     * tab's content height when the page changes.
     */
    private int currentScrollHeight = 0;

    private RelativeLayout profileUpperBar;
    private LinearLayout profileUpperLayout;
    private NestedScrollView profileScroller;
    private LinearLayout profileContentLayout;

    private SwipeRefreshLayout profileRefreshLayout;

    private RelativeLayout profileUserPhotoBtn;
    private CircleImageView profileUserPhoto;
    private ImageView profileAddMagazineBtn;

    private TextView profileUsername;
    private ImageView profilePrivateIcon;
    private TextView profileAbout;
    private LinearLayout profileSubscribersBtn;
    private LinearLayout profileSubscribingBtn;
    private RelativeLayout profileSubscribeBtn;
    private TextView profileSubscribeBtnText;
    private ImageView profileSubscribeBtnImage;
    private ImageView profileSettingsBtn;

    private LinearLayout profileUrlBtn;
    private TextView profileUrlText;

    private TextView profileMyPagesText;
    private TextView profileScrappedText;
    private View profilePageTabBarPadding;
    private WrapContentHeightViewPager profilePagePager;
    private LinearLayout profileScrolledTabLayout;
    private TextView profileUpperTitle;
    private TextView profileMyPagesScrolledText;
    private TextView profileScrappedScrolledText;
    private View profilePageTabBarScrolledPadding;

    private CustomPagerAdapter profilePageAdapter;

    private RelativeLayout profileLoadFailedLayout;

    private RelativeLayout videoUploadProcessLayout;
    private ProgressBar videoUploadProgressBar;
    private TextView videoUploadProcessText;
    private RelativeLayout videoUploadProcessCloseBtn;

    private ProfileMyPagesFragment profileMyPagesFragment;
    private ProfileMagazinesFragment profileMagazinesFragment;

    /**
     * Set once the user closes the upload panel; after that, progress updates keep only the bar
     * visible and never reopen the panel.
     */
    private boolean hidingProgress = false;

    private View view;

    /**
     * Profile owner shared by every handler; getUser replaces it with freshly parsed data, and the
     * subscribe calls change its fields in place.
     */
    private User user;

    private RelativeLayout privateAccountTextBubble;
    private Animation trialFadeIn;
    private Animation trialFadeOut;

    /**
     * Creates a fragment with no arguments, so it shows the signed-in user's own profile opened
     * from the main screen.
     */
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    /**
     * Puts the user into the arguments as a Serializable; onCreate then decides whether that user
     * is the signed-in one.
     */
    public static ProfileFragment newInstance(User user) {
        ProfileFragment profileFragment = new ProfileFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(USER_TAG, user);
        profileFragment.setArguments(bundle);

        return profileFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With arguments present the fragment never counts as opened from main. If the stored user
        // is null, isMine keeps its default of true.
        if (getArguments() != null) {
            user = (User)getArguments().getSerializable(USER_TAG);
            if (user != null) {
                isMine = InfoSaver.getInstance(getContext()).isUserMe(user);
            }
            isFromMain = false;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Screen size must be read before setLayout and setPager, because both size the tab
        // padding and pages from screenWidth.
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        getScreenInfo();

        profileUpperBar = (RelativeLayout)view.findViewById(R.id.profileUpperBar);

        profileRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.profileRefreshLayout);
        profileScroller = (NestedScrollView)view.findViewById(R.id.profileScroller);
        profileContentLayout = (LinearLayout)view.findViewById(R.id.profileContentLayout);
        profileUpperLayout = (LinearLayout)view.findViewById(R.id.profileUpperLayout);
        profileUserPhotoBtn = (RelativeLayout)view.findViewById(R.id.profileUserPhotoBtn);
        profileUserPhoto = (CircleImageView) view.findViewById(R.id.profileUserPhoto);
        profileAddMagazineBtn = (ImageView)view.findViewById(R.id.profileAddMagazineBtn);
        profileUsername = (TextView) view.findViewById(R.id.profileUsername);
        profilePrivateIcon = (ImageView)view.findViewById(R.id.profilePrivateIcon);
        profileSettingsBtn = (ImageView)view.findViewById(R.id.profileSettingsBtn);
        profileAbout = (TextView) view.findViewById(R.id.profileAbout);
        profileUrlBtn = (LinearLayout)view.findViewById(R.id.profileUrlBtn);
        profileUrlText = (TextView)view.findViewById(R.id.profileUrlText);
        profileSubscribersBtn = (LinearLayout)view.findViewById(R.id.profileSubscribersBtn);
        profileSubscribingBtn = (LinearLayout)view.findViewById(R.id.profileSubscribingBtn);
        profileSubscribeBtn = (RelativeLayout)view.findViewById(R.id.profileSubscribeBtn);
        profileSubscribeBtnText = (TextView)view.findViewById(R.id.profileSubscribeBtnText);
        profileSubscribeBtnImage = (ImageView)view.findViewById(R.id.profileSubscribeBtnImage);

        profileMyPagesText = (TextView)view.findViewById(R.id.profileMyPagesText);
        profileScrappedText = (TextView)view.findViewById(R.id.profileScrappedText);
        profilePageTabBarPadding = view.findViewById(R.id.profilePageTabBarPadding);

        profilePagePager = (WrapContentHeightViewPager)view.findViewById(R.id.profilePagePager);

        profileScrolledTabLayout = (LinearLayout)view.findViewById(R.id.profileScrolledTabLayout);
        profileUpperTitle = (TextView)view.findViewById(R.id.profileUpperTitle);
        profileMyPagesScrolledText = (TextView)view.findViewById(R.id.profileMyPagesScrolledText);
        profileScrappedScrolledText = (TextView)view.findViewById(R.id.profileScrappedScrolledText);
        profilePageTabBarScrolledPadding = view.findViewById(R.id.profilePageTabBarScrolledPadding);

        profileLoadFailedLayout = (RelativeLayout)view.findViewById(R.id.profileLoadFailedLayout);

        videoUploadProcessLayout = (RelativeLayout)view.findViewById(R.id.videoUploadProcessLayout);
        videoUploadProgressBar = (ProgressBar)view.findViewById(R.id.videoUploadProgressBar);
        videoUploadProcessText = (TextView)view.findViewById(R.id.videoUploadProcessText);
        videoUploadProcessCloseBtn = (RelativeLayout)view.findViewById(R.id.videoUploadProcessCloseBtn);

        privateAccountTextBubble = (RelativeLayout)view.findViewById(R.id.privateAccountTextBubble);

        // For the own profile the cached user is drawn at once, so the header has content before
        // the network reply arrives.
        if (isMine) {
            user = InfoSaver.getInstance(getContext()).getUser();
            loadBasicInfo();
        }

        // For another user, getUser builds its URL from the argument user's id, so that user must
        // not be null here.
        getUser();

        // setPager uses user.id to build the child fragments, so it runs after `user` has been set
        // above or in onCreate.
        setLayout();
        setPager();
        setButtons();
        setAnimation();

        return view;
    }

    /**
     * Builds the 300 ms fade-in and fade-out used by the private-account tutorial bubble.
     */
    private void setAnimation() {
        trialFadeIn = new AlphaAnimation(0, 1);
        trialFadeIn.setInterpolator(new AccelerateInterpolator());
        trialFadeIn.setDuration(300);
        trialFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // Visibility is changed only when each animation ends, so the bubble stays shown after
            // the fade-in and stays hidden after the fade-out.
            @Override
            public void onAnimationEnd(Animation animation) {
                privateAccountTextBubble.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {}
        });

        trialFadeOut = new AlphaAnimation(1, 0);
        trialFadeOut.setInterpolator(new AccelerateInterpolator());
        trialFadeOut.setDuration(300);
        trialFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                privateAccountTextBubble.setVisibility(View.INVISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Shows the private-account hint at most once: the saved flag returns early on later calls.
     */
    public void showPrivateAccountBubble() {
        if (InfoSaver.getInstance(getContext()).getHaveShownPrivateAccountTutorial()) {
            return;
        }

        if (privateAccountTextBubble == null) {
            return;
        }

        // Fades the bubble in now and schedules the fade-out 5000 ms later on a Handler of the
        // calling thread's looper.
        privateAccountTextBubble.startAnimation(trialFadeIn);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                privateAccountTextBubble.startAnimation(trialFadeOut);
            }
        }, 5000);

        // The flag is saved right after the animations are scheduled, so the hint counts as shown
        // even if the fragment goes away before the fade-out.
        InfoSaver.getInstance(getContext()).saveHaveShownPrivateAccountTutorial();
    }

    /**
     * Draws the header from `user`. It is called from onCreateView and from network callbacks, so
     * it returns when the fragment is no longer attached, since getResources and getString need an
     * attached fragment.
     */
    private void loadBasicInfo() {
        if (!isAdded()) {
            return;
        }

        Context context = getContext();

        // On the own profile the subscribe button becomes a black-bordered Edit Profile button,
        // and the add-magazine button is shown.
        if (isMine) {
            if (user.about != null) {
                profileAbout.setText(user.about);
            }

            profileSubscribeBtn.setBackground(getResources().getDrawable(R.drawable.profile_subscribe_black_border_btn_bg));
            profileSubscribeBtnText.setVisibility(View.VISIBLE);
            profileSubscribeBtnText.setTextColor(getResources().getColor(R.color.black));
            profileSubscribeBtnText.setText(getString(R.string.edit_profile));
            profileSubscribeBtnImage.setVisibility(View.GONE);

            profileAddMagazineBtn.setVisibility(View.VISIBLE);
        } else {
            if (user.about != null) {
                profileAbout.setText(user.about);
            }

            // The default purple style is set first, so a subs_state outside 0 to 2 still gets a
            // styled button and keeps its previous icon and text.
            profileSubscribeBtn.setBackground(getResources().getDrawable(R.drawable.profile_subscribe_purple_btn_bg));
            profileSubscribeBtnText.setTextColor(getResources().getColor(R.color.white));

            // subs_state 0 shows a plus icon, and a click then subscribes.
            if (user.subs_state == 0) {
                profileSubscribeBtn.setBackground(getResources().getDrawable(R.drawable.profile_subscribe_purple_btn_bg));
                profileSubscribeBtnImage.setImageResource(R.drawable.img_plus);
                profileSubscribeBtnImage.setVisibility(View.VISIBLE);
                profileSubscribeBtnText.setVisibility(View.INVISIBLE);
            } else if (user.subs_state == 1) {
                profileSubscribeBtn.setBackground(getResources().getDrawable(R.drawable.profile_subscribe_grey_btn_bg));
                profileSubscribeBtnImage.setImageResource(R.drawable.img_minus);
                profileSubscribeBtnImage.setVisibility(View.VISIBLE);
                profileSubscribeBtnText.setVisibility(View.INVISIBLE);
            } else if (user.subs_state == 2) {
                profileSubscribeBtn.setBackground(getResources().getDrawable(R.drawable.profile_subscribe_purple_btn_bg));
                profileSubscribeBtnImage.setVisibility(View.INVISIBLE);
                profileSubscribeBtnText.setVisibility(View.VISIBLE);
                profileSubscribeBtnText.setText(getString(R.string.requested));
            }

            profileAddMagazineBtn.setVisibility(View.GONE);
        }

        profileUsername.setText(user.username);

        // Level 1 is the case that shows the private icon; subscribeUser checks the same level to
        // decide between a request and a direct subscription.
        if (user.level == 1) {
            profilePrivateIcon.setVisibility(View.VISIBLE);
        } else {
            profilePrivateIcon.setVisibility(View.GONE);
        }

        // The link row is shown only for a non-empty URL; its label is the URL as returned by
        // StringConverter.removeHttp.
        if (user.url != null && !user.url.equals("")) {
            profileUrlText.setText(StringConverter.removeHttp(user.url));
            profileUrlBtn.setVisibility(View.VISIBLE);
        } else {
            profileUrlBtn.setVisibility(View.GONE);
        }

        // Glide needs a non-null context; without one, the photo is simply not loaded.
        if (context != null) {
            Glide.with(context).load(user.profile_image).into(profileUserPhoto);
        }
    }

    /**
     * Full refresh: reloads the user and asks each child list to reload. It backs pull-to-refresh,
     * the retry layout and the block handlers.
     */
    private void loadContents() {
        getUser();

        if (profileMyPagesFragment != null) {
            profileMyPagesFragment.loadContents();
        }
        if (profileMagazinesFragment != null) {
            profileMagazinesFragment.loadContents();
        }
    }

    /**
     * Called from outside this class to show the tap-to-retry layout; loadedContents hides it
     * again.
     */
    public void failedToLoad() {
        profileLoadFailedLayout.setVisibility(View.VISIBLE);
    }

    public void loadedContents() {
        profileLoadFailedLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Fetches the profile with Volley. Only a reply whose "status" is true and whose "result" is
     * non-null replaces `user`; any other reply leaves the current data as it is.
     */
    private void getUser() {
        isUserLoaded = false;

        String userUrl;

        // Own profile uses the bare endpoint; another user's becomes e.g. USER_URL + "?id=" + 42.
        if (isMine) {
            userUrl = USER_URL;
        } else {
            userUrl = USER_URL + USER_ID_BACK_URL + user.id;
        }

        // Volley delivers both listeners on the main thread, so they can touch views directly.
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(), com.android.volley.Request.Method.GET, "https://app-server.example/" + userUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);

                    boolean status = false;
                    if (responseObject.has("status") && !responseObject.isNull("status")) {
                        status = responseObject.getBoolean("status");
                    }

                    // A missing or null "status" counts as false, so such a reply is ignored
                    // without an error toast.
                    if (status && responseObject.has("result") && !responseObject.isNull("result")) {
                        JSONObject result = responseObject.getJSONObject("result");

                        // The parsed object replaces the field, so later clicks and requests use
                        // the fresh subscription state and counts.
                        user = JsonParser.getUser(result);

                        loadBasicInfo();

                        // For the own profile the fresh copy is saved, stored again with the
                        // current token in the saved account list, and its photo is pushed to the
                        // host's tab bar.
                        if (isMine) {
                            InfoSaver.getInstance(getContext()).saveUser(user);
                            InfoSaver.getInstance(getContext()).addUser(new LoginInfo(user, InfoSaver.getInstance(getContext()).getToken()));
                            updateTabProfilePhoto();
                        }

                        isUserLoaded = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The refresh spinner is stopped after both success and JSON failure, so a
                // pull-to-refresh always ends.
                profileRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) {
                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                }

                // On a network error the spinner is stopped too, after a generic error toast when
                // an activity is still attached.
                profileRefreshLayout.setRefreshing(false);
            }
        }));
    }

    /**
     * Smoothly scrolls the profile to the top; called from the upper bar tap and before a forced
     * update.
     */
    public void scrollToTop() {
        if (profileScroller != null) {
            profileScroller.smoothScrollTo(0, 0);
        }
    }

    private void setButtons() {
        // Wires every click handler; behaviour differs by isMine, which is fixed before
        // onCreateView runs.
        profileUpperBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });

        // The inline tab labels and their sticky copies below do the same thing: highlight the tab
        // and move the pager to it. The pager's page listener then runs activateTab a second time.
        profileMyPagesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateTab(MY_PAGES_TAB);
                profilePagePager.setCurrentItem(MY_PAGES_TAB);
            }
        });

        profileScrappedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateTab(MAGAZINES_TAB);
                profilePagePager.setCurrentItem(MAGAZINES_TAB);
            }
        });

        profileMyPagesScrolledText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateTab(MY_PAGES_TAB);
                profilePagePager.setCurrentItem(MY_PAGES_TAB);
            }
        });

        profileScrappedScrolledText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateTab(MAGAZINES_TAB);
                profilePagePager.setCurrentItem(MAGAZINES_TAB);
            }
        });

        // The same button opens settings on the own profile and the more-actions dialog on another
        // user's.
        if (isMine) {
            profileSettingsBtn.setImageResource(R.drawable.btn_settings);
        } else {
            profileSettingsBtn.setImageResource(R.drawable.btn_more);
        }
        profileSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMine) {
                    goSettings();
                } else {
                    showProfileMoreDialog();
                }
            }
        });

        // Username and about text open profile editing only on the own profile; on others they
        // ignore taps.
        profileUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMine) {
                    goEditProfile();
                }
            }
        });

        profileAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMine) {
                    goEditProfile();
                }
            }
        });

        // Tapping the own photo opens the magazine page selector; on other profiles the tap does
        // nothing.
        profileUserPhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMine) {
                    goMagazinePageSelector();
                }
            }
        });

        // Type 0 opens the subscribers list and type 1, below, opens the subscribing list, both
        // for the displayed user's id.
        profileSubscribersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSubscribeUserListStackedActivity(user.id, 0);
            }
        });

        profileSubscribingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSubscribeUserListStackedActivity(user.id, 1);
            }
        });

        // A blocked user cannot be subscribed to or unsubscribed from; the click only shows a
        // toast telling the user to unblock first.
        profileSubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMine) {
                    goEditProfile();
                } else {
                    if (user.block_status) {
                        if (getActivity() != null) {
                            PhoneController.makeToast(getActivity(), getString(R.string.unblock_first), Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    // States 1 and 2 both ask for confirmation first; state 0 subscribes at once
                    // with no dialog.
                    if (user.subs_state == 0) {
                        subscribeUser(user);
                    } else if (user.subs_state == 1 || user.subs_state == 2) {
                        showUnsubscribeDialog();
                    }
                }
            }
        });

        // Opens the profile link in the in-app web view after StringConverter.addHttps, and only
        // when the URL is non-empty.
        profileUrlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user.url != null && !user.url.equals("")) {
                    goWebView(StringConverter.addHttps(user.url));
                }
            }
        });

        // Closing the panel sets hidingProgress first, so later progress calls no longer bring the
        // panel back.
        videoUploadProcessCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidingProgress = true;
                hideUploadProcessLayout();
            }
        });

        // Retry starts the spinner, reloads everything and hides the failure layout at once,
        // without waiting for the result.
        profileLoadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileRefreshLayout.setRefreshing(true);
                loadContents();
                loadedContents();
            }
        });
    }

    /**
     * Opens WebViewActivity with the URL under the "magg url tag" extra key.
     */
    private void goWebView(String url) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);

        intent.putExtra("magg url tag", url);

        startActivity(intent);
    }

    /**
     * Opens the more-actions dialog for another user. It needs both an activity and a loaded user,
     * and it passes this fragment so the dialog can call back into it.
     */
    public void showProfileMoreDialog() {
        if (getActivity() == null) {
            return;
        }

        if (user == null) {
            return;
        }

        ProfileMoreDialog profileMoreDialog = new ProfileMoreDialog(getActivity(), this, user);

        profileMoreDialog.show();
        // The window background is set after show(), so it applies to the created window; the
        // width is then stretched to full screen width.
        profileMoreDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(profileMoreDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        profileMoreDialog.getWindow().setAttributes(params);
    }

    /**
     * Posts a JSON body with the target's id. Only a reply with "status" true marks the user
     * blocked, reloads everything and shows a toast.
     */
    public void blockUser(final User user) {
        JSONObject testJson = new JSONObject();

        try {
            testJson.put("b_user_id", user.id);
        } catch (JSONException e) {
            e.printStackTrace();

            return;
        }

        // Captured as a final string so the anonymous request's getBody override can send it.
        final String requestBody = testJson.toString();

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(), com.android.volley.Request.Method.POST, "https://app-server.example/" + BLOCK_USER_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject testJson = new JSONObject(response);

                    boolean status = false;
                    if (testJson.has("status") && !testJson.isNull("status")) {
                        status = testJson.getBoolean("status");
                    }

                    if (status) {
                        user.block_status = true;
                        loadContents();

                        if (getActivity() != null) {
                            PhoneController.makeToast(getActivity(), getString(R.string.block_done) + user.username, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are not reported; the user stays in its current state.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // Sends the JSON as UTF-8 bytes with a matching content type instead of Volley's
            // default form encoding.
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
        });

        // The analytics event is logged when the request is queued, before and regardless of the
        // server's reply.
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("block_user");
    }

    /**
     * Removes the block with an OkHttp DELETE to the same endpoint, carrying a form body and the
     * saved token as a Bearer header.
     */
    public void unblockUser(final User user) {
        OkHttpClient client = new OkHttpClient();

        FormBody body = new FormBody.Builder()
                .add("b_user_id", String.valueOf(user.id))
                .build();

        // The Authorization header is added by hand here because this call does not go through
        // HeaderStringRequest.
        Request request = new Request.Builder()
                .url("https://app-server.example/" + BLOCK_USER_URL)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getContext()).getToken())
                .delete(body)
                .build();

        // OkHttp runs these callbacks on a background thread; failures are ignored, and UI work is
        // posted to the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();

                    if (responseBody != null) {
                        JSONObject testObject = new JSONObject(responseBody.string());

                        boolean status = false;
                        if (testObject.has("status") && !testObject.isNull("status")) {
                            status = testObject.getBoolean("status");
                        }

                        if (status) {
                            user.block_status = false;

                            if (getActivity() != null) {
                                // The view reload and the toast must run on the UI thread, and
                                // only while an activity is attached; block_status is already
                                // cleared before that.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadContents();
                                        PhoneController.makeToast(getActivity(), getString(R.string.block_done) + user.username, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for confirmation before unsubscribing or cancelling a request; it is given this
     * fragment and the current user.
     */
    public void showUnsubscribeDialog() {
        if (getActivity() == null) {
            return;
        }

        UnsubscribeCheckingDialog unsubscribeCheckingDialog = new UnsubscribeCheckingDialog(getActivity(), this, user);

        unsubscribeCheckingDialog.show();
        unsubscribeCheckingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(unsubscribeCheckingDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        unsubscribeCheckingDialog.getWindow().setAttributes(params);
    }

    /**
     * Opens profile editing for a result; onActivityResult refetches the user when the editor
     * reports a change.
     */
    private void goEditProfile() {
        Intent intent = new Intent(getContext(), EditProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(intent, EditProfileActivity.EDIT_PROFILE_REQUEST_CODE);
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("go_edit_profile");
    }

    /**
     * Starts the upload flow from the own profile photo and logs the entry point.
     */
    private void goMagazinePageSelector() {
        startActivity(new Intent(getContext(), MagazinePageSelectorActivity.class));
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("click_upload_from_profile");
    }

    /**
     * Subscribes with a JSON POST of the target's id. On success, the new state depends on the
     * target's level, and the header is redrawn from the changed user.
     */
    private void subscribeUser(final User user) {
        JSONObject rUserIdJson = new JSONObject();

        try {
            rUserIdJson.put("r_user_id", user.id);
        } catch (JSONException e) {
            e.printStackTrace();

            return;
        }

        final String requestBody = rUserIdJson.toString();

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(), com.android.volley.Request.Method.POST, "https://app-server.example/" + SUBSCRIBE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject testJson = new JSONObject(response);

                    boolean status = false;
                    if (testJson.has("status") && !testJson.isNull("status")) {
                        status = testJson.getBoolean("status");
                    }

                    // A reply without a true "status" changes nothing and shows no toast; only a
                    // JSON parse error or a network error shows the error toast.
                    if (status) {
                        // Level 1 targets only get a pending request: state 2 and no change to the
                        // subscriber count.
                        if (user.level == 1) {
                            user.subs_state = 2;

                            String toastMessage = getString(R.string.subscribe_requested) + user.username;

                            if (getActivity() != null) {
                                PhoneController.makeToast(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Other targets are subscribed directly: the count goes up by one
                            // locally and the state becomes 1.
                            user.subscribers_cnt += 1;
                            user.subs_state = 1;

                            String toastMessage = getString(R.string.subscribe_done) + user.username;

                            if (getActivity() != null) {
                                PhoneController.makeToast(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // The event is logged only after a successful reply, unlike blockUser,
                        // which logs when it queues the request.
                        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("subscribe");

                        loadBasicInfo();
                    }
                } catch (JSONException e) {
                    if (getActivity() != null) {
                        PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                    }
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) {
                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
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
        });
    }

    /**
     * Removes a subscription or a pending request with an OkHttp DELETE. The local state is
     * changed only after the server returns "status" true.
     */
    public void unsubscribeUser(final User targetUser) {
        OkHttpClient client = new OkHttpClient();

        FormBody body = new FormBody.Builder()
                .add("r_user_id", String.valueOf(targetUser.id))
                .build();

        Request request = new Request.Builder()
                .url("https://app-server.example/" + SUBSCRIBE_URL)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getContext()).getToken())
                .delete(body)
                .build();

        // Both outcomes post their UI work to the main thread, because OkHttp calls back on a
        // background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();

                    if (responseBody != null) {
                        JSONObject testObject = new JSONObject(responseBody.string());

                        boolean status = false;
                        if (testObject.has("status") && !testObject.isNull("status")) {
                            status = testObject.getBoolean("status");
                        }

                        // The state change and redraw happen inside runOnUiThread, so when no
                        // activity is attached the server change is made but the local user is not
                        // updated.
                        if (status) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // From state 1 the count drops by one and is clamped at
                                        // zero, e.g. 0 - 1 = -1 becomes 0, then the state returns
                                        // to 0.
                                        if (targetUser.subs_state == 1) {
                                            targetUser.subscribers_cnt -= 1;
                                            if (targetUser.subscribers_cnt < 0) {
                                                targetUser.subscribers_cnt = 0;
                                            }

                                            targetUser.subs_state = 0;

                                            String toastMessage = getString(R.string.unsubscribe_done) + targetUser.username;

                                            if (getActivity() != null) {
                                                PhoneController.makeToast(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (targetUser.subs_state == 2) {
                                            // A pending request (state 2) is cancelled by going
                                            // back to 0 without touching the subscriber count.
                                            targetUser.subs_state = 0;

                                            if (getActivity() != null) {
                                                PhoneController.makeToast(getActivity(), getString(R.string.subscribe_request_canceled), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        // A state other than 1 or 2 still logs the event and
                                        // redraws, but shows no toast.
                                        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("unsubscribe");

                                        loadBasicInfo();
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens settings for a result so onActivityResult can refetch the user if something changed.
     */
    public void goSettings() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(intent, SettingsActivity.SETTINGS_REQUEST_CODE);
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("go_settings");
    }

    /**
     * Opens the subscribers or subscribing list in StackedActivity. It passes the host's current
     * tab and both counts from the displayed user, so the list can show them without a new fetch.
     */
    private void goSubscribeUserListStackedActivity(int userId, int subscribeType) {
        Intent intent = new Intent(getActivity(), StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.SUBSCRIBE_LIST_TYPE);
        intent.putExtra("magg activated tab tag", getCurrentTab());
        intent.putExtra("magg user id tag", userId);
        intent.putExtra("magg subscribe type tag", subscribeType);
        intent.putExtra("magg subscribers count tag", user.subscribers_cnt);
        intent.putExtra("magg subscribing count tag", user.subscribings_cnt);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);

        // Type 0 is logged as subscribers and type 1 as subscribing; any other type logs nothing.
        if (subscribeType == 0) {
            FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("go_subscribers");
        } else if (subscribeType == 1) {
            FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("go_subscribing");
        }
    }

    /**
     * Highlights the chosen tab at full alpha and dims the other to 0.3 on both the inline and the
     * sticky bars, then slides each indicator by animating the width of the spacer before it.
     */
    private void activateTab(int tab) {
        if (tab == MY_PAGES_TAB) {
            profileMyPagesText.setAlpha(1.0F);
            profileScrappedText.setAlpha(0.3F);

            // The spacer width centres the indicator under the first quarter of the screen, e.g.
            // 1080/4 - 60/2 = 240 px.
            int tabStart = screenWidth/4 - getResources().getDimensionPixelSize(R.dimen.profile_page_tab_selected_bar_width)/2;
            viewChangeWidthAnimation(profilePageTabBarPadding, tabStart);

            profileMyPagesScrolledText.setAlpha(1.0F);
            profileScrappedScrolledText.setAlpha(0.3F);

            viewChangeWidthAnimation(profilePageTabBarScrolledPadding, tabStart);
        } else if (tab == MAGAZINES_TAB) {
            profileMyPagesText.setAlpha(0.3F);
            profileScrappedText.setAlpha(1.0F);

            // For the second tab the centre is three quarters across, e.g. 1080*3/4 - 30 = 780 px.
            int tabStart3 = screenWidth*3/4 - getResources().getDimensionPixelSize(R.dimen.profile_page_tab_selected_bar_width)/2;
            viewChangeWidthAnimation(profilePageTabBarPadding, tabStart3);

            profileMyPagesScrolledText.setAlpha(0.3F);
            profileScrappedScrolledText.setAlpha(1.0F);

            viewChangeWidthAnimation(profilePageTabBarScrolledPadding, tabStart3);
        }
    }

    /**
     * Animates a view's width over 150 ms from its current measured width to the target, writing
     * LayoutParams.width on each frame.
     */
    private void viewChangeWidthAnimation(final View view, int length) {
        ValueAnimator animator = ValueAnimator.ofInt(view.getMeasuredWidth(), length);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int)valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = value;

                view.setLayoutParams(layoutParams);
            }
        });

        animator.setDuration(150);
        animator.start();
    }

    /**
     * Sets the initial spacer widths for the first tab and installs the refresh, scroll and layout
     * listeners.
     */
    private void setLayout() {
        ViewGroup.LayoutParams layoutParams = profilePageTabBarPadding.getLayoutParams();
        // Same first-quarter formula as activateTab, so the indicator starts under the first tab
        // before any animation.
        layoutParams.width = screenWidth/4 - getResources().getDimensionPixelSize(R.dimen.profile_page_tab_selected_bar_width)/2;
        profilePageTabBarPadding.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParamsScrolled = profilePageTabBarScrolledPadding.getLayoutParams();
        layoutParamsScrolled.width = screenWidth/4 - getResources().getDimensionPixelSize(R.dimen.profile_page_tab_selected_bar_width)/2;
        profilePageTabBarScrolledPadding.setLayoutParams(layoutParamsScrolled);

        // Outside the main screen the upper bar is hidden, and the sticky tab bar's top margin is
        // set to zero.
        if (!isFromMain) {
            profileUpperBar.setVisibility(View.GONE);

            RelativeLayout.LayoutParams scrolledTabLayoutParams = (RelativeLayout.LayoutParams)profileScrolledTabLayout.getLayoutParams();
            scrolledTabLayoutParams.topMargin = 0;
        }

        // Sets the same scroll-to-top click handler that setButtons sets again later.
        profileUpperBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });

        profileRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorPrimaryDark,
                R.color.colorAccent);

        // Pull-to-refresh reloads the user and both tab lists; getUser's callbacks stop the
        // spinner.
        profileRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadContents();
            }
        });

        // Runs on every scroll change: it keeps the position within the current tab, loads more at
        // the bottom, records the offset and switches the sticky bar and title.
        profileScroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The upper part's height comes from its LayoutParams, and each tab's height from
                // its child fragment; a missing fragment counts as 0.
                int upperHeight = profileUpperLayout.getLayoutParams().height;
                int myPagesHeight = 0;
                int magazinesHeight = 0;
                if (profileMyPagesFragment != null) {
                    myPagesHeight = profileMyPagesFragment.getRecyclerHeight();
                }
                if (profileMagazinesFragment != null) {
                    magazinesHeight = profileMagazinesFragment.getRecyclerHeight();
                }

                int totalHeight;

                // Keep the scroll position within the content of the current tab
                if (profilePagePager != null) {
                    // Example: upper 600 + list 1500 = 2100, so a scrollY of 2300 is snapped back
                    // to 2100; the other tab's list height is ignored.
                    int currentItem = profilePagePager.getCurrentItem();
                    switch (currentItem) {
                        case MY_PAGES_TAB:
                            totalHeight = upperHeight + myPagesHeight;
                            if (scrollY > totalHeight) {
                                profileScroller.scrollTo(0, totalHeight);
                            }
                            Log.d("magg_logging_tag", scrollY + ", " + totalHeight);
                            break;
                        case MAGAZINES_TAB:
                            totalHeight = upperHeight + magazinesHeight;
                            if (scrollY > totalHeight) {
                                profileScroller.scrollTo(0, totalHeight);
                            }
                            Log.d("magg_logging_tag", scrollY + ", " + totalHeight);
                            break;
                    }
                }

                // When the view cannot scroll further down, the visible tab's fragment is asked to
                // load more items.
                if (!profileScroller.canScrollVertically(1)) {
                    int currentItem = profilePagePager.getCurrentItem();
                    switch (currentItem) {
                        case MY_PAGES_TAB:
                            profileMyPagesFragment.loadMoreContents();
                            break;
                        case MAGAZINES_TAB:
                            profileMagazinesFragment.loadMoreContents();
                            break;
                    }
                }

                // Stored for updateScrollHeight, which clamps against it when the page changes.
                currentScrollHeight = scrollY;

                Log.d("magg_logging_tag", scrollX + ", " + scrollY + ", " + oldScrollX + ", " + oldScrollY + ", " + profileScrollLimitHeight);

                // Past the limit computed in the layout listener, the sticky tab bar is shown, and
                // the title switches to the username in either host activity.
                if (scrollY >= profileScrollLimitHeight) {
                    profileScrolledTabLayout.setVisibility(View.VISIBLE);

                    if (getActivity() != null) {
                        // The host is identified by its simple class name: in MainActivity the
                        // fragment's own title view is used, in StackedActivity the activity's
                        // title.
                        String activity = getActivity().getClass().getSimpleName();

                        if (activity.equals("MainActivity")) {
                            profileUpperTitle.setText(user.username);
                        } else if (activity.equals("StackedActivity")) {
                            ((StackedActivity)getActivity()).setTitle(user.username);
                        }
                    }
                } else {
                    // Above the limit, the sticky bar is hidden and the title goes back to the
                    // generic profile string.
                    profileScrolledTabLayout.setVisibility(View.INVISIBLE);

                    if (getActivity() != null) {
                        String activity = getActivity().getClass().getSimpleName();

                        if (activity.equals("MainActivity")) {
                            profileUpperTitle.setText(getString(R.string.profile));
                        } else if (activity.equals("StackedActivity")) {
                            ((StackedActivity)getActivity()).setTitle(getString(R.string.profile));
                        }
                    }
                }
            }
        });

        // The listener stays registered, so the limit is recomputed on each layout pass, e.g.
        // after the about text or link row changes height.
        profileUpperLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                profileUpperHeight = profileUpperLayout.getMeasuredHeight();
                // Subtracting the tab bar dimension makes the sticky bar appear as the inline tab
                // bar reaches the top edge.
                profileScrollLimitHeight = profileUpperHeight - getResources().getDimensionPixelSize(R.dimen.profile_page_tab_with_bar);
            }
        });
    }

    /**
     * Applies the scroll clamp when the page changes, using the last recorded offset instead of a
     * live scroll event.
     */
    private void updateScrollHeight(int tab) {
        // The base height here is read from the content layout's LayoutParams, while the scroll
        // listener uses the upper layout's.
        int upperHeight = profileContentLayout.getLayoutParams().height;

        ProfileMyPagesFragment myPagesFragment = profileMyPagesFragment;
        int myPagesHeight = 0;
        if (myPagesFragment != null) {
            myPagesHeight = myPagesFragment.getRecyclerHeight();
        }

        ProfileMagazinesFragment profileMagazinesFragment = this.profileMagazinesFragment;
        int magazinesHeight = 0;
        if (profileMagazinesFragment != null) {
            magazinesHeight = profileMagazinesFragment.getRecyclerHeight();
        }

        int totalHeight;

        // Only the two known tab indices are handled; any other position leaves the scroll
        // unchanged.
        if (profilePagePager != null) {
            switch (tab) {
                case MY_PAGES_TAB:
                    totalHeight = upperHeight + myPagesHeight;
                    Log.d("123123", currentScrollHeight + ", " + totalHeight);
                    if (currentScrollHeight > totalHeight) {
                        profileScroller.scrollTo(0, totalHeight);
                    }
                    break;
                case MAGAZINES_TAB:
                    totalHeight = upperHeight + magazinesHeight;
                    if (currentScrollHeight > totalHeight) {
                        profileScroller.scrollTo(0, totalHeight);
                    }
                    break;
            }
        }
    }

    /**
     * Creates the two tab fragments with the user, its id and the screen width; their order sets
     * positions 0 and 1.
     */
    private void setPager() {
        profileMyPagesFragment = ProfileMyPagesFragment.newInstance(user, user.id, screenWidth);
        profileMagazinesFragment = ProfileMagazinesFragment.newInstance(user, user.id, screenWidth);

        List<Fragment> fragments = new Vector<>();
        fragments.add(profileMyPagesFragment);
        fragments.add(profileMagazinesFragment);

        profilePageAdapter = new CustomPagerAdapter(getChildFragmentManager(), fragments);

        profilePagePager.setAdapter(profilePageAdapter);
        // With only two pages, a limit of 2 keeps both child fragments alive, so their heights and
        // load flags stay available.
        profilePagePager.setOffscreenPageLimit(2);

        // Selection by swipe or by tab tap goes through here, which highlights the tab, clamps the
        // scroll and logs the switch.
        profilePagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                activateTab(position);

                updateScrollHeight(position);

                if (position == 0) {
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("switch_my_pages_tab");
                } else if (position == 1) {
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("switch_magazine_tab");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Passes the own user's photo to whichever known host activity holds the bottom tab bar; other
     * hosts are ignored.
     */
    private void updateTabProfilePhoto() {
        if (getActivity() == null) {
            return;
        }

        String activity = getActivity().getClass().getSimpleName();

        if (activity.equals("MainActivity")) {
            ((MainActivity)getActivity()).changeProfilePhoto(user.profile_image);
        } else if (activity.equals("StackedActivity")) {
            ((StackedActivity)getActivity()).changeProfilePhoto(user.profile_image);
        }
    }

    /**
     * Asks the host activity for its current tab. It returns 3 when there is no activity or the
     * host is neither of the two known types.
     */
    public int getCurrentTab() {
        int currentTab = 3;

        if (getActivity() == null) {
            return currentTab;
        }

        String activity = getActivity().getClass().getSimpleName();

        if (activity.equals("MainActivity")) {
            currentTab = ((MainActivity)getActivity()).getCurrentTab();
        } else if (activity.equals("StackedActivity")) {
            currentTab = ((StackedActivity)getActivity()).getCurrentTab();
        }

        return currentTab;
    }

    public boolean isMine() {
        return isMine;
    }

    /**
     * Reads the screen size once in onCreateView; the height is stored but only the width is used
     * for layout here.
     */
    private void getScreenInfo() {
        screenWidth = ScreenInfo.getScreenWidth(getActivity());
        screenHeight = ScreenInfo.getScreenHeight(getActivity());
    }

    /**
     * True only when the user fetch succeeded and both child fragments report their lists loaded;
     * a missing fragment counts as not loaded.
     */
    private boolean isLoaded() {
        boolean loaded = false;

        if (profileMyPagesFragment == null) {
            return loaded;
        }

        if (profileMagazinesFragment == null) {
            return loaded;
        }

        if (isUserLoaded && profileMyPagesFragment.isPagesLoaded && profileMagazinesFragment.isMagazinesLoaded) {
            loaded = true;
        }

        return loaded;
    }

    /**
     * Runs a pending refresh for the own profile: it needs the stored update flag and a fully
     * loaded screen. It scrolls up, reloads and then clears the flag so it runs once.
     */
    private void updateData() {
        if (!isMine) {
            return;
        }

        // If loading is still under way the flag is kept, so a later onResume or visibility change
        // retries.
        if (InfoSaver.getInstance(getContext()).getHaveToUpdateProfile() && isLoaded()) {
            scrollToTop();
            loadContents();
            InfoSaver.getInstance(getContext()).deleteHaveToUpdateProfile();
        }
    }

    /**
     * Shows the upload panel and bar unless the user already closed the panel.
     */
    public void showUploadProcess() {
        if (hidingProgress) {
            return;
        }

        videoUploadProcessLayout.setVisibility(View.VISIBLE);
        videoUploadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the panel and leaves the progress bar visible; hideUploadProcess below hides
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
     * After the panel was closed, only the bar is kept visible; otherwise the panel is shown again
     * if needed.
     */
    public void setUploadProgressBar(int percent) {
        if (hidingProgress) {
            videoUploadProgressBar.setVisibility(View.VISIBLE);
        } else {
            showUploadProcess();
        }

        // The percent is passed straight to the ProgressBar, which uses its own max.
        videoUploadProgressBar.setProgress(percent);
    }

    /**
     * The status text is updated only while the panel has not been closed; after that, only the
     * bar is kept visible.
     */
    public void showUploadProgress(String status) {
        if (hidingProgress) {
            videoUploadProgressBar.setVisibility(View.VISIBLE);
        } else {
            showUploadProcess();

            if (videoUploadProcessText != null) {
                videoUploadProcessText.setText(status);
            }
        }
    }

    /**
     * Checks for a pending profile update whenever a pager or tab host reports the fragment as
     * visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            updateData();
        }
    }

    /**
     * Also checks on resume, which covers returning from another activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the user is fetched again, not the tab lists.
        if (requestCode == SettingsActivity.SETTINGS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Both request codes refetch the user only when the result is OK, data is
                    // present and the changed flag is true; a missing extra defaults to false.
                    boolean infoHasChanged = data.getBooleanExtra("magg info has changed tag", false);

                    if (infoHasChanged) {
                        getUser();
                    }
                }
            }
        } else if (requestCode == EditProfileActivity.EDIT_PROFILE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    boolean infoHasChanged = data.getBooleanExtra("magg info has changed tag", false);

                    if (infoHasChanged) {
                        getUser();
                    }
                }
            }
        }
    }
}
