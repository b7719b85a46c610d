/*
 * Builds a discover screen with four parts: a search bar that opens the search screen, a
 * horizontal list of popular users, a stack of popular magazines, and a paged stack of magazines
 * from the subscription endpoint. onCreateView binds the views, installs the scroll and refresh
 * listeners and creates the users adapter, then loadContents sends three independent Volley GET
 * requests. Each request's callbacks parse JSON into the fragment's lists and rebuild their own
 * section, or show that section's retry layout on error. The subscription section keeps cursor
 * state from each response, so reaching the bottom of the scroll view asks for the next older page
 * and appends its rows. Admins can tap the users title to cycle the language sent with the two
 * popular requests.
 */
package com.callerix.magg.fragment;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.adapter.TrendingMagazineAdapter;
import com.callerix.magg.adapter.TrendingUserAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.TrendingUser;
import com.callerix.magg.object.User;
import com.callerix.magg.view.font.NunitoSansSemiBoldTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and lists are held as fields so the Volley callbacks, which run after onCreateView has
 * returned, can update them. Each of the three sections has a content view and a load-failed
 * layout, and the code switches their visibility as a pair.
 */
public class NewDiscoverFragment extends Fragment {
    private View view;

    private EditText discoverSearchText;
    private SwipeRefreshLayout discoverSwipeRefresh;

    private ScrollView discoverScrollView;

    private TextView discoverTrendingUserTitle;
    private RecyclerView discoverTrendingUserRecycler;
    private TrendingUserAdapter discoverTrendingUserAdapter;
    private RelativeLayout discoverTrendingUserLoadFailedLayout;

    private LinearLayout trendingMagazinesLayout;
    private RelativeLayout trendingMagazinesLoadFailedLayout;

    private LinearLayout subscribingMagazinesLayoutParent;
    private LinearLayout subscribingMagazinesLayout;
    private ProgressBar subscribingMoreMagazinesProgress;
    private RelativeLayout subscribingMagazinesLoadFailedLayout;

    /**
     * Backing lists for the three sections. The two popular lists are cleared when their request
     * is sent and refilled by the response. The subscription list is cleared only on a first-page
     * load; page loads append to it.
     */
    private ArrayList<TrendingUser> trendingUsers = new ArrayList<>();
    private ArrayList<Magazine> trendingMagazines = new ArrayList<>();
    private ArrayList<Magazine> subscribingMagazines = new ArrayList<>();

    /**
     * Paging state is copied from each subscription response. A key that is absent or null leaves
     * the previous value in place, so stale values can carry over from an earlier page.
     */
    private int magazineCount = 0;
    /**
     * Reports whether the server has older entries. The scroll listener requests another page only
     * while this is true, so it starts false and nothing pages until a first response sets it.
     */
    private boolean magazineHasBefore = false;
    private boolean magazineHasAfter = false;
    private int magazineFirstId;
    /**
     * Cursor for the next page. getMoreSubscribingMagazines sends it as cursor_id. For example, a
     * last_id of 120 produces "api/magazine?cursor_id=120&direction=before".
     */
    private int magazineLastId;
    /**
     * True while a subscription request is in flight, so repeated scroll events at the bottom do
     * not queue duplicate page requests. It is cleared only after a response has been parsed
     * without a JSONException.
     */
    private boolean loadingMagazine = false;

    private int language = 0; // 0: phone setting, 1: Korean, 2: Global
    /**
     * Paths appended to the server base URL. The two popular paths also get the query string from
     * getLanguageURL; the subscription path never does.
     */
    private static final String TRENDING_USERS_URL = "api/user/popular";
    private static final String TRENDING_MAGAZINES_URL = "api/magazine/popular";
    private static final String SUBSCRIBING_MAGAZINES_URL = "api/magazine";

    public static NewDiscoverFragment newInstance() {
        return new NewDiscoverFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_new_discover, container, false);

