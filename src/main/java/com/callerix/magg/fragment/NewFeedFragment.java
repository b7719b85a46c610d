/*
 * Drives a vertically paged feed of posts, plus the comment list of whichever post is on screen.
 * Pages come either from a server feed request, with cursor paging toward older posts, or from a
 * list passed in through the fragment arguments. When a page is selected, video playback moves
 * from the previous page to the new one, the comment state is reset, and more posts are fetched
 * when the last page is reached. Comment, block, report, hide, delete and pin actions all work on
 * the current pager position. Results are sent to the host MainActivity or StackedActivity, chosen
 * by its class name.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.adapter.CommentAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Comment;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;
import com.callerix.magg.view.VerticalViewPager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment works in one of two modes, fixed in onCreate: a main feed it loads itself, or a
 * stacked feed showing the pages it was handed, whose further pages come from the handed-in URL.
 */
public class NewFeedFragment extends Fragment {
    private View view;
    private RelativeLayout feedUpperBar;
    private SwipeRefreshLayout feedRefreshLayout;
    private VerticalViewPager feedVerticalPager;
    private RelativeLayout feedLoadFailedLayout;
    private FeedPagerAdapter feedPagerAdapter;

    /**
     * Holds the same list object that the pager adapter is given. Clearing or adding to it here
     * changes what the adapter sees, although the adapter is only told through updatePages.
     */
    private ArrayList<Page> pages = new ArrayList<>();
    public static final String PAGES_TAG = "magg pages tag";
    /**
     * Base URL for fetching more pages when not from the main feed. The cursor and language
     * parameters are added to it with "?" or "&" depending on whether it already has a query.
     */
    private String passedUrl;
    public static final String URL_TAG = "magg url tag";
    /**
     * Cursor state from the last feed response. pageLastId is the cursor_id sent for the next
     * older batch. Each field keeps its old value when a response omits it or sends null.
     */
    private int pageFirstId, pageLastId, pageCount = 0;
    /**
     * pageHasBefore decides whether reaching the last page asks for more. With arguments it starts
     * from the caller's value, and after that it follows each response.
     */
    private boolean pageHasBefore = false, pageHasAfter = false;

    /**
     * Comments of the current page only. The list is cleared on every page change, and a fresh
     * load or a new upload replaces it whole.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    /**
     * Built only when a comment response reports has_before. A later response without it leaves
     * the previous URL in place for getMoreComments.
     */
    public String commentPaginationUrl;
    private int commentFirstId, commentLastId, commentCount = 0;
    public boolean commentHasBefore = false, commentHasAfter = false;
    /**
     * Set true after a comment response parses, and false again when the page changes.
     */
    public boolean isCommentsLoaded = false;

    public static final String HAS_BEFORE_TAG = "magg has before tag";
    public static final String LAST_ID_TAG = "magg last id tag";
    public static final String HAVE_TO_OPEN_COMMENT_TAG = "magg have to open comment tag";
    public static final String POSITION_TAG = "magg position tag";
    /**
     * Position to open at when pages are passed in; kept up to date by onPageSelected afterwards.
     */
    public int currentPosition = 0;
    /**
     * True only for instances created without arguments. It hides the upper bar and skips the
     * network load in getPages when false.
     */
    public boolean isFromMain = true;
    /**
     * When true, the first updatePager schedules the comment panel to open. The flag is then
     * cleared so later updates do not reopen it.
     */
    private boolean haveToOpenComment = false;

    /**
     * Previously selected position, used to pause and release that page's video when another page
     * is selected.
     */
    private int lastPosition = 0;

    /**
     * Sound preference applied to the current page by switchSound; mute and play only set the
     * flag.
     */
    private boolean isPlayingSound = true;

    /**
     * Language choice for admin users: 0 uses the device language, 1 forces ko_KR, 2 forces en_US.
     * Only the admin tap on the upper bar changes it, so for everyone else it stays 0.
     */
    private int mode = 0;

    // Server Url
    private static final String MAGG_ROOT_URL = "https://feed-server.example/";
    public static final String FEED_URL = "api/feed";
    /**
     * Starts with "&" because it is appended to COMMENT_URL plus a feed id, which already opened
     * the query with "?".
     */
    public static final String CURSOR_ID_URL = "&direction=before&cursor_id=";
    public static final String NOTI_URL = "api/noti";
    /**
     * Ends with "feed_id=" so the page id can be concatenated directly, as getComments does.
     */
    public static final String COMMENT_URL = "api/comment?feed_id=";
    public static final String LIKE_URL = "api/like";
    public static final String SCRAP_URL = "api/scrap";
    public static final String UPLOAD_COMMENT_URL = "api/comment";
    public static final String BLOCK_USER_URL = "api/block_user";
    public static final String REPORT_URL = "api/feed/report";
    public static final String HIDE_URL = "api/feed/hide";
    public static final String SEND_BEST_URL = "api/feed/fix";

    public static final int CENTER_LIKE_ANIMATION_DURATION = 400;
    public static final int LIKE_ANIMATION_DURATION = 100;

    /**
     * The no-argument form leaves getArguments null, so isFromMain stays true and the fragment
     * loads the feed from the server.
     */
    public static NewFeedFragment newInstance() {
        return new NewFeedFragment();
    }

