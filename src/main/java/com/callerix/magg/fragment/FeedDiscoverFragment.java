/*
 * Shows a seven-column grid of pages in one of two modes, trending or subscribing, loaded from the
 * server, with one grid cell treated as active and playing its preview video. onCreateView binds
 * views, builds the recycler, starts the load for the current mode and then wires the buttons.
 * getTrendings and getSubscribings hide the grid, show the progress bar and queue a Volley
 * request, and their responses end in changeDataSet on success or failedToLoad on failure. The
 * scroll listener sums scroll deltas into x and y, and both the active-cell calculation and
 * setRecyclerCenter rely on those running totals. The adapter is built over trendingPages and
 * later receives whichever list the current mode produced.
 */
package com.callerix.magg.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazinePageSelectorActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.adapter.FeedDiscoverAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Page;
import com.callerix.magg.view.FixedGridLayoutManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedDiscoverFragment extends Fragment {

    // Popular Pages and Subscribing pages
    public static final int TRENDING_MODE = 0;
    /**
     * mode is checked again inside each response callback, so a reply for a mode the user has
     * since left is dropped.
     */
    public static final int SUBSCRIBING_MODE = 1;

    // Urls
    private static final String POPULAR_URL = "api/feed/popular";
    private static final String SUBSCRIBING_URL = "api/feed/subscribings";
    /**
     * Appended only to the trending request; the subscribing request is sent without a language
     * query.
     */
    private static final String LANGUAGE_URL = "?lang=";

    // Variables
    public static final int GRID_HORIZONTAL_COUNT = 7;
    public static final int GRID_VERTICAL_COUNT = 7;

    // View
    private View view;
    private ProgressBar feedDiscoverProgressBar;
    private RecyclerView feedDiscoverRecycler;
    private RelativeLayout feedDiscoverLoadFailedLayout;
    private LinearLayout discoverNoPagesLayout;
    private TextView discoverSwitchTabBtn;

    private TextView discoverTrendingBtn;
    private TextView discoverSubscribingBtn;
    private LinearLayout discoverUploadMagazineBtn;

    // Recycler
    private FeedDiscoverAdapter feedDiscoverAdapter;
    private FixedGridLayoutManager feedDiscoverLayoutManager;
    private int screenWidth, screenHeight, statusBarHeight;
    /**
     * x and y are cumulative scroll offsets in pixels since the recycler was built, kept from
     * onScrolled deltas; lastActivatedItem is the adapter position currently playing and starts at
     * 0.
     */
    private int x, y, lastActivatedItem;

    // Popular Pages
    private ArrayList<Page> trendingPages = new ArrayList<>();

    // Subscribing Pages
    private ArrayList<Page> subscribingPages = new ArrayList<>();
    /**
     * Paging state from the latest subscribing response. Each field is overwritten only when the
     * response carries it non-null, so a missing field keeps its previous value.
     */
    private int subscribingPageCount = 0, subscribingPageFirstId, subscribingPageLastId;
    private boolean subscribingPageHasBefore = false, subscribingPageHasAfter = false;

    // Mode
    private int mode;

    // Language
    private int language = 0;

    public static FeedDiscoverFragment newInstance() {
        return new FeedDiscoverFragment();
    }

    /**
     * onCreateView loads whichever mode this field holds, so the fragment starts on trending
     * unless the mode was switched earlier.
     */
    public FeedDiscoverFragment() {
        mode = TRENDING_MODE;
        x = y = lastActivatedItem = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_feed_discover, container, false);

        feedDiscoverProgressBar = view.findViewById(R.id.feedDiscoverProgressBar);
        feedDiscoverLoadFailedLayout = view.findViewById(R.id.feedDiscoverLoadFailedLayout);
        discoverNoPagesLayout = view.findViewById(R.id.discoverNoPagesLayout);
        discoverSwitchTabBtn = view.findViewById(R.id.discoverSwitchTabBtn);
        feedDiscoverRecycler = view.findViewById(R.id.feedDiscoverRecycler);
        discoverTrendingBtn = view.findViewById(R.id.discoverTrendingBtn);
        discoverSubscribingBtn = view.findViewById(R.id.discoverSubscribingBtn);
        discoverUploadMagazineBtn = view.findViewById(R.id.discoverUploadMagazineBtn);

        // The adapter has to exist before any response arrives, because both response paths call
        // changeDataSet on it.
        setRecycler();

        // Load the pages of the current mode
        if (mode == TRENDING_MODE) {
            getTrendings();
        } else if (mode == SUBSCRIBING_MODE) {
            getSubscribings();
        }

        // Tab alpha is not set here, so until the first switchMode call both tabs look as the
        // layout defines them.
        setButtons();

        return view;
    }

    private void setButtons() {
        discoverTrendingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the active tab is logged as a refresh, the other tab as a switch, and
                // either way the list reloads.
                if (mode == TRENDING_MODE)
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("refresh_trending_page ");
                else if (mode == SUBSCRIBING_MODE)
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("switch_to_trending_page");

                switchMode(TRENDING_MODE);
            }
        });

        // Only admins get the long-press that cycles the content language used by getLanguageUrl.
        if (MainActivity.isAdmin(InfoSaver.getInstance(getContext()).getUser())) {
            discoverTrendingBtn.setLongClickable(true);
            discoverTrendingBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Cycles 0 → 1 → 2 → 0. For example, a long press at 2 gives 3, which wraps to
                    // 0 (phone setting). The following ifs are not chained with else, but language
                    // holds a single value, so only one toast shows.
                    language += 1;
                    if (language == 3) {
                        language = 0;
                    }
                    if (language == 0) {
                        PhoneController.makeToast(getActivity(), "Following your phone setting", Toast.LENGTH_SHORT).show();
                    } if (language == 1) {
                        PhoneController.makeToast(getActivity(), "Showing Korean contents", Toast.LENGTH_SHORT).show();
                    } if (language == 2) {
                        PhoneController.makeToast(getActivity(), "Showing Global contents", Toast.LENGTH_SHORT).show();
                    }
                    // Reloads trending so the new language takes effect at once through
                    // getLanguageUrl.
                    switchMode(TRENDING_MODE);
                    return true;
                }
            });
        }

        discoverSubscribingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == TRENDING_MODE)
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("switch_to_subscribe_page");
                else if (mode == SUBSCRIBING_MODE)
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("refresh_subscribing_page");
                switchMode(SUBSCRIBING_MODE);
            }
        });

        discoverUploadMagazineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMagazinePageSelector();
                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("go_upload_magazine");
            }
        });

        discoverSwitchTabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null while the fragment is detached, and selectTab also needs the
                // host to be MainActivity.
                if (getActivity() != null)
                    ((MainActivity) getActivity()).selectTab(MainActivity.DISCOVER_TAB);
            }
        });

        feedDiscoverLoadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the retry layout and reloads whichever mode was active when the load
                // failed.
                feedDiscoverLoadFailedLayout.setVisibility(View.INVISIBLE);
                if (mode == TRENDING_MODE) {
                    getTrendings();
                } else if (mode == SUBSCRIBING_MODE) {
                    getSubscribings();
                }
            }
        });
    }

    private void goMagazinePageSelector() {
        Intent intent = new Intent(getContext(), MagazinePageSelectorActivity.class);
        startActivity(intent);
    }

    /**
     * Dims both tabs to 0.3 first and then raises only the selected one to full opacity. Selecting
     * the mode that is already active still reloads it.
     */
    private void switchMode(int newMode) {
        mode = newMode;

        discoverTrendingBtn.setAlpha(0.3f);
        discoverSubscribingBtn.setAlpha(0.3f);

        if (newMode == TRENDING_MODE) {
            discoverTrendingBtn.setAlpha(1f);
            getTrendings();
        } else if (newMode == SUBSCRIBING_MODE) {
            discoverSubscribingBtn.setAlpha(1f);
            getSubscribings();
        }
    }

    private void setRecycler() {
        // Screen metrics need the activity; without one, neither the adapter nor the scroll
        // listener is set up.
        if (getActivity() == null)
            return;

        screenWidth = ScreenInfo.getScreenWidth(getActivity());
        screenHeight = ScreenInfo.getScreenHeight(getActivity());
        statusBarHeight = ScreenInfo.getStatusBarHeight(getContext());

        // List height is the screen height minus the status bar and the bottom tab bar. For
        // example, 2000 − 80 − 150 = 1770 px, which is passed to the adapter.
        int listHeight = screenHeight - statusBarHeight
                - getResources().getDimensionPixelSize(R.dimen.general_bottom_tab_height);
        feedDiscoverAdapter = new FeedDiscoverAdapter(getActivity(), this, trendingPages, listHeight);
        feedDiscoverLayoutManager = new FixedGridLayoutManager();
        feedDiscoverLayoutManager.setTotalColumnCount(GRID_HORIZONTAL_COUNT);
        feedDiscoverRecycler.setLayoutManager(feedDiscoverLayoutManager);
        feedDiscoverRecycler.setAdapter(feedDiscoverAdapter);
        feedDiscoverRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The active cell is recalculated only when scrolling stops, not on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (feedDiscoverLayoutManager != null) {
                        // The adapter maps the cumulative offset to a grid position, so x and y
                        // must match the real scroll for this to pick the right cell.
                        int newPosition = feedDiscoverAdapter.calculateActivePosition(x, y);
                        if (lastActivatedItem != newPosition) {
                            RecyclerView.ViewHolder lastHolder = feedDiscoverRecycler.findViewHolderForAdapterPosition(lastActivatedItem);
                            RecyclerView.ViewHolder newHolder = feedDiscoverRecycler.findViewHolderForAdapterPosition(newPosition);
                            // A holder is null when its cell is not laid out. The adapter then
                            // rebinds through a notify; otherwise the two visible holders are
                            // swapped directly and the adapter is updated without notify, so no
                            // cell is rebound.
                            if (lastHolder == null || newHolder == null) {
                                Log.d("magg_logging_tag", "Something is null");
                                feedDiscoverAdapter.updateActivePosition(newPosition);
                            } else {
                                Log.d("magg_logging_tag", lastActivatedItem + ", " + newPosition + " - updating video plays");
                                ((FeedDiscoverAdapter.ViewHolder) lastHolder).fadeInImage();
                                ((FeedDiscoverAdapter.ViewHolder) newHolder).playVideo(((FeedDiscoverAdapter.ViewHolder) newHolder).page.preview_video);
                                feedDiscoverAdapter.updateActivePositionWithoutNotify(newPosition);
                            }

                            // Recorded in both branches, so the next idle compares against the
                            // cell just activated.
                            lastActivatedItem = newPosition;
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The only place x and y change; every later offset calculation depends on these
                // sums.
                x += dx;
                y += dy;
            }
        });

        setRecyclerCenter();
    }

    private void setRecyclerCenter() {
        // getResources needs the fragment to be added, so re-centering is skipped while detached.
        if (!isAdded() || getActivity() == null)
            return;

        int gridMargin = getResources().getDimensionPixelSize(R.dimen.feed_discover_grid_margin);
        int cardWidth = getResources().getDimensionPixelSize(R.dimen.feed_discover_card_width);
        int cardHeight = getResources().getDimensionPixelSize(R.dimen.feed_discover_card_height);
        int margin = getResources().getDimensionPixelSize(R.dimen.feed_discover_scroll_activate_margin);

        int dx, dy;

        // The horizontal target puts the middle of the fourth of seven columns, 3.5 card widths
        // past the margin, at the screen centre. For example, margin 20, card 300 and width 1080
        // give 20 + 1050 − 540 = 530; subtracting x turns this into a relative scroll.
        dx = (int) (gridMargin + cardWidth*3.5 - (screenWidth / 2));
        dx = dx - x;

        // The vertical target is the grid margin plus the activation margin, and subtracting y
        // makes it relative to the current scroll.
        dy =  gridMargin + margin;
        dy = dy - y;

        // Because dx and dy are deltas from the current offset, the scroll ends at the same
        // absolute spot wherever it starts.
        feedDiscoverRecycler.smoothScrollBy(dx, dy);
    }

    /**
     * Non-admins, and admins on setting 0, get the phone's language; settings 1 and 2 force Korean
     * or US English.
     */
    private String getLanguageUrl() {
        if (MainActivity.isAdmin(InfoSaver.getInstance(getContext()).getUser())) {
            if (language == 0) {
                return LANGUAGE_URL + StringConverter.getLanguage(getContext());
            } else if (language == 1) {
                return LANGUAGE_URL + "ko_KR";
            } else if (language == 2) {
                return LANGUAGE_URL + "en_US";
            }
        }
        return LANGUAGE_URL + StringConverter.getLanguage(getContext());
    }

    private void getTrendings() {
        feedDiscoverRecycler.setVisibility(View.INVISIBLE);
        feedDiscoverProgressBar.setVisibility(View.VISIBLE);
        feedDiscoverLoadFailedLayout.setVisibility(View.INVISIBLE);

        trendingPages.clear();

        HeaderStringRequest getPageRequest = new HeaderStringRequest(getContext(), Request.Method.GET,
                "https://api-server.example/" + POPULAR_URL + getLanguageUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Drops the reply if the user switched to subscribing while it was in
                            // flight; the newer request handles the UI.
                            if (mode != TRENDING_MODE)
                                return;
                            JSONObject data = new JSONObject(response);
                            // A missing or null status counts as false, and the retry layout is
                            // then shown.
                            boolean status = data.has("status") && !data.isNull("status")
                                    ? data.getBoolean("status") : false;
                            if (status) {
                                JSONArray pages = data.getJSONArray("result");
                                // Cleared again before filling, so when two trending requests
                                // overlap, the last reply replaces the list instead of adding to
                                // it.
                                trendingPages.clear();
                                for (int i = 0; i < pages.length(); i++) {
                                    Page page = JsonParser.getPage(pages.getJSONObject(i));
                                    trendingPages.add(page);
                                }
                                // An empty result array leaves the grid hidden; in trending mode
                                // no "no pages" message is shown.
                                changeDataSet(trendingPages);
                            } else {
                                failedToLoad();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            failedToLoad();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                failedToLoad();
            }
        });

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(getPageRequest);
    }

    private void getSubscribings() {
        feedDiscoverRecycler.setVisibility(View.INVISIBLE);
        feedDiscoverProgressBar.setVisibility(View.VISIBLE);
        feedDiscoverLoadFailedLayout.setVisibility(View.INVISIBLE);

        subscribingPages.clear();

        HeaderStringRequest getPageRequest = new HeaderStringRequest(getContext(), Request.Method.GET,
                "https://api-server.example/" + SUBSCRIBING_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Same stale-reply guard as trending, for a switch back to trending
                            // while this request was pending.
                            if (mode != SUBSCRIBING_MODE)
                                return;
                            JSONObject result = new JSONObject(response);

                            if (result.has("total_count") && !result.isNull("total_count"))
                                subscribingPageCount = result.getInt("total_count");
                            if (result.has("has_before") && !result.isNull("has_before"))
                                subscribingPageHasBefore = result.getBoolean("has_before");
                            if (result.has("has_after") && !result.isNull("has_after"))
                                subscribingPageHasAfter = result.getBoolean("has_after");
                            if (result.has("first_id") && !result.isNull("first_id"))
                                subscribingPageFirstId = result.getInt("first_id");
                            if (result.has("last_id") && !result.isNull("last_id"))
                                subscribingPageLastId = result.getInt("last_id");

                            // Unlike trending, there is no status check; a missing "data" array
                            // throws JSONException and ends in failedToLoad.
                            JSONArray items = result.getJSONArray("data");
                            subscribingPages.clear();
                            for (int i = 0; i < items.length(); i++) {
                                Page page = JsonParser.getPage(items.getJSONObject(i));
                                subscribingPages.add(page);
                            }

                            changeDataSet(subscribingPages);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            failedToLoad();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                failedToLoad();
            }
        });

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(getPageRequest);
    }

    /**
     * Leaves only the retry layout visible; tapping it reloads the current mode.
     */
    private void failedToLoad() {
        feedDiscoverProgressBar.setVisibility(View.INVISIBLE);
        feedDiscoverRecycler.setVisibility(View.INVISIBLE);
        discoverNoPagesLayout.setVisibility(View.INVISIBLE);
        feedDiscoverLoadFailedLayout.setVisibility(View.VISIBLE);
    }

    private void changeDataSet(ArrayList<Page> changedPages) {
        feedDiscoverAdapter.changeDataSet(changedPages);
        // Re-centers against the current x and y right after the new list is handed to the
        // adapter.
        setRecyclerCenter();

        feedDiscoverProgressBar.setVisibility(View.INVISIBLE);
        feedDiscoverLoadFailedLayout.setVisibility(View.INVISIBLE);
        discoverNoPagesLayout.setVisibility(View.INVISIBLE);
        // With no pages, subscribing mode shows the no-pages layout and its switch-tab button,
        // while trending mode is left blank.
        if (changedPages.size() == 0) {
            feedDiscoverRecycler.setVisibility(View.INVISIBLE);
            if (mode == SUBSCRIBING_MODE) {
                discoverNoPagesLayout.setVisibility(View.VISIBLE);
            }
        } else {
            feedDiscoverRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Safe to call before onCreateView, when the adapter is still null.
     */
    public void notifyAdapter() {
        if (feedDiscoverAdapter != null)
            feedDiscoverAdapter.notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    /**
     * Paging state stays false and 0 until a subscribing response supplies values.
     */
    public boolean getHasBefore() {
        return subscribingPageHasBefore;
    }

    public int getLastId() {
        return subscribingPageLastId;
    }

    /**
     * Returns the subscribing endpoint without the language query that trending requests add.
     */
    public String getUrl() {
        return "https://api-server.example/" + SUBSCRIBING_URL;
    }
}
