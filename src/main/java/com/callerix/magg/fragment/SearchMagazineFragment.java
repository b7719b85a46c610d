/*
 * Shows magazine search results in a three-column grid for a keyword passed down from the parent
 * search screen. search shows a loading view, then either clears the list for an empty keyword or
 * sends a GET request through the shared Volley queue. The response handler stores paging metadata
 * and drops the result if the activity's current input no longer equals the keyword. Otherwise it
 * refills the shared list and passes it to changeDataSet, which chooses between the grid and the
 * no-results view.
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
import com.callerix.magg.adapter.SearchMagazineAdapter;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Magazine;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMagazineFragment extends Fragment {

    /**
     * Relative path added after the server base; the encoded keyword goes at the end, and at most
     * 30 results are requested.
     */
    public static final String SEARCH_URL = "api/magazine/search?limit=30&keyword=";

    private View view;

    private SearchMagazineAdapter searchMagazineAdapter;

    private LinearLayout searchMagazineNoResults;
    private LinearLayout searchMagazineAnimation;
    private RecyclerView searchMagazineRecycler;

    /**
     * A single list shared with the adapter; search clears and refills it in place rather than
     * making a new one.
     */
    private ArrayList<Magazine> magazines = new ArrayList<>();
    /**
     * Paging values from the latest response; each keeps its earlier value when a response lacks
     * the key or holds null for it.
     */
    private int magazineCount = 0;
    private boolean magazineHasBefore;
    private boolean magazineHasAfter;
    private int magazineFirstId;
    private int magazineLastId;

    public SearchMagazineFragment() {
        // Required empty public constructor
    }

    public static SearchMagazineFragment newInstance() {
        return new SearchMagazineFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_search_magazine, container, false);

        PhoneController.setupUI(getActivity(), view.findViewById(R.id.searchMagazineFragment));

        searchMagazineNoResults = view.findViewById(R.id.searchMagazineNoResults);
        searchMagazineAnimation = view.findViewById(R.id.searchMagazineAnimation);
        searchMagazineRecycler = view.findViewById(R.id.searchMagazineRecycler);

        setRecycler();
        return view;
    }

    private void setRecycler() {
        searchMagazineRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        searchMagazineAdapter = new SearchMagazineAdapter(getContext(), magazines, ScreenInfo.getScreenWidth(getActivity()));
        searchMagazineRecycler.setAdapter(searchMagazineAdapter);
    }

    /**
     * Whether the grid or the no-results view shows depends only on whether the list is empty; the
     * loading view is left to showSearchingAnimation.
     */
    public void changeDataSet(ArrayList<Magazine> magazines) {
        this.magazines = magazines;

        if (magazines.size() == 0) {
            searchMagazineNoResults.setVisibility(View.VISIBLE);
            searchMagazineRecycler.setVisibility(View.INVISIBLE);
        }
        else {
            searchMagazineNoResults.setVisibility(View.INVISIBLE);
            searchMagazineRecycler.setVisibility(View.VISIBLE);
        }

        searchMagazineAdapter.changeDataSet(magazines);
    }

    /**
     * Turning the animation on hides both result views; turning it off hides only the loading
     * view, so callers run changeDataSet first to decide what becomes visible.
     */
    private void showSearchingAnimation(boolean isAnimation) {
        if (isAnimation) {
            searchMagazineAnimation.setVisibility(View.VISIBLE);
            searchMagazineNoResults.setVisibility(View.INVISIBLE);
            searchMagazineRecycler.setVisibility(View.INVISIBLE);
        }
        else {
            searchMagazineAnimation.setVisibility(View.INVISIBLE);
        }
    }

    public void search(final String keyword) {
        showSearchingAnimation(true);

        // keyword must be non-null; an empty keyword skips the request and shows no results at
        // once.
        if (keyword.equals("")) {
            magazines.clear();
            changeDataSet(magazines);
            showSearchingAnimation(false);
            return;
        }

        // Uri.encode percent-encodes the keyword so spaces and non-ASCII text make a valid query
        // value.
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(), Request.Method.GET, "https://api-server.example/" + SEARCH_URL + Uri.encode(keyword), new Response.Listener<String>() {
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

                    // The metadata above is stored even for stale responses. Only the list update
                    // is skipped when the input has changed since this request, so an older reply
                    // cannot replace newer results.
                    if (!checkIfKeywordEqual(keyword)) {
                        return;
                    }

                    magazines.clear();

                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Magazine magazine = JsonParser.getMagazine(jsonArray.getJSONObject(i));
                        magazines.add(magazine);
                    }

                    changeDataSet(magazines);
                    showSearchingAnimation(false);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request shows no results, but only if its keyword is still the current
                // input.
                if (!checkIfKeywordEqual(keyword)) {
                    return;
                }

                magazines.clear();
                changeDataSet(magazines);
                showSearchingAnimation(false);
            }
        }));
    }

    /**
     * Returns false once the fragment is detached, so late responses are dropped. Otherwise it
     * compares against the host activity's input, casting the host to StackedActivity.
     */
    private boolean checkIfKeywordEqual(String keyword) {
        if (getActivity() == null) {
            return false;
        }

        return (((StackedActivity) getActivity()).getCurrentInput().equals(keyword));
    }
}