    /**
     * Packs a ready list of pages, the start position, the URL used for loading more, and the
     * paging cursor into arguments. Any instance made this way runs in stacked mode. The list is
     * stored as a Serializable, so Page must be serializable.
     */
    public static NewFeedFragment newInstance(ArrayList<Page> pages, int position, String url, boolean hasBefore, int lastId) {
        NewFeedFragment newFeedFragment = new NewFeedFragment();

        Bundle args = new Bundle();
        args.putSerializable(PAGES_TAG, pages);
        args.putInt(POSITION_TAG, position);
        args.putString(URL_TAG, url);
        args.putBoolean(HAS_BEFORE_TAG, hasBefore);
        args.putInt(LAST_ID_TAG, lastId);
        newFeedFragment.setArguments(args);

        return newFeedFragment;
    }

    /**
     * Same as the other argument form, but also asks for the comment panel to open once the pages
     * are shown.
     */
    public static NewFeedFragment newInstance(ArrayList<Page> pages, int position, String url, boolean hasBefore, int lastId, boolean haveToOpenComment) {
        NewFeedFragment newFeedFragment = new NewFeedFragment();

        Bundle args = new Bundle();
        args.putSerializable(PAGES_TAG, pages);
        args.putInt(POSITION_TAG, position);
        args.putString(URL_TAG, url);
        args.putBoolean(HAS_BEFORE_TAG, hasBefore);
        args.putInt(LAST_ID_TAG, lastId);
        args.putBoolean(HAVE_TO_OPEN_COMMENT_TAG, haveToOpenComment);
        newFeedFragment.setArguments(args);

        return newFeedFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Missing keys fall back to defaults: an empty URL, no earlier pages, a last id of -1, and
        // no comment opening. The page list itself has no default and is read as stored.
        if (getArguments() != null) {
            pages = (ArrayList<Page>) getArguments().getSerializable(PAGES_TAG);
            currentPosition = getArguments().getInt(POSITION_TAG);
            passedUrl = getArguments().getString(URL_TAG, "");
            pageHasBefore = getArguments().getBoolean(HAS_BEFORE_TAG, false);
            pageLastId = getArguments().getInt(LAST_ID_TAG, -1);
            haveToOpenComment = getArguments().getBoolean(HAVE_TO_OPEN_COMMENT_TAG, false);
            // Having any arguments at all is what marks the stacked mode; no key is checked for
            // it.
            isFromMain = false;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: setLayout reads isFromMain, and setPager must create the adapter
        // before getPages calls updatePager or clearPages on it.
        view = inflater.inflate(R.layout.fragment_new_feed, container, false);
        feedUpperBar = (RelativeLayout) view.findViewById(R.id.feedUpperBar);
        feedRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.feedRefreshLayout);
        feedVerticalPager = (VerticalViewPager) view.findViewById(R.id.feedVerticalPager);
        feedLoadFailedLayout = (RelativeLayout) view.findViewById(R.id.feedLoadFailedLayout);

        setLayout();
        setButtons();
        setPager();
        getPages();


        return view;
    }

