/*
 * Shows user search results in a vertical list and refreshes them through search(String). An empty
 * keyword clears the list on the device without any request. Any other keyword queues a GET on the
 * app's shared Volley queue. The handler stores the paging metadata from the response in fields
 * and parses its "data" array into users. Results are applied only if the hosting
 * StackedActivity's current input still equals the keyword the request was sent for, so replies to
 * earlier keystrokes are dropped. onCreateView must have run before search or changeDataSet is
 * called, because both use views found there.
 */
package com.callerix.magg.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.adapter.SearchUserAdapter;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserFragment extends Fragment {
    /**
     * Relative path joined to the host in search(), followed directly by the URI-encoded keyword.
     */
    public static final String SEARCH_URL = "api/user/search?keyword=";

    /**
     * setRecycler hands this list to the adapter, and search() clears and refills it in place;
     * changeDataSet can swap in another list.
     */
    private ArrayList<User> users = new ArrayList<>();
    private View view;
    private RecyclerView searchUserRecycler;
    private SearchUserAdapter searchUserAdapter;
    private LinearLayout searchUserNoResults;

    //Server page metas
    private int userCount = 0;
    /**
     * Each paging field changes only when the response has that key with a non-null value;
     * otherwise it keeps the value from an earlier response.
     */
    private boolean userHasBefore;
    private boolean userHasAfter;
    private int userFirstId;
    private int userLastId;

    public static SearchUserFragment newInstance() {
        return new SearchUserFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search_user, container, false);
        PhoneController.setupUI(getActivity(), view.findViewById(R.id.searchUserFragment));

        searchUserNoResults = view.findViewById(R.id.searchUserNoResults);
        searchUserRecycler = view.findViewById(R.id.searchUserRecycler);
        // Must run after the recycler lookup above, since it sets the layout manager and adapter
        // on that view.
        setRecycler();

        return view;
    }

    private void setRecycler() {
        searchUserRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        searchUserAdapter = new SearchUserAdapter(getContext(), users);
        searchUserRecycler.setAdapter(searchUserAdapter);
    }

    /**
     * An empty list shows the no-results view; INVISIBLE rather than GONE keeps its layout space
     * reserved either way.
     */
    public void changeDataSet(ArrayList<User> users) {
        this.users = users;
        if(users.size() == 0) {
            searchUserNoResults.setVisibility(View.VISIBLE);
        } else {
            searchUserNoResults.setVisibility(View.INVISIBLE);
        }
        searchUserAdapter.changeDataSet(users);
    }

    public void search(String input) {
        // Clearing without a request means deleting the whole query empties the list at once;
        // input must not be null or equals() throws.
        if (input.equals("")) {
            users.clear();
            changeDataSet(users);

            return;
        }

        //Get request for MAGG API
        RequestQueue requestQueue = MaggSingleton.getInstance(getContext()).getRequestQueue();
        HeaderStringRequest request = new HeaderStringRequest(
                getContext(),
                Request.Method.GET,
                "http://api-server.example/" + SEARCH_URL + Uri.encode(input),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            JSONArray posts;

                            if (jsonResponse.has("total_count") && !jsonResponse.isNull("total_count")) {
                                userCount = jsonResponse.getInt("total_count");
                            }

                            if (jsonResponse.has("has_before") && !jsonResponse.isNull("has_before")) {
                                userHasBefore = jsonResponse.getBoolean("has_before");
                            }

                            if (jsonResponse.has("has_after") && !jsonResponse.isNull("has_after")) {
                                userHasAfter = jsonResponse.getBoolean("has_after");
                            }

                            if (jsonResponse.has("first_id") && !jsonResponse.isNull("first_id")) {
                                userFirstId = jsonResponse.getInt("first_id");
                            }

                            if (jsonResponse.has("last_id") && !jsonResponse.isNull("last_id")) {
                                userLastId = jsonResponse.getInt("last_id");
                            }

                            // Volley replies can come back out of order, so a reply for "ab"
                            // arriving after the user typed "abc" fails this check and is ignored.
                            if (checkIfKeywordEqual(input)) {
                                // Cleared first so each accepted response replaces the previous
                                // results instead of appending to them.
                                users.clear();
                                posts = jsonResponse.getJSONArray("data");

                                for (int i = 0; i < posts.length(); i++) {
                                    JSONObject rawPost = posts.getJSONObject(i);
                                    User user = JsonParser.getUser(rawPost);

                                    users.add(user);
                                }

                                changeDataSet(users);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        requestQueue.add(request);
    }

    /**
     * Returns false once the fragment is detached, so a reply arriving after that changes nothing;
     * the host must be a StackedActivity or the cast throws.
     */
    private boolean checkIfKeywordEqual(String keyword) {
        if (getActivity() == null) {
            return false;
        }

        StackedActivity activity = ((StackedActivity) getActivity());
        return activity.getCurrentInput().equals(keyword);
    }
}
