/*
 * Shows page (feed) search results in a three-column grid with spacing between cells, driven by
 * keywords passed down from the parent search screen. A call to search shows the loading view and
 * then either empties the list at once for a blank keyword or queues a GET request on the shared
 * Volley queue. When the reply arrives, paging fields are updated, the reply is ignored if the
 * activity's input has moved on, and otherwise the shared list is rebuilt from the data array and
 * handed to changeDataSet, which switches between the grid and the no-results view.
 */
package com.callerix.magg.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.adapter.SearchPageAdapter;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Page;
import com.callerix.magg.view.GridSpacingItemDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPageFragment extends Fragment {

    /**
     * Relative feed path placed after the server base, with the encoded keyword added last and a
     * cap of 30 results.
     */
    public static final String SEARCH_URL = "api/feed?limit=30&keyword=";

    private View view;

    private SearchPageAdapter searchPageAdapter;

    private LinearLayout searchPageNoResults;
    private LinearLayout searchPageAnimation;
    private RecyclerView searchPageRecycler;

    /**
     * Passed to the adapter in setRecycler and later cleared and refilled in place by search, so
     * the adapter and this fragment keep working on the same list.
     */
    private ArrayList<Page> pages = new ArrayList<>();
    /**
     * Paging values taken from the newest reply; a key that is absent or null leaves the previous
     * value in place.
     */
    private int pageCount = 0;
    private boolean pageHasBefore;
    private boolean pageHasAfter;
    private int pageFirstId;
    private int pageLastId;

    public SearchPageFragment() {
        // Required empty public constructor
    }

    public static SearchPageFragment newInstance() {
        return new SearchPageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_search_page, container, false);

        PhoneController.setupUI(getActivity(), view.findViewById(R.id.searchPageFragment));

        searchPageNoResults = view.findViewById(R.id.searchPageNoResults);
        searchPageAnimation = view.findViewById(R.id.searchPageAnimation);
        searchPageRecycler = (RecyclerView) view.findViewById(R.id.searchPageRecycler);

        setRecycler();
        return view;
    }

    private void setRecycler() {
        searchPageRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // The decoration's column count of 3 matches the grid's span count above.
        searchPageRecycler.addItemDecoration(new GridSpacingItemDecoration(3, getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin), false));
        searchPageAdapter = new SearchPageAdapter(getContext(), pages, ScreenInfo.getScreenWidth(getActivity()));
        searchPageRecycler.setAdapter(searchPageAdapter);
    }

    /**
     * Picks the grid when the list has items and the no-results view when it is empty, then hands
     * the list to the adapter.
     */
    public void changeDataSet(ArrayList<Page> pages) {
        this.pages = pages;

        if (pages.size() == 0) {
            searchPageNoResults.setVisibility(View.VISIBLE);
            searchPageRecycler.setVisibility(View.INVISIBLE);
        }
        else {
            searchPageNoResults.setVisibility(View.INVISIBLE);
            searchPageRecycler.setVisibility(View.VISIBLE);
        }

        searchPageAdapter.changeDataSet(pages);
    }

    /**
     * Turning the animation on hides the grid and the no-results view; turning it off hides only
     * the animation, so changeDataSet must run first to set which result view shows.
     */
    private void showSearchingAnimation(boolean isAnimation) {
        if (isAnimation) {
            searchPageAnimation.setVisibility(View.VISIBLE);
            searchPageNoResults.setVisibility(View.INVISIBLE);
            searchPageRecycler.setVisibility(View.INVISIBLE);
        }
        else {
            searchPageAnimation.setVisibility(View.INVISIBLE);
        }
    }

    public void search(final String keyword) {
        showSearchingAnimation(true);

        // A blank keyword clears the results without a network call; a null keyword would fail
        // here, so callers pass non-null text.
        if (keyword.equals("")) {
            pages.clear();
            changeDataSet(pages);
            showSearchingAnimation(false);
            return;
        }

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(), Request.Method.GET, "https://api-server.example/" + SEARCH_URL + Uri.encode(keyword), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("total_count") && !jsonObject.isNull("total_count")) {
                        pageCount = jsonObject.getInt("total_count");
                    }
                    if (jsonObject.has("has_before") && !jsonObject.isNull("has_before")) {
                        pageHasBefore = jsonObject.getBoolean("has_before");
                    }
                    if (jsonObject.has("has_after") && !jsonObject.isNull("has_after")) {
                        pageHasAfter = jsonObject.getBoolean("has_after");
                    }
                    if (jsonObject.has("first_id") && !jsonObject.isNull("first_id")) {
                        pageFirstId = jsonObject.getInt("first_id");
                    }
                    if (jsonObject.has("last_id") && !jsonObject.isNull("last_id")) {
                        pageLastId = jsonObject.getInt("last_id");
                    }

                    // Stale replies still update the paging fields above but never the list, so a
                    // slow reply for an earlier keyword cannot overwrite results for the current
                    // one.
                    if (!checkIfKeywordEqual(keyword)) {
                        return;
                    }

                    pages.clear();

                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Page page = JsonParser.getPage(jsonArray.getJSONObject(i));
                        pages.add(page);
                    }

                    changeDataSet(pages);
                    showSearchingAnimation(false);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list is emptied only when this request's keyword is still what
                // the user has entered.
                if (!checkIfKeywordEqual(keyword)) {
                    return;
                }

                pages.clear();
                changeDataSet(pages);
                showSearchingAnimation(false);
            }
        }));
    }

    /**
     * Detached fragments return false so late replies are ignored; otherwise the host is cast to
     * StackedActivity and its input is compared with the keyword.
     */
    private boolean checkIfKeywordEqual(String keyword) {
        if (getActivity() == null) {
            return false;
        }

        return (((StackedActivity) getActivity()).getCurrentInput().equals(keyword));
    }
}