        discoverSearchText = (EditText) view.findViewById(R.id.discoverSearchText);
        discoverSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.discoverSwipeRefresh);

        discoverScrollView = (ScrollView) view.findViewById(R.id.discoverScrollView);

        discoverTrendingUserTitle = (TextView) view.findViewById(R.id.discoverTrendingUserTitle);
        discoverTrendingUserRecycler = (RecyclerView) view.findViewById(R.id.discoverTrendingUserRecycler);

        trendingMagazinesLayout = (LinearLayout) view.findViewById(R.id.trendingMagazinesLayout);

        subscribingMagazinesLayoutParent = (LinearLayout) view.findViewById(R.id.subscribingMagazinesLayoutParent);
        subscribingMagazinesLayout = (LinearLayout) view.findViewById(R.id.subscribingMagazinesLayout);
        subscribingMoreMagazinesProgress = (ProgressBar) view.findViewById(R.id.subscribingMoreMagazinesProgress);

        discoverTrendingUserLoadFailedLayout = (RelativeLayout) view.findViewById(R.id.discoverTrendingUserLoadFailedLayout);
        trendingMagazinesLoadFailedLayout = (RelativeLayout) view.findViewById(R.id.trendingMagazinesLoadFailedLayout);
        subscribingMagazinesLoadFailedLayout = (RelativeLayout) view.findViewById(R.id.subscribingMagazinesLoadFailedLayout);

        // setRecycler creates the users adapter before loadContents queues the request whose
        // response calls changeDataSet on it, so this order has to stay.
        setLayout();
        setRecycler();
        loadContents();
        setButtons();

        return view;
    }

    private void setButtons() {
        // The language toggle is installed only for users that MainActivity.isAdmin accepts. For
        // everyone else language stays 0 and getLanguageURL ignores it.
        if (MainActivity.isAdmin(InfoSaver.getInstance(getContext()).getUser())) {
            discoverTrendingUserTitle.setClickable(true);
            discoverTrendingUserTitle.setFocusable(true);
            discoverTrendingUserTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cycles 0 → 1 → 2 → 0. For example, a third tap raises the value to 3, which
                    // wraps back to 0, phone setting.
                    language++;
                    if (language == 3)
                        language = 0;

                    if (language == 0) {
                        PhoneController.makeToast(getActivity(), "Following your phone setting", Toast.LENGTH_SHORT).show();
                    }
                    if (language == 1) {
                        PhoneController.makeToast(getActivity(), "Showing Korean contents", Toast.LENGTH_SHORT).show();
                    }
                    if (language == 2) {
                        PhoneController.makeToast(getActivity(), "Showing Global contents", Toast.LENGTH_SHORT).show();
                    }

                    // Reloads all three sections. The subscription request ignores language, so
                    // only the two popular sections change.
                    loadContents();
                }
            });
        }

        // The search field acts as a button here. A tap opens the search screen instead of taking
        // text in place.
        discoverSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSearch();
            }
        });

        discoverTrendingUserLoadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the failure layout hides it and reruns only that section's request. A
                // successful response makes the content visible again; another failure shows this
                // layout again.
                discoverTrendingUserLoadFailedLayout.setVisibility(View.INVISIBLE);
                getTrendingUsers();
            }
        });
        trendingMagazinesLoadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trendingMagazinesLoadFailedLayout.setVisibility(View.INVISIBLE);
                getTrendingMagazines();
            }
        });
        subscribingMagazinesLoadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscribingMagazinesLoadFailedLayout.setVisibility(View.INVISIBLE);
                getSubscribingMagazines();
            }
        });
    }

    /**
     * Opens StackedActivity in its search mode. The two string keys must match the ones
     * StackedActivity reads.
     */
    private void goSearch() {
        Intent intent = new Intent(getActivity(), StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.SEARCH_TYPE);
        intent.putExtra("magg activated tab tag", 1);

        // The scene transition animates discoverSearchText into the view in the new activity that
        // shares the search_bar_transition_name transition name.
        startActivity(intent,
                ActivityOptions.makeSceneTransitionAnimation(getActivity(), discoverSearchText, getString(R.string.search_bar_transition_name)).toBundle());

        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("click_search_discover");
    }

    private void setLayout() {
        // View.setOnScrollChangeListener exists only from API 23. On older devices this paging
        // listener is never installed, and only the first subscription page is shown.
        if (Build.VERSION.SDK_INT >= 23) {
            discoverScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                    // Load the next page once the bottom is reached
                    if (!discoverScrollView.canScrollVertically(1)) {
                        // canScrollVertically(1) is false once the view cannot scroll further
                        // down. A page is requested only when older entries exist and no request
                        // is running. loadingMagazine is set synchronously inside
                        // getMoreSubscribingMagazines, so scroll events fired during the request
                        // are ignored.
                        if (magazineHasBefore && !loadingMagazine) {
                            getMoreSubscribingMagazines();
                        }
                    }
                }
            });
        }

        // Pull-to-refresh reloads every section. The refresh indicator is cleared only by the
        // trending-users callbacks, so it stops when that request finishes, whatever the state of
        // the other two.
        discoverSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadContents();
                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("refresh_search_tab");
            }
        });
    }

    private void setRecycler() {
        // The adapter is given the same trendingUsers list instance that getTrendingUsers clears
        // and refills, and changeDataSet is handed that list again after each load.
        discoverTrendingUserAdapter = new TrendingUserAdapter(getContext(), trendingUsers);
        discoverTrendingUserRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        discoverTrendingUserRecycler.setAdapter(discoverTrendingUserAdapter);
    }

    /**
     * Builds the language query string for the popular endpoints. Admins get an explicit lang
     * parameter chosen by the toggle; anyone else gets whatever StringConverter.getLanguageURL
     * returns.
     */
    private String getLanguageURL() {
        if (MainActivity.isAdmin(InfoSaver.getInstance(getContext()).getUser())) {
            if (language == 0) {
                // Admin mode 0 builds the parameter from the phone's language as reported by
                // StringConverter.getLanguage, so it matches the default behaviour while still
                // being sent explicitly.
                return "?lang=" + StringConverter.getLanguage(getContext());
            } else if (language == 1) {
                return "?lang=ko_KR";
            } else if (language == 2) {
                return "?lang=en_US";
            }
        }
        // Reached by non-admins, and by admins only if language were outside 0–2, which the
        // toggle's wrap-around prevents.
        return StringConverter.getLanguageURL(getContext());
    }

    /**
     * The three requests are independent and can complete in any order. Each callback touches only
     * its own list and views, apart from the refresh indicator handled by the users request.
     */
    private void loadContents() {
        getTrendingUsers();
        getTrendingMagazines();
        getSubscribingMagazines();
    }

    private void getTrendingUsers() {
        // Cleared when the request is sent, not when the response arrives. The adapter still holds
        // this same list until changeDataSet is called.
        trendingUsers.clear();

        HeaderStringRequest readRequest = new HeaderStringRequest(getContext(), Request.Method.GET, "https://magg-server.example/" + TRENDING_USERS_URL + getLanguageURL(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or null status counts as false. In that case no visibility changes
                    // and the adapter is not refreshed, but the refresh indicator is still stopped
                    // below.
                    if (jsonObject.has("status") && !jsonObject.isNull("status")? jsonObject.getBoolean("status") : false) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject element = jsonArray.getJSONObject(i);
                            // Each result element is parsed as a user. The optional "feed" object,
                            // when present and non-null, becomes the user's page.
                            TrendingUser trendingUser = new TrendingUser(JsonParser.getUser(element));

                            if (element.has("feed") && !element.isNull("feed")) {
                                trendingUser.setPage(JsonParser.getPage(element.getJSONObject("feed")));
                            }

                            trendingUsers.add(trendingUser);
                        }

                        // Visibility is restored here because an earlier failure may have hidden
                        // the recycler and shown the retry layout.
                        discoverTrendingUserRecycler.setVisibility(View.VISIBLE);
                        discoverTrendingUserLoadFailedLayout.setVisibility(View.GONE);
                        discoverTrendingUserAdapter.changeDataSet(trendingUsers);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    trendingUserFailed();
                }

                // This sits outside the try block so the indicator stops after both a parsed
                // response and a JSONException.
                discoverSwipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                trendingUserFailed();

                discoverSwipeRefresh.setRefreshing(false);
            }
        });

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(readRequest);
    }

    private void trendingUserFailed() {
        // INVISIBLE rather than GONE keeps the recycler's space in the layout while the retry
        // layout is shown.
        discoverTrendingUserRecycler.setVisibility(View.INVISIBLE);
        discoverTrendingUserLoadFailedLayout.setVisibility(View.VISIBLE);
    }

    private void getTrendingMagazines() {
        trendingMagazines.clear();

        HeaderStringRequest readRequest = new HeaderStringRequest(getContext(), Request.Method.GET, "https://magg-server.example/" + TRENDING_MAGAZINES_URL + getLanguageURL(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Same status rule as the users request: only a true status rebuilds the
                    // section, and any other value leaves the views untouched.
                    if (jsonObject.has("status") && !jsonObject.isNull("status") ? jsonObject.getBoolean("status") : false) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Magazine magazine = JsonParser.getMagazine(jsonArray.getJSONObject(i));
                            trendingMagazines.add(magazine);
                        }
                        // All magazines are parsed into the list first, then the whole section is
                        // rebuilt from it in one pass.
                        showTrendingMagazines();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    trendingMagazineFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                trendingMagazineFailed();
            }
        });

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(readRequest);
    }

    /**
     * removeAllViews comes first so a reload replaces the rows instead of appending a second copy.
     * One row is then added per magazine, in list order.
     */
    private void showTrendingMagazines() {
        trendingMagazinesLayout.setVisibility(View.VISIBLE);
        trendingMagazinesLoadFailedLayout.setVisibility(View.GONE);

        trendingMagazinesLayout.removeAllViews();
        for (int i = 0; i < trendingMagazines.size(); i++) {
            addTrendingMagazine(trendingMagazines.get(i));
        }
    }

    private void trendingMagazineFailed() {
        trendingMagazinesLayout.setVisibility(View.INVISIBLE);
        trendingMagazinesLoadFailedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one block per magazine: a clickable header with the owner's round profile image and
     * username, a horizontal recycler showing the magazine, and a separator bar. The block is
     * appended to trendingMagazinesLayout.
     */
    private void addTrendingMagazine(Magazine magazine) {
        // getContext() returns null once the fragment is detached, which can happen before a late
        // response arrives. Returning early avoids building views without a context.
        if (getContext() == null)
            return;

        LinearLayout magazineLayout = new LinearLayout(getContext());
        magazineLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Sizes come from dimension resources converted to whole pixels, so the blocks scale with
        // screen density.
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.trending_magazine_layout_bottom_margin);
        magazineLayout.setLayoutParams(layoutParams);

        LinearLayout userLayout = new LinearLayout(getContext());
        userLayout.setOrientation(LinearLayout.HORIZONTAL);
        userLayout.setGravity(Gravity.CENTER_VERTICAL);
        userLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0, 0, 0);
        userLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.trending_magazine_user_layout_height)));
        userLayout.setClickable(true);
        userLayout.setFocusable(true);

        CircleImageView profileImage = new CircleImageView(getContext());
        LinearLayout.LayoutParams profileParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.trending_magazine_user_image_size), getResources().getDimensionPixelSize(R.dimen.trending_magazine_user_image_size));
        profileParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.trending_magazine_user_image_margin);
        profileImage.setLayoutParams(profileParams);
        // The image and name take their pressed and focused state from the clickable header row,
        // so the whole row shows feedback as one unit.
        profileImage.setDuplicateParentStateEnabled(true);

        if(getContext()!=null)
            Glide.with(getContext()).load(magazine.user.profile_image).into(profileImage);

        NunitoSansSemiBoldTextView nameText = new NunitoSansSemiBoldTextView(getContext());
        nameText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        nameText.setText(magazine.user.username);
        nameText.setDuplicateParentStateEnabled(true);

        userLayout.addView(profileImage);
        userLayout.addView(nameText);
        // The listener reads the magazine parameter, which the anonymous class can capture because
        // it is never reassigned.
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUser(magazine.user);
            }
        });

        RecyclerView magazineRecycler = new RecyclerView(getContext());
        magazineRecycler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.trending_magazine_height)));
        magazineRecycler.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0, 0, 0);
        // With clipToPadding off, the first item starts at the horizontal margin, but items
        // scrolled left stay drawn inside the padding area instead of being cut at its edge.
        magazineRecycler.setClipToPadding(false);

        // The third argument is 0 here and 1 in addSubscribingMagazine. It is the only difference
        // between the two adapters, and its meaning is defined in TrendingMagazineAdapter.
        TrendingMagazineAdapter trendingMagazineAdapter = new TrendingMagazineAdapter(getContext(), magazine, 0);
        LinearLayoutManager magazineRecyclerLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        magazineRecycler.setLayoutManager(magazineRecyclerLayoutManager);

        magazineRecycler.setAdapter(trendingMagazineAdapter);

        // This listener changes no state. It only writes the first visible position and the
        // horizontal scroll delta to the debug log.
        magazineRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                magazineRecyclerLayoutManager.findFirstVisibleItemPosition();

                Log.d("magg_logging_tag", "First Visible Item: " + magazineRecyclerLayoutManager.findFirstVisibleItemPosition() + ", " + dx);
            }
        });

        ImageView barImage = new ImageView(getContext());
        barImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.trending_magazine_bar_height)));
        // FIT_XY stretches the bar drawable to the full width and the fixed bar height.
        barImage.setScaleType(ImageView.ScaleType.FIT_XY);
        barImage.setImageResource(R.drawable.img_trending_magazine_bar);

        // Child order sets the vertical stacking: header, then the magazine row, then the
        // separator.
        magazineLayout.addView(userLayout);
        magazineLayout.addView(magazineRecycler);
        magazineLayout.addView(barImage);
        trendingMagazinesLayout.addView(magazineLayout);
    }

    /**
     * Loads the first page of the subscription list, with no cursor. It replaces the list and the
     * section's views.
     */
    private void getSubscribingMagazines() {
        // Set before the request so the scroll listener cannot start a page load while the first
        // page is still loading.
        loadingMagazine = true;

        subscribingMagazines.clear();

        HeaderStringRequest readRequest = new HeaderStringRequest(getContext(), Request.Method.GET, "https://magg-server.example/" + SUBSCRIBING_MAGAZINES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Each paging key is optional. Only keys that are present and non-null
                    // overwrite the stored state.
                    if (jsonObject.has("total_count") && !jsonObject.isNull("total_count")) {
                        magazineCount = jsonObject.getInt("total_count");
                    }
                    if (jsonObject.has("has_before") && !jsonObject.isNull("has_before")) {
                        magazineHasBefore = jsonObject.getBoolean("has_before");
                    }
                    if (jsonObject.has("has_after") && !jsonObject.isNull("has_after")) {
                        magazineHasAfter = jsonObject.getBoolean("has_after");
                    }
                    if (jsonObject.has("first_id") && !jsonObject.isNull("first_id")) {
                        magazineFirstId = jsonObject.getInt("first_id");
                    }
                    if (jsonObject.has("last_id") && !jsonObject.isNull("last_id")) {
                        magazineLastId = jsonObject.getInt("last_id");
                    }

                    // "data" is required. getJSONArray throws a JSONException when it is missing,
                    // which sends control to the failure layout with loadingMagazine still true.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Magazine magazine = JsonParser.getMagazine(jsonArray.getJSONObject(i));
                        subscribingMagazines.add(magazine);
                    }

                    // The whole section is rebuilt from the refilled list before the loading flag
                    // is cleared.
                    showSubscribingMagazines();
                    loadingMagazine = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    showSubscribingMagazineFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showSubscribingMagazineFailed();
            }
        });

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(readRequest);
    }

    /**
     * Fetches the page older than magazineLastId. Its rows are appended below the existing ones
     * and the list grows.
     */
    private void getMoreSubscribingMagazines() {
        // Shows the bottom spinner while the page request runs. It is hidden only once the
        // response parses as JSON.
        subscribingMoreMagazinesProgress.setVisibility(View.VISIBLE);

        loadingMagazine = true;

        HeaderStringRequest readRequest = new HeaderStringRequest(getContext(), Request.Method.GET, "https://magg-server.example/" + SUBSCRIBING_MAGAZINES_URL+"?cursor_id="+magazineLastId+"&direction=before", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("total_count") && !jsonObject.isNull("total_count")) {
                        magazineCount = jsonObject.getInt("total_count");
                    }
                    if (jsonObject.has("has_before") && !jsonObject.isNull("has_before")) {
                        magazineHasBefore = jsonObject.getBoolean("has_before");
                    }
                    if (jsonObject.has("has_after") && !jsonObject.isNull("has_after")) {
                        magazineHasAfter = jsonObject.getBoolean("has_after");
                    }
                    if (jsonObject.has("first_id") && !jsonObject.isNull("first_id")) {
                        magazineFirstId = jsonObject.getInt("first_id");
                    }
                    if (jsonObject.has("last_id") && !jsonObject.isNull("last_id")) {
                        magazineLastId = jsonObject.getInt("last_id");
                    }

                    // The spinner is hidden before the data array is read, so a missing "data" key
                    // shows the failure layout without the spinner.
                    subscribingMoreMagazinesProgress.setVisibility(View.GONE);

                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Magazine magazine = JsonParser.getMagazine(jsonArray.getJSONObject(i));
                        // Each new magazine is added to the list and turned into a row right away.
                        // Existing rows are not rebuilt.
                        subscribingMagazines.add(magazine);
                        addSubscribingMagazine(magazine);
                    }

                    loadingMagazine = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    showSubscribingMagazineFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showSubscribingMagazineFailed();
            }
        });

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(readRequest);
    }

    /**
     * An empty first page hides the whole parent section. Otherwise the section is shown and
     * rebuilt from the list.
     */
    private void showSubscribingMagazines() {
        subscribingMagazinesLayout.setVisibility(View.VISIBLE);
        subscribingMagazinesLoadFailedLayout.setVisibility(View.GONE);

        subscribingMagazinesLayout.removeAllViews();
        if (subscribingMagazines.size() == 0) {
            subscribingMagazinesLayoutParent.setVisibility(View.GONE);
        } else {
            subscribingMagazinesLayoutParent.setVisibility(View.VISIBLE);
            for (int i = 0; i < subscribingMagazines.size(); i++) {
                addSubscribingMagazine(subscribingMagazines.get(i));
            }
        }
    }

    /**
     * Hides the rows while keeping their space, and shows the retry layout, whose tap reloads from
     * the first page.
     */
    private void showSubscribingMagazineFailed() {
        subscribingMagazinesLayout.setVisibility(View.INVISIBLE);
        subscribingMagazinesLoadFailedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the same block as addTrendingMagazine, but passes 1 to TrendingMagazineAdapter, adds
     * no scroll listener, and appends to subscribingMagazinesLayout.
     */
    private void addSubscribingMagazine(Magazine magazine) {
        if (getContext() == null)
            return;

        LinearLayout magazineLayout = new LinearLayout(getContext());
        magazineLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.trending_magazine_layout_bottom_margin);
        magazineLayout.setLayoutParams(layoutParams);

        LinearLayout userLayout = new LinearLayout(getContext());
        userLayout.setOrientation(LinearLayout.HORIZONTAL);
        userLayout.setGravity(Gravity.CENTER_VERTICAL);
        userLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0, 0, 0);
        userLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.trending_magazine_user_layout_height)));
        userLayout.setClickable(true);
        userLayout.setFocusable(true);

        CircleImageView profileImage = new CircleImageView(getContext());
        LinearLayout.LayoutParams profileParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.trending_magazine_user_image_size), getResources().getDimensionPixelSize(R.dimen.trending_magazine_user_image_size));
        profileParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.trending_magazine_user_image_margin);
        profileImage.setLayoutParams(profileParams);
        profileImage.setDuplicateParentStateEnabled(true);

        // This check repeats the guard at the top of the method, so it is always true when
        // reached.
        if(getContext()!=null)
            Glide.with(getContext()).load(magazine.user.profile_image).into(profileImage);

        NunitoSansSemiBoldTextView nameText = new NunitoSansSemiBoldTextView(getContext());
        nameText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        nameText.setText(magazine.user.username);
        nameText.setDuplicateParentStateEnabled(true);

        userLayout.addView(profileImage);
        userLayout.addView(nameText);
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUser(magazine.user);
            }
        });

        RecyclerView magazineRecycler = new RecyclerView(getContext());
        magazineRecycler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.trending_magazine_height)));
        magazineRecycler.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0, 0, 0);
        magazineRecycler.setClipToPadding(false);

        // Mode 1 marks the subscription rows, as opposed to the 0 used for the popular rows.
        TrendingMagazineAdapter trendingMagazineAdapter = new TrendingMagazineAdapter(getContext(), magazine, 1);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        magazineRecycler.setLayoutManager(linearLayoutManager);

        magazineRecycler.setAdapter(trendingMagazineAdapter);

        ImageView barImage = new ImageView(getContext());
        barImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.trending_magazine_bar_height)));
        barImage.setScaleType(ImageView.ScaleType.FIT_XY);
        barImage.setImageResource(R.drawable.img_trending_magazine_bar);

        magazineLayout.addView(userLayout);
        magazineLayout.addView(magazineRecycler);
        magazineLayout.addView(barImage);
        subscribingMagazinesLayout.addView(magazineLayout);
    }

    /**
     * Opens StackedActivity in its profile mode for the given user. Passing the User object
     * through putExtra requires it to be Serializable or Parcelable.
     */
    private void goToUser(User user) {
        Intent intent = new Intent(getActivity(), StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.PROFILE_TYPE);
        intent.putExtra("magg activated tab tag", 1);
        intent.putExtra("magg user tag", user);

        // FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition for profile opens, unlike
        // the animated transition used for search.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Public so the host can scroll the tab back to the top. The null check covers calls made
     * before onCreateView has bound the scroll view.
     */
    public void scrollToTop() {
        if (discoverScrollView != null) {
            discoverScrollView.smoothScrollTo(0, 0);
        }
    }
}