    private void setButtons() {
        feedUpperBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For admins a tap cycles the language mode and announces it with a toast. The
                // feed is not reloaded here; the new mode is used by the next refresh or
                // load-more. For non-admins the tap scrolls back to the first page.
                if (MainActivity.isAdmin(InfoSaver.getInstance(getContext()).getUser())) {
                    // Cycles 0 → 1 → 2 → 0; for example, from mode 2 the increment gives 3, which
                    // is reset to 0.
                    mode++;
                    if (mode == 3) {
                        mode = 0;
                    }

                    if(getActivity()!=null) {
                        if (mode == 0) {
                            PhoneController.makeToast(getActivity(), "Following your phone setting", Toast.LENGTH_SHORT).show();
                        }
                        if (mode == 1) {
                            PhoneController.makeToast(getActivity(), "Showing Korean contents", Toast.LENGTH_SHORT).show();
                        }
                        if (mode == 2) {
                            PhoneController.makeToast(getActivity(), "Showing Global contents", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    scrollToTop();
                }
            }
        });

        feedLoadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the failure panel before retrying. A failed retry shows it again from the
                // request's error handling.
                feedLoadFailedLayout.setVisibility(View.INVISIBLE);
                refreshPages();
            }
        });
    }

    private void setLayout() {
        // Pull-to-refresh goes through refreshPages, the same path the failure panel uses.
        feedRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent);
        feedRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPages();

            }
        });

        // The upper bar, with its language toggle and scroll-to-top tap, is only offered in the
        // main feed.
        if(!isFromMain) {
            feedUpperBar.setVisibility(View.GONE);
        }
    }

    public void refreshPages() {
        // Stops the swipe spinner at once instead of waiting for the response, then logs a
        // refresh_feed analytics event.
        feedRefreshLayout.setRefreshing(false);
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("refresh_feed");
        getPages();
    }

    /**
     * Loads the first batch. In stacked mode it just shows the handed-in pages at the saved
     * position, with no network call, so a refresh there only redraws the same list.
     */
    private void getPages() {
        if(!isFromMain) {
            updatePager(pages);
            feedVerticalPager.setCurrentItem(currentPosition, false);
            feedRefreshLayout.setRefreshing(false);
            return;
        } else {
            // Empties the list and swaps in a new adapter before the request, so old pages vanish
            // at once and the response appends to an empty list.
            clearPages();
        }

        String url = MAGG_ROOT_URL + FEED_URL;
        // Builds the only query parameter of the first request. For example, an admin in mode 1
        // requests FEED_URL?lang=ko_KR, while a non-admin always gets the device language from
        // StringConverter.
        if (MainActivity.isAdmin(InfoSaver.getInstance(getContext()).getUser())) {
            if(mode == 0){
                url += "?lang=" + StringConverter.getLanguage(getContext());
            } else if(mode == 1) {
                url += "?lang=" + "ko_KR";
            } else if(mode == 2) {
                url += "?lang=" + "en_US";
            }
        } else {
            url += "?lang=" + StringConverter.getLanguage(getContext());
        }

        // Goes through the shared Volley request queue. Both listeners run on the main thread, so
        // they can touch views directly.
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getContext(),
                        com.android.volley.Request.Method.GET,
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject pageJsonObject = new JSONObject(response);
                                    // Each paging field is taken only when present and not null;
                                    // otherwise the value from the previous response stays.
                                    if (pageJsonObject.has("total_count") && !pageJsonObject.isNull("total_count"))
                                        pageCount = pageJsonObject.getInt("total_count");
                                    if (pageJsonObject.has("has_before") && !pageJsonObject.isNull("has_before"))
                                        pageHasBefore = pageJsonObject.getBoolean("has_before");
                                    if (pageJsonObject.has("has_after") && !pageJsonObject.isNull("has_after"))
                                        pageHasAfter = pageJsonObject.getBoolean("has_after");
                                    if (pageJsonObject.has("first_id") && !pageJsonObject.isNull("first_id"))
                                        pageFirstId = pageJsonObject.getInt("first_id");
                                    if (pageJsonObject.has("last_id") && !pageJsonObject.isNull("last_id"))
                                        pageLastId = pageJsonObject.getInt("last_id");

                                    // A missing "data" array throws JSONException. That case, like
                                    // any other parse failure, shows an error toast and the
                                    // failure panel.
                                    JSONArray jsonArray = pageJsonObject.getJSONArray("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        Page post = JsonParser.getPage(jsonObject);

                                        pages.add(post);
                                    }
                                    // The new pages are already in the list; updatePager pushes it
                                    // to the adapter and may trigger the pending comment opening.
                                    updatePager(pages);
                                } catch (JSONException e) {
                                    if(getActivity()!=null){
                                        PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                                    }
                                    e.printStackTrace();
                                    feedLoadFailedLayout.setVisibility(View.VISIBLE);
                                }
                                // Runs after both success and parse failure, so the spinner never
                                // stays on after a reply.
                                feedRefreshLayout.setRefreshing(false);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network or server errors show the tap-to-retry panel.
                                feedLoadFailedLayout.setVisibility(View.VISIBLE);
                                feedRefreshLayout.setRefreshing(false);
                            }
                        }
                ));
    }

    /**
     * Fetches the next older batch with direction=before and the last known cursor. It is called
     * from onPageSelected when the last page is reached and pageHasBefore is true.
     */
    private void getMorePages() {
        String url = "";
        // The main feed builds its own URL, so "?" already opens the query. The stacked feed
        // reuses the caller's URL and picks "?" or "&" to match.
        if (isFromMain) {
            url = MAGG_ROOT_URL + FEED_URL + "?cursor_id=" + pageLastId + "&direction=before";
        } else {
            if(passedUrl.contains("?")) {
                url = passedUrl + "&cursor_id=" + pageLastId + "&direction=before";
            } else {
                url = passedUrl + "?cursor_id=" + pageLastId + "&direction=before";
            }
        }

        // Unlike getPages, this does not check for admin. It relies on mode staying 0 for other
        // users, which adds the device language.
        if(mode == 0){
            url += "&lang=" + StringConverter.getLanguage(getContext());
        } else if(mode == 1) {
            url += "&lang=" + "ko_KR";
        } else if (mode == 2) {
            url += "&lang=" + "en_US";
        }

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getContext(),
                        com.android.volley.Request.Method.GET,
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject pageJsonObject = new JSONObject(response);
                                    if (pageJsonObject.has("total_count") && !pageJsonObject.isNull("total_count"))
                                        pageCount = pageJsonObject.getInt("total_count");
                                    if (pageJsonObject.has("has_before") && !pageJsonObject.isNull("has_before"))
                                        pageHasBefore = pageJsonObject.getBoolean("has_before");
                                    if (pageJsonObject.has("has_after") && !pageJsonObject.isNull("has_after"))
                                        pageHasAfter = pageJsonObject.getBoolean("has_after");
                                    if (pageJsonObject.has("first_id") && !pageJsonObject.isNull("first_id"))
                                        pageFirstId = pageJsonObject.getInt("first_id");
                                    if (pageJsonObject.has("last_id") && !pageJsonObject.isNull("last_id"))
                                        pageLastId = pageJsonObject.getInt("last_id");

                                    JSONArray jsonArray = pageJsonObject.getJSONArray("data");
                                    // The loop appends the batch in order. For example, with 10
                                    // pages and 3 new items, i runs 11 to 13 and reads indexes
                                    // 11-10-1=0, 1 and 2.
                                    int size = pages.size();
                                    for (int i = size + 1; i <= size + jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i - size - 1);
                                        Page post = JsonParser.getPage(jsonObject);

                                        pages.add(post);
                                    }
                                    // Parse failures are only logged here, and the pages already
                                    // shown stay untouched.
                                    updatePager(pages);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            // A failed load-more is dropped silently; it is tried again only when
                            // the last page is selected anew.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }
                ));
    }

    /**
     * Builds a new adapter rather than emptying the old one, so fragments held by the previous
     * adapter are not reused for the new list.
     */
    private void clearPages() {
        pages.clear();
        feedPagerAdapter = new FeedPagerAdapter(getChildFragmentManager(), pages);
        feedVerticalPager.setAdapter(feedPagerAdapter);
    }

    /**
     * Makes the given list the fragment's own list, then hands it to the adapter.
     */
    private void updatePager(ArrayList<Page> pages) {
        this.pages = pages;
        feedPagerAdapter.updatePages(pages);

        // The 500 ms delay gives the pager time to attach the current page before the host
        // activity is asked to open comments.
        if (haveToOpenComment) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openCommentLayout();
                    haveToOpenComment = false;
                }
            }, 500);
        }
    }

    /**
     * Swaps in an updated copy of a post, matched by its code. Null entries are skipped, and only
     * the first match is replaced. Only the list is changed here; the adapter is not notified by
     * this method.
     */
    public void replacePage(Page postResult) {
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (page != null) {
                if (!page.code.equals(postResult.code)) {
                    continue;
                }
            } else {
                continue;
            }

            pages.set(i, postResult);
            break;
        }
    }

    /**
     * Does nothing once the fragment is detached from its activity.
     */
    private void openCommentLayout() {
        if(getActivity() == null) {
            return;
        }

        String activityName = getActivity().getClass().getSimpleName();
        // The host is told apart by its simple class name, and only MainActivity and
        // StackedActivity are handled. If a slider panel is open, that panel is closed instead of
        // the comments being opened.
        if (activityName.equals("MainActivity")) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity.isSliderLayoutOpened())
                mainActivity.closeSliderLayout();
            else
                mainActivity.openCommentLayout();
        } else if (activityName.equals("StackedActivity")) {
            StackedActivity stackedActivity = (StackedActivity) getActivity();
            if (stackedActivity.isSliderLayoutOpened())
                stackedActivity.closeSliderLayout();
            else
                stackedActivity.openCommentLayout();
        }
    }

    /**
     * Used after a removal to show a rebuilt list and jump straight to a given index without
     * animation.
     */
    private void updatePager(ArrayList<Page> pages, int position) {
        this.pages = pages;
        feedPagerAdapter.updatePages(pages);
        feedVerticalPager.setCurrentItem(position, false);
    }

    /**
     * Wires the pager. Page changes drive video hand-over, comment reset, the swipe-refresh lock
     * and load-more.
     */
    private void setPager() {
        feedPagerAdapter = new FeedPagerAdapter(getChildFragmentManager(), pages);
        feedVerticalPager.setAdapter(feedPagerAdapter);
        // Scrolling is slowed by a factor of 3, and up to 3 pages on each side are kept alive, so
        // neighbouring videos stay prepared.
        feedVerticalPager.setScrollDurationFactor(3.0);
        feedVerticalPager.setOffscreenPageLimit(3);
        feedVerticalPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Comments belong to one page, so they are cleared before anything else on every
                // selection.
                removeAllComments();

                // Pull-to-refresh works only on the first page; on any other page a vertical swipe
                // has to page the pager, not refresh it.
                if (position == 0) {
                    feedRefreshLayout.setEnabled(true);
                } else {
                    feedRefreshLayout.setEnabled(false);
                }

                // The previous page's video is paused and released before the new one plays, so at
                // most one page plays at a time. The null checks cover pages whose fragment the
                // adapter no longer holds.
                FeedPageFragment lastFragment = feedPagerAdapter.getFragment(lastPosition);
                if (lastFragment != null) {
                    lastFragment.pauseVideo();
                    lastFragment.releaseVideo();
                }
                FeedPageFragment currentFragment = feedPagerAdapter.getFragment(position);
                if (currentFragment != null) {
                    currentFragment.playVideo();
                    currentFragment.updatePage();
                }

                // Both trackers move to the new position, so the next selection releases this
                // page's video.
                currentPosition = position;
                lastPosition = position;

                // Reaching the final page, for example index 9 of 10, starts the next older batch
                // when the server said more exist.
                if (position == pages.size() - 1) {
                    if (pageHasBefore) {
                        getMorePages();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Resets every comment counter and flag, then pushes the empty list to the host. This runs
     * before the detached check so the fields are always reset. It then tells the host that
     * comments are loading.
     */
    private void removeAllComments() {
        comments.clear();
        commentCount = 0;
        commentHasBefore = false;
        commentHasAfter = false;
        // updateComments only stores the list when detached and forwards it only to
        // StackedActivity.
        updateComments(comments);
        isCommentsLoaded = false;

        if(getActivity() == null) {
            return;
        }

        String activityName = getActivity().getClass().getSimpleName();
        if (activityName.equals("MainActivity")) {
            ((MainActivity) getActivity()).loadingComments();
        } else if (activityName.equals("StackedActivity")) {
            ((StackedActivity) getActivity()).loadingComments();
        }
    }

    /**
     * Before onCreateView there is no pager, and the sentinel -11 is returned instead of a
     * position.
     */
    public int getCurrentPosition() {
        if (feedVerticalPager == null)
            return -11;

        return feedVerticalPager.getCurrentItem();
    }

    public void scrollToTop() {
        if (feedVerticalPager != null)
            feedVerticalPager.setCurrentItem(0, true);
    }

    /**
     * Returns null for an empty list. Otherwise it indexes by the pager's current item, which
     * relies on the list and pager staying in step.
     */
    public Page getCurrentPage() {
        if (pages.size() == 0)
            return null;
        return pages.get(feedVerticalPager.getCurrentItem());
    }

    /**
     * Null when there is no current page; otherwise the post's author.
     */
    public User getCurrentUser() {
        if (getCurrentPage() == null)
            return null;
        return getCurrentPage().user;
    }

    /**
     * The adapter may return null for a position whose fragment it does not hold, and callers
     * check for that.
     */
    public FeedPageFragment getCurrentFragment() {
        return feedPagerAdapter.getFragment(feedVerticalPager.getCurrentItem());
    }

    /**
     * The adapter check comes first because getCurrentFragment would use a null adapter; each
     * video call below is skipped when either is missing.
     */
    public void playVideo() {
        if (feedPagerAdapter != null && getCurrentFragment() != null)
            getCurrentFragment().playVideo();
    }

    public void resumeVideo() {
        if (feedPagerAdapter != null && getCurrentFragment() != null)
            getCurrentFragment().resumeVideo();
    }

    public void pauseVideo() {
        if (feedPagerAdapter != null && getCurrentFragment() != null)
            getCurrentFragment().pauseVideo();
    }

    public void releaseVideo() {
        if (feedPagerAdapter != null && getCurrentFragment() != null)
            getCurrentFragment().releaseVideo();
    }

    /**
     * Loads the first batch of comments for the current page and replaces the local list. It uses
     * getCurrentPage().id when building the URL, so it assumes a current page exists. A failed
     * request is ignored.
     */
    public void getComments() {
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getContext(),
                        com.android.volley.Request.Method.GET,
                        MAGG_ROOT_URL + COMMENT_URL + getCurrentPage().id,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // Cleared before parsing, so a parse error leaves an empty
                                    // list; the host only learns of it through a later update.
                                    comments.clear();

                                    JSONObject commentJsonObject = new JSONObject(response);
                                    if (commentJsonObject.has("total_count") && !commentJsonObject.isNull("total_count"))
                                        commentCount = commentJsonObject.getInt("total_count");
                                    if (commentJsonObject.has("has_before") && !commentJsonObject.isNull("has_before"))
                                        commentHasBefore = commentJsonObject.getBoolean("has_before");
                                    if (commentJsonObject.has("has_after") && !commentJsonObject.isNull("has_after"))
                                        commentHasAfter = commentJsonObject.getBoolean("has_after");
                                    if (commentJsonObject.has("first_id") && !commentJsonObject.isNull("first_id"))
                                        commentFirstId = commentJsonObject.getInt("first_id");
                                    if (commentJsonObject.has("last_id") && !commentJsonObject.isNull("last_id"))
                                        commentLastId = commentJsonObject.getInt("last_id");

                                    // For example, page id 42 and last id 17 give COMMENT_URL42
                                    // followed by CURSOR_ID_URL17, that is
                                    // api/comment?feed_id=42&direction=before&cursor_id=17 after
                                    // the root URL.
                                    if (commentHasBefore) {
                                        commentPaginationUrl = MAGG_ROOT_URL + COMMENT_URL + getCurrentPage().id + CURSOR_ID_URL + commentLastId;
                                    }

                                    JSONArray jsonArray = commentJsonObject.getJSONArray("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        Comment comment = JsonParser.getComment(jsonObject);

                                        comments.add(comment);
                                    }

                                    updateComments(comments);
                                    // The current page's comment button reflects whether this
                                    // batch had any comments.
                                    updateCommentIcon(comments.size() > 0);

                                    // Set only after a full parse, so callers can tell a finished
                                    // load from one in flight or failed.
                                    isCommentsLoaded = true;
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
     * Requests the next older batch using commentPaginationUrl, which must have been set by an
     * earlier comment response. The new comments are appended to the local list.
     */
    public void getMoreComments() {
        if (getCurrentPage() == null)
            return;

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getContext(),
                        com.android.volley.Request.Method.GET,
                        commentPaginationUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject commentJsonObject = new JSONObject(response);
                                    if (commentJsonObject.has("total_count") && !commentJsonObject.isNull("total_count"))
                                        commentCount = commentJsonObject.getInt("total_count");
                                    if (commentJsonObject.has("has_before") && !commentJsonObject.isNull("has_before"))
                                        commentHasBefore = commentJsonObject.getBoolean("has_before");
                                    if (commentJsonObject.has("has_after") && !commentJsonObject.isNull("has_after"))
                                        commentHasAfter = commentJsonObject.getBoolean("has_after");
                                    if (commentJsonObject.has("first_id") && !commentJsonObject.isNull("first_id"))
                                        commentFirstId = commentJsonObject.getInt("first_id");
                                    if (commentJsonObject.has("last_id") && !commentJsonObject.isNull("last_id"))
                                        commentLastId = commentJsonObject.getInt("last_id");

                                    // The cursor URL is rebuilt from the newest last_id, so
                                    // repeated calls walk further back.
                                    if (commentHasBefore) {
                                        commentPaginationUrl = MAGG_ROOT_URL + COMMENT_URL + getCurrentPage().id + CURSOR_ID_URL + commentLastId;
                                    }

                                    JSONArray jsonArray = commentJsonObject.getJSONArray("data");

                                    // Before new items are added, the adapter's last entry is
                                    // removed and the removal reported at its old index. For
                                    // example, with 21 entries, index 20 is removed and
                                    // notifyItemRemoved(20) is sent.
                                    CommentAdapter commentAdapter = getCommentAdapter();
                                    if (commentAdapter != null) {
                                        commentAdapter.comments.remove(commentAdapter.comments.size() - 1);
                                        commentAdapter.notifyItemRemoved(commentAdapter.comments.size());
                                    }

                                    // Same index arithmetic as getMorePages: with 20 comments and
                                    // 5 new ones, JSON indexes 0 to 4 are appended in order.
                                    int size = comments.size();
                                    for (int i = size + 1; i <= size + jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i - size - 1);
                                        Comment comment = JsonParser.getComment(jsonObject);

                                        comments.add(comment);
                                    }

                                    // Only StackedActivity receives the grown list through
                                    // changeAddedComments; other hosts only have the fragment's
                                    // list updated.
                                    updateMoreComments(comments);

                                    isCommentsLoaded = true;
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
     * Posts a top-level comment as a JSON body with the page id and text. The response is treated
     * as the page's full first comment batch and replaces the local list.
     */
    public void uploadComment(final String commentString) {
        if (getCurrentPage() == null)
            return;


        // Built before queueing so the anonymous request can capture the final body string. A JSON
        // failure here aborts without sending anything.
        JSONObject paramsObject = new JSONObject();
        final String requestBody;
        try {
            paramsObject.put("feed_id", getCurrentPage().id);
            paramsObject.put("content", commentString);

            requestBody = paramsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The anonymous subclass supplies a raw JSON body in place of form parameters; see getBody
        // and getBodyContentType.
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getContext(),
                        com.android.volley.Request.Method.POST,
                        MAGG_ROOT_URL + UPLOAD_COMMENT_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // The reply replaces the list instead of appending the new
                                    // comment, so counts and cursors come fresh from the server.
                                    comments.clear();

                                    JSONObject commentJsonObject = new JSONObject(response);
                                    if (commentJsonObject.has("total_count") && !commentJsonObject.isNull("total_count"))
                                        commentCount = commentJsonObject.getInt("total_count");
                                    if (commentJsonObject.has("has_before") && !commentJsonObject.isNull("has_before"))
                                        commentHasBefore = commentJsonObject.getBoolean("has_before");
                                    if (commentJsonObject.has("has_after") && !commentJsonObject.isNull("has_after"))
                                        commentHasAfter = commentJsonObject.getBoolean("has_after");
                                    if (commentJsonObject.has("first_id") && !commentJsonObject.isNull("first_id"))
                                        commentFirstId = commentJsonObject.getInt("first_id");
                                    if (commentJsonObject.has("last_id") && !commentJsonObject.isNull("last_id"))
                                        commentLastId = commentJsonObject.getInt("last_id");
                                    if (commentHasBefore) {
                                        commentPaginationUrl = MAGG_ROOT_URL + COMMENT_URL + getCurrentPage().id + CURSOR_ID_URL + commentLastId;
                                    }

                                    JSONArray jsonArray = commentJsonObject.getJSONArray("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        Comment comment = JsonParser.getComment(jsonObject);

                                        comments.add(comment);
                                    }

                                    updateComments(comments);
                                    // Forced to true, since the page now has at least the comment
                                    // just posted.
                                    updateCommentIcon(true);

                                    isCommentsLoaded = true;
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
                    // Sends the prepared JSON as UTF-8 bytes. If UTF-8 were unsupported, it falls
                    // back to Volley's default body, which is built from getParams.
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            uee.printStackTrace();
                            return super.getBody();
                        }
                    }

                    // Declares the body as JSON so the server parses it as such instead of as form
                    // fields.
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                }
        );
        // Both analytics events are logged as soon as the request is queued, whatever the server
        // later answers.
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("post_comment");
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("user_engagement");
    }

    /**
     * Same as the top-level upload, plus the id of the comment being answered under "comment_id";
     * callerComment must not be null.
     */
    public void uploadComment(final String commentString, Comment callerComment) {
        if (getCurrentPage() == null)
            return;

        JSONObject paramsObject = new JSONObject();
        final String requestBody;
        try {
            paramsObject.put("feed_id", getCurrentPage().id);
            paramsObject.put("content", commentString);
            paramsObject.put("comment_id", callerComment.id);

            requestBody = paramsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getContext(),
                        com.android.volley.Request.Method.POST,
                        MAGG_ROOT_URL + UPLOAD_COMMENT_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    comments.clear();

                                    JSONObject commentJsonObject = new JSONObject(response);
                                    if (commentJsonObject.has("total_count") && !commentJsonObject.isNull("total_count"))
                                        commentCount = commentJsonObject.getInt("total_count");
                                    if (commentJsonObject.has("has_before") && !commentJsonObject.isNull("has_before"))
                                        commentHasBefore = commentJsonObject.getBoolean("has_before");
                                    if (commentJsonObject.has("has_after") && !commentJsonObject.isNull("has_after"))
                                        commentHasAfter = commentJsonObject.getBoolean("has_after");
                                    if (commentJsonObject.has("first_id") && !commentJsonObject.isNull("first_id"))
                                        commentFirstId = commentJsonObject.getInt("first_id");
                                    if (commentJsonObject.has("last_id") && !commentJsonObject.isNull("last_id"))
                                        commentLastId = commentJsonObject.getInt("last_id");
                                    if (commentHasBefore) {
                                        commentPaginationUrl = MAGG_ROOT_URL + COMMENT_URL + getCurrentPage().id + CURSOR_ID_URL + commentLastId;
                                    }

                                    JSONArray jsonArray = commentJsonObject.getJSONArray("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        Comment comment = JsonParser.getComment(jsonObject);

                                        comments.add(comment);
                                    }

                                    updateComments(comments);
                                    updateCommentIcon(true);

                                    isCommentsLoaded = true;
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
                }
        );
        // Reply posts are logged under their own event name, alongside the shared engagement
        // event.
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("post_comment_reply");
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("user_engagement");
    }

    /**
     * Always stores the list, even when detached. Only a StackedActivity host is handed the list
     * and total count here.
     */
    private void updateComments(ArrayList<Comment> comments) {
        this.comments = comments;
        if(getActivity() == null)
            return;

        String activityName = getActivity().getClass().getSimpleName();
        if (activityName.equals("StackedActivity")) {
            StackedActivity stackedActivity = (StackedActivity) getActivity();
            stackedActivity.changeComments(comments, commentCount);
        }
    }

    /**
     * Targets whatever page fragment is current when the response arrives.
     */
    private void updateCommentIcon(boolean hasComment) {
        if (getCurrentFragment() != null)
            getCurrentFragment().updateCommentBtn(hasComment);
    }

    /**
     * Counterpart of updateComments for appended batches; it calls the host's add-style method so
     * already shown items are kept.
     */
    private void updateMoreComments(ArrayList<Comment> comments) {
        this.comments = comments;
        if(getActivity() == null)
            return;

        String activityName = getActivity().getClass().getSimpleName();
        if (activityName.equals("StackedActivity")) {
            StackedActivity stackedActivity = (StackedActivity) getActivity();
            stackedActivity.changeAddedComments(comments, commentCount);
        }
    }

    /**
     * Looks up the comment adapter held by the host activity, again chosen by simple class name.
     * It returns null when detached or under any other host.
     */
    private CommentAdapter getCommentAdapter() {
        if(getActivity() == null)
            return null;

        String activityName = getActivity().getClass().getSimpleName();
        if (activityName.equals("MainActivity")) {
            MainActivity mainActivity = (MainActivity) getActivity();
            return mainActivity.getCommentAdapter();
        } else if (activityName.equals("StackedActivity")) {
            StackedActivity stackedActivity = (StackedActivity) getActivity();
            return stackedActivity.getCommentAdapter();
        } else
            return null;
    }

    /**
     * Asks the server to block the given user. On a true status, it marks the user object as
     * blocked and removes the page on screen at that moment.
     */
    public void blockUser(final User user) {
        JSONObject paramsObject = new JSONObject();
        final String requestBody;
        try {
            paramsObject.put("b_user_id", user.id);

            requestBody = paramsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getContext(),
                        com.android.volley.Request.Method.POST,
                        MAGG_ROOT_URL + BLOCK_USER_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean status = false;
                                    if (jsonObject.has("status") && !jsonObject.isNull("status"))
                                        status = jsonObject.getBoolean("status");

                                    // A missing or null status counts as failure, so nothing
                                    // changes locally.
                                    if (status) {
                                        user.block_status = true;

                                        removeCurrentPage();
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
                }
        );
        // Logged when the request is queued, not on success.
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("block_user");
    }

    /**
     * Deletes the current post, but only when the signed-in user wrote it. It uses OkHttp with a
     * DELETE that carries a form body, not the shared Volley queue.
     */
    public void deleteCurrentPage() {
        Page currentPage = getCurrentPage();
        // Pages by other users are ignored without any message.
        if (currentPage != null && InfoSaver.getInstance(getContext()).isUserMe(currentPage.user)) {
            final OkHttpClient okHttpClient = new OkHttpClient();
            FormBody formBody = new FormBody.Builder()
                    .add("id", String.valueOf(currentPage.id))
                    .build();

            // The bearer token from InfoSaver is set by hand, because this request does not go
            // through HeaderStringRequest.
            final Request request = new Request.Builder()
                    .url(MAGG_ROOT_URL + FEED_URL)
                    .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getContext()).getToken())
                    .delete(formBody)
                    .build();

            // OkHttp callbacks run on a background thread; network failures are ignored.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    try {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            // The response body can be read only once, so it is consumed straight
                            // into the JSON parser.
                            JSONObject jsonObject = new JSONObject(responseBody.string());
                            boolean status = false;
                            if (jsonObject.has("status") && !jsonObject.isNull("status"))
                                status = jsonObject.getBoolean("status");

                            // View changes must happen on the main thread, hence runOnUiThread.
                            // The flag asks for the profile to be refreshed later, since one of
                            // the user's posts is gone.
                            if (status && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeCurrentPage();
                                        InfoSaver.getInstance(getContext()).saveHaveToUpdateProfile();
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Logged when the request is queued, before any response.
            FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("delete_page");
        }
    }

    /**
     * Removes the page at the pager's current position and rebuilds the adapter. When it was the
     * only page, the host's back action runs afterwards.
     */
    private void removeCurrentPage() {
        // Measured before the removal; for example, one page means the list becomes empty and the
        // screen is left.
        boolean shouldClose = pages.size() == 1;

        // The new position stays the same unless the last page was removed. For example, removing
        // index 4 of 5 moves to 3, while removing index 2 stays at 2, which now holds the old
        // index 3.
        int currentPosition = getCurrentPosition();
        if (currentPosition == pages.size() - 1)
            currentPosition--;
        // Reads the pager again, which still points at the page being removed, since the local
        // variable may already have been decremented.
        pages.remove(getCurrentPosition());

        // A copy is needed because clearPages empties this.pages, which is the same list object.
        ArrayList<Page> pages = new ArrayList<>(this.pages);
        clearPages();
        updatePager(pages, currentPosition);

        // With no pages left, onBackPressed closes this screen or lets the host handle the empty
        // feed.
        if (shouldClose) {
            if (getActivity() != null)
                getActivity().onBackPressed();
        }
    }

    /**
     * Reports the current post with a numeric reason type supplied by the caller. A true status
     * removes whatever page is current when the reply arrives.
     */
    public void reportCurrentPage(final int type) {
        final Page currentPage = getCurrentPage();
        if (currentPage == null)
            return;

        JSONObject paramsObject = new JSONObject();
        final String requestBody;
        try {
            paramsObject.put("feed_id", currentPage.id);
            // The type is sent as given; this method sets no range for it.
            paramsObject.put("type", type);

            requestBody = paramsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getContext(),
                        com.android.volley.Request.Method.POST,
                        MAGG_ROOT_URL + REPORT_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean status = false;
                                    if (jsonObject.has("status") && !jsonObject.isNull("status"))
                                        status = jsonObject.getBoolean("status");

                                    // As with blocking, the page is dropped locally only on a
                                    // confirmed status.
                                    if (status) {
                                        removeCurrentPage();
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
                }
        );
    }

    /**
     * An empty string stands for no current page fragment; otherwise the fragment builds the
     * overlay image.
     */
    public String getOverlayImage() {
        if (getCurrentFragment() == null)
            return "";
        return getCurrentFragment().createOverlayImage();
    }

    /**
     * Sends a PUT with the post id to hide the given post. On success it only shows a toast; the
     * post stays in the pager.
     */
    public void hidePage(final Page page){
        JSONObject paramsObject = new JSONObject();
        final String requestBody;
        try {
            paramsObject.put("id", page.id);

            requestBody = paramsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getContext(),
                        com.android.volley.Request.Method.PUT,
                        MAGG_ROOT_URL + HIDE_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean status = false;
                                    if (jsonObject.has("status") && !jsonObject.isNull("status"))
                                        status = jsonObject.getBoolean("status");

                                    // A false or missing status shows nothing, while a parse
                                    // failure shows the error toast.
                                    if (status) {
                                        if(getActivity()!=null) {
                                            PhoneController.makeToast(getActivity(), getString(R.string.hide_success_message), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    if(getActivity()!=null){
                                        PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                                    }
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                page.like_status = false;
                                if (getActivity() != null) {
                                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                ) {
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
                }
        );
    }

    /**
     * Sends the given post's id to the pin endpoint. Success shows a confirmation toast, and no
     * local state changes.
     */
    public void sendBestPage(final Page page){
        JSONObject paramsObject = new JSONObject();
        final String requestBody;
        try {
            paramsObject.put("feed_id", page.id);

            requestBody = paramsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getContext(),
                        com.android.volley.Request.Method.POST,
                        MAGG_ROOT_URL + SEND_BEST_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean status = false;
                                    if (jsonObject.has("status") && !jsonObject.isNull("status"))
                                        status = jsonObject.getBoolean("status");

                                    if (status) {
                                        if(getActivity()!=null) {
                                            PhoneController.makeToast(getActivity(), getString(R.string.best_success_message), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    if(getActivity()!=null){
                                        PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                                    }
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                page.like_status = false;
                                if (getActivity() != null) {
                                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                ) {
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
                }
        );
    }

    /**
     * Only reports the flag; the current video may not have been updated yet.
     */
    public boolean isPlayingSound() {
        return isPlayingSound;
    }

    /**
     * Sets the flag only; it takes effect when a page fragment next reads it or switchSound
     * applies it.
     */
    public void muteSound() {
        isPlayingSound = false;
    }

    public void playSound() {
        isPlayingSound = true;
    }

    /**
     * Flips the preference and applies it at once, but only to a current fragment whose player is
     * prepared. Otherwise only the flag changes.
     */
    public void switchSound() {
        isPlayingSound = !isPlayingSound;
        if (getCurrentFragment() != null && getCurrentFragment().getPrepared())
            getCurrentFragment().updateSound(isPlayingSound);
    }

    /**
     * Exposes the pager itself, so callers can read or change the position directly.
     */
    public VerticalViewPager getFeedVerticalPager() {
        return feedVerticalPager;
    }
}
