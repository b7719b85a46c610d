/*
 * Shows one user's scrapped pages in a three-column grid, fetched from the server in batches of 15
 * with a cursor. onCreateView builds the grid and calls loadContents, which clears the list, sends
 * a GET request, copies the paging fields from the JSON reply and passes the parsed pages to
 * changeDataSet. changeDataSet then shows the grid, an empty view or a private view.
 * loadMoreContents appends a null placeholder row, marks the adapter as loading and calls
 * getMoreContents, which requests the next batch using the last id, removes the placeholder and
 * appends the results. When a parent fragment exists, it is told when loading starts and when it
 * fails.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.adapter.ProfileScrappedPageAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;
import com.callerix.magg.view.GridSpacingItemDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileScrappedFragment extends Fragment {

    /**
     * Bundle keys for the newInstance arguments that onCreate reads back.
     */
    public static final String SCREENWIDTH_TAG = "magg screenwidth tag";
    /**
     * The request URL is built as front + userId + back + limit, with cursor + lastId added for
     * later batches. For userId 7 this gives "api/feed/mine?user_id=7&is_scrap=true&limit=15".
     */
    public static final String SCRAPPED_URL_FRONT = "api/feed/mine?user_id=";
    public static final String SCRAPPED_URL_BACK = "&is_scrap=true";
    public static final String CURSOR_ID_URL = "&direction=before&cursor_id=";
    public static final String PAGE_COUNT_URL_BACK = "&limit=15";
    public static final String USER_TAG = "magg user tag";
    public static final String USER_ID_TAG = "magg user id tag";

    private static final String SERVER_ADDRESS = "http://backend.example/";

    private int screenWidth;
    private User user = null;
    /**
     * Stays -1 when no id argument was given, and that value still goes into the URL.
     */
    private int userId = -1;

    private View view;

    private RecyclerView profileScrappedPagesRecycler;
    private ProgressBar pageLoadProgressBar;
    private LinearLayout pageNoneLayout;
    private LinearLayout pagePrivateLayout;
    private ProfileScrappedPageAdapter profileScrappedPageAdapter;
    /**
     * Set only when a reply reports has_before, and getMoreContents requests exactly this URL.
     */
    private String paginationUrl;

    /**
     * Cleared at the start of each loadContents and set only after the first batch has parsed and
     * been shown.
     */
    public boolean isPagesLoaded = false;

    private ArrayList<Page> pages = new ArrayList<>();
    /**
     * Paging state copied from each reply. A key that is missing or null leaves the previous value
     * in place. pageHasBefore, pageLastId and pageCount decide whether more can be loaded.
     */
    private int pageCount = 0;
    private int pageFirstId;
    private int pageLastId;
    private boolean pageHasBefore, pageHasAfter;

    public ProfileScrappedFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the user, id and width into the arguments bundle so the framework can rebuild the
     * fragment with them.
     */
    public static ProfileScrappedFragment newInstance(User user, int userId, int screen_width) {
        ProfileScrappedFragment fragment = new ProfileScrappedFragment();
        Bundle args = new Bundle();
        args.putSerializable(USER_TAG, user);
        args.putInt(USER_ID_TAG, userId);
        args.putInt(SCREENWIDTH_TAG, screen_width);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without an arguments bundle the user stays null, the id stays -1 and screenWidth stays
        // 0. With a bundle, a missing width falls back to 1440.
        if (getArguments() != null) {
            user = (User) getArguments().getSerializable(USER_TAG);
            userId = getArguments().getInt(USER_ID_TAG, -1);
            screenWidth = getArguments().getInt(SCREENWIDTH_TAG, 1440);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_profile_my_pages, container, false);

        pageNoneLayout = (LinearLayout) view.findViewById(R.id.pageNoneLayout);
        pagePrivateLayout = (LinearLayout) view.findViewById(R.id.pagePrivateLayout);
        pageLoadProgressBar = (ProgressBar) view.findViewById(R.id.pageLoadProgressBar);
        profileScrappedPagesRecycler = (RecyclerView) view.findViewById(R.id.profilePagesRecycler);

        // setRecycler must run first because the request callbacks in loadContents use the adapter
        // it creates.
        setRecycler();
        loadContents();

        return view;
    }

    private void setRecycler() {
        profileScrappedPagesRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        int spanCount = 3; // 3 columns
        int spacing = getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin);
        boolean includeEdge = false;
        // Uses the same 3-column span as the layout manager, with spacing between cells only and
        // none at the outer edges.
        profileScrappedPagesRecycler.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        // The adapter receives the fragment, the current pages list and the screen width.
        profileScrappedPageAdapter = new ProfileScrappedPageAdapter(this, getContext(), pages, screenWidth);
        profileScrappedPagesRecycler.setAdapter(profileScrappedPageAdapter);
    }

    /**
     * Clears the list in place and zeroes the count and the flags. pageFirstId, pageLastId and
     * paginationUrl keep their old values until the next reply.
     */
    private void resetPageData() {
        pages.clear();
        pageCount = 0;
        pageHasBefore = false;
        pageHasAfter = false;
    }

    /**
     * Callers pass the field itself, so the assignment keeps the same list. The visible view is
     * then chosen from whether the list is empty.
     */
    private void changeDataSet(ArrayList<Page> pages) {
        this.pages = pages;
        pageLoadProgressBar.setVisibility(View.INVISIBLE);

        if (pages.size() == 0) {
            // An empty list shows the private view only when the viewer is not this user,
            // subs_state is not 1 and level is 1. Every other empty case shows the "none" view.
            // The user must be non-null whenever the list is empty and the viewer is not this
            // user.
            if (!InfoSaver.getInstance(getContext()).isUserMe(user) && user.subs_state != 1 && user.level == 1) {
                pageNoneLayout.setVisibility(View.INVISIBLE);
                pagePrivateLayout.setVisibility(View.VISIBLE);
                profileScrappedPagesRecycler.setVisibility(View.INVISIBLE);
            } else {
                pageNoneLayout.setVisibility(View.VISIBLE);
                pagePrivateLayout.setVisibility(View.INVISIBLE);
                profileScrappedPagesRecycler.setVisibility(View.INVISIBLE);
            }
        } else {
            pageNoneLayout.setVisibility(View.INVISIBLE);
            pagePrivateLayout.setVisibility(View.INVISIBLE);
            profileScrappedPagesRecycler.setVisibility(View.VISIBLE);
        }

        // Every path that ends a request, success or failure, finishes with setLoaded on the
        // adapter.
        profileScrappedPageAdapter.changeDataSet(pages);
        profileScrappedPageAdapter.setLoaded();
    }

    public void loadContents() {
        isPagesLoaded = false;
        resetPageData();

        // The parent is cast to ProfileFragment, so a parent of any other type would throw
        // ClassCastException.
        if (getParentFragment() != null)
            ((ProfileFragment) getParentFragment()).loadedContents();
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(), Request.Method.GET,
                SERVER_ADDRESS + SCRAPPED_URL_FRONT + userId + SCRAPPED_URL_BACK + PAGE_COUNT_URL_BACK, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Each paging key is read only when it is present and not null.
                    if (jsonObject.has("total_count") && !jsonObject.isNull("total_count"))
                        pageCount = jsonObject.getInt("total_count");
                    if (jsonObject.has("has_before") && !jsonObject.isNull("has_before"))
                        pageHasBefore = jsonObject.getBoolean("has_before");
                    if (jsonObject.has("has_after") && !jsonObject.isNull("has_after"))
                        pageHasAfter = jsonObject.getBoolean("has_after");
                    if (jsonObject.has("first_id") && !jsonObject.isNull("first_id"))
                        pageFirstId = jsonObject.getInt("first_id");
                    if (jsonObject.has("last_id") && !jsonObject.isNull("last_id"))
                        pageLastId = jsonObject.getInt("last_id");

                    // The cursor URL is rebuilt only when older items exist. With last_id 120 the
                    // suffix is "&limit=15&direction=before&cursor_id=120".
                    if (pageHasBefore)
                        paginationUrl = SERVER_ADDRESS + SCRAPPED_URL_FRONT + userId + SCRAPPED_URL_BACK + PAGE_COUNT_URL_BACK + CURSOR_ID_URL + pageLastId;

                    // A missing "data" array throws JSONException, so control goes to the failure
                    // branch instead of showing an empty grid.
                    JSONArray sources = jsonObject.getJSONArray("data");
                    for (int i = 0; i < sources.length(); i++) {
                        Page page = JsonParser.getPage(sources.getJSONObject(i));
                        pages.add(page);
                    }

                    changeDataSet(pages);
                    // Set only after the views and adapter are updated.
                    isPagesLoaded = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply is handled like a network error, except that no toast is
                    // shown.
                    failedToLoadContents();
                    profileScrappedPageAdapter.setLoaded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The toast needs an attached activity. failedToLoadContents still runs when the
                // fragment is detached.
                if (getActivity() != null)
                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();

                failedToLoadContents();
                profileScrappedPageAdapter.setLoaded();
            }
        }));
    }

    /**
     * Expects loadMoreContents to have added a null placeholder as the adapter's last item.
     * Success, parse failure and network error each remove that item.
     */
    private void getMoreContents() {
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(), Request.Method.GET,
                paginationUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("total_count") && !jsonObject.isNull("total_count"))
                        pageCount = jsonObject.getInt("total_count");
                    if (jsonObject.has("has_before") && !jsonObject.isNull("has_before"))
                        pageHasBefore = jsonObject.getBoolean("has_before");
                    if (jsonObject.has("has_after") && !jsonObject.isNull("has_after"))
                        pageHasAfter = jsonObject.getBoolean("has_after");
                    if (jsonObject.has("first_id") && !jsonObject.isNull("first_id"))
                        pageFirstId = jsonObject.getInt("first_id");
                    if (jsonObject.has("last_id") && !jsonObject.isNull("last_id"))
                        pageLastId = jsonObject.getInt("last_id");

                    if (pageHasBefore)
                        paginationUrl = SERVER_ADDRESS + SCRAPPED_URL_FRONT + userId + SCRAPPED_URL_BACK + PAGE_COUNT_URL_BACK + CURSOR_ID_URL + pageLastId;

                    JSONArray sources = jsonObject.getJSONArray("data");
                    // Removing the last item drops the placeholder. After removal the size equals
                    // its former index: with 16 items, index 15 is removed, the size becomes 15
                    // and notifyItemRemoved(15) is sent.
                    profileScrappedPageAdapter.pages.remove(profileScrappedPageAdapter.pages.size() - 1);
                    profileScrappedPageAdapter.notifyItemRemoved(profileScrappedPageAdapter.pages.size());

                    int currentSize = pages.size();
                    // The index is shifted so each reply item is appended in order. With
                    // currentSize 15 and 15 new items, i runs from 16 to 30 and reads sources 0 to
                    // 14.
                    int nextLimit = currentSize + sources.length();
                    for (int i = currentSize + 1; i <= nextLimit; i++) {
                        Page page = JsonParser.getPage(sources.getJSONObject(i - currentSize - 1));
                        pages.add(page);
                    }

                    // Re-runs the visibility choice and hands the grown list to the adapter, which
                    // also ends the loading state.
                    changeDataSet(pages);
                } catch (JSONException e) {
                    e.printStackTrace();
                    profileScrappedPageAdapter.pages.remove(profileScrappedPageAdapter.pages.size() - 1);
                    profileScrappedPageAdapter.notifyItemRemoved(profileScrappedPageAdapter.pages.size());
                    profileScrappedPageAdapter.setLoaded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error on a later batch only removes the placeholder, and no message is
                // shown.
                profileScrappedPageAdapter.pages.remove(profileScrappedPageAdapter.pages.size() - 1);
                profileScrappedPageAdapter.notifyItemRemoved(profileScrappedPageAdapter.pages.size());
                profileScrappedPageAdapter.setLoaded();
            }
        }));
    }

    public void loadMoreContents() {
        // Loads only when older items exist, no batch is in flight and the list is shorter than
        // total_count. With a total of 40 and 30 loaded it proceeds; with 40 of 40 it stops.
        if (pageHasBefore && !profileScrappedPageAdapter.loading && pages.size() != pageCount) {
            // The null entry stands for the loading row at the end of the grid.
            profileScrappedPageAdapter.pages.add(null);
            profileScrappedPageAdapter.notifyItemInserted(profileScrappedPageAdapter.pages.size() - 1);

            // Setting the flag before the request makes repeated scroll calls fail the guard until
            // setLoaded runs.
            profileScrappedPageAdapter.loading = true;
            getMoreContents();
        }
    }

    /**
     * Hides the progress bar, the grid and the "none" view, but leaves the private view as it was.
     */
    private void failedToLoadContents() {
        if (getParentFragment() != null)
            ((ProfileFragment) getParentFragment()).failedToLoad();

        pageLoadProgressBar.setVisibility(View.INVISIBLE);
        profileScrappedPagesRecycler.setVisibility(View.INVISIBLE);
        pageNoneLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the live list that the fragment keeps appending to.
     */
    public ArrayList<Page> getPages() {
        return pages;
    }

    public boolean getHasBefore() {
        return pageHasBefore;
    }

    public int getLastId() {
        return pageLastId;
    }

    public int getRecyclerHeight() {
        // Before onCreateView has run there is no adapter, so a fixed dimension is used instead.
        if (profileScrappedPageAdapter == null)
            return getResources().getDimensionPixelSize(R.dimen.profile_no_page_layout_height);
        else
            return profileScrappedPageAdapter.getContentsHeight();
    }

    /**
     * The first-batch URL, without a cursor.
     */
    public String getUrl() {
        return SERVER_ADDRESS + SCRAPPED_URL_FRONT + userId + SCRAPPED_URL_BACK + PAGE_COUNT_URL_BACK;
    }

    public int getCurrentTab() {
        // Returns 3 when the fragment is detached or hosted by any other activity. The host is
        // matched by its simple class name before the cast.
        if (getActivity() == null)
            return 3;

        String className = getActivity().getClass().getSimpleName();
        if (className.equals("MainActivity"))
            return ((MainActivity) getActivity()).getCurrentTab();
        else if (className.equals("StackedActivity"))
            return ((StackedActivity) getActivity()).getCurrentTab();
        else
            return 3;
    }
}
