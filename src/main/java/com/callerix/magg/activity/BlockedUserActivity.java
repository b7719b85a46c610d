/*
 * Shows a paged list of blocked users fetched from the server. onCreate binds the views, wires the
 * back button, pull-to-refresh and the adapter's load-more callback, then starts the first fetch.
 * getUsers reloads the first page, and getMoreUsers appends the next one using the cursor URL that
 * the previous response left in paginationUrl. Both parse the same paging fields into shared
 * state, and both hand the combined list to changeDataSet. While a page loads, a null placeholder
 * row sits at the end of the adapter's list; every outcome of getMoreUsers removes it again.
 */
package com.callerix.magg.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.adapter.BlockedUserAdapter;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.User;
import com.callerix.magg.view.OnLoadMoreListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUserActivity extends AppCompatActivity {

    /**
     * Path appended to the server base URL for both the first page and later pages.
     */
    public static final String BLOCKED_USER_URL = "api/block_user";
    /**
     * Query suffix that asks for items before a cursor; the last id of the current page is
     * appended to it.
     */
    public static final String CURSOR_ID_URL = "?direction=before&cursor_id=";

    private RelativeLayout blockedUserBackBtn;
    private LinearLayout blockedUserNoneLayout;
    private ProgressBar blockedUserProgressBar;
    private SwipeRefreshLayout blockedUserRefreshLayout;
    private RecyclerView blockedUserRecycler;

    private BlockedUserAdapter blockedUserAdapter;
    /**
     * Passed to the adapter when it is built and reused by both fetch paths, so getUsers clears it
     * before refilling.
     */
    private ArrayList<User> users = new ArrayList<>();

    private int userCount = 0;
    private int userFirstId;
    private int userLastId;
    /**
     * Starts false, so loading more stays off until a response reports has_before as true.
     */
    private boolean userHasBefore;
    private boolean userHasAfter;

    /**
     * Only replaced when a response has has_before true, so it can keep a stale cursor. onLoadMore
     * never uses it in that case, because it returns early when userHasBefore is false.
     */
    private String paginationUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_user);

        hideActionBar();

        blockedUserBackBtn = findViewById(R.id.blockedUserBackBtn);
        blockedUserNoneLayout = findViewById(R.id.blockedUserNoneLayout);
        blockedUserProgressBar = findViewById(R.id.blockedUserProgressBar);
        blockedUserRefreshLayout = findViewById(R.id.blockedUserRefreshLayout);
        blockedUserRecycler = findViewById(R.id.blockedUserRecycler);

        // Order matters: setRecycler must create blockedUserAdapter before getUsers, since the
        // response callbacks call setLoaded on it.
        setButtons();
        setLayout();
        setRecycler();
        getUsers();
    }

    /**
     * Pull-to-refresh triggers a full reload from the first page, not an append.
     */
    private void setLayout() {
        blockedUserRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent);
        blockedUserRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUsers();
            }
        });
    }

    private void setRecycler() {
        blockedUserRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        blockedUserAdapter = new BlockedUserAdapter(BlockedUserActivity.this, users, blockedUserRecycler);
        blockedUserRecycler.setAdapter(blockedUserAdapter);
        blockedUserAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Stops at the last page, so no placeholder row is added and no request is sent.
                if (!userHasBefore) return;
                // placeholder item while the next page loads
                blockedUserAdapter.users.add(null);
                // Notifies only the new last position, so just the placeholder row is drawn.
                blockedUserAdapter.notifyItemInserted(blockedUserAdapter.users.size() - 1);
                getMoreUsers();
            }
        });
    }

    /**
     * Clears the list before the request is sent, so a refresh drops all earlier pages. Each field
     * is read only when present and not null; a missing field keeps its earlier value.
     */
    private void getUsers() {
        users.clear();

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                Request.Method.GET,
                "http://magg-server.example/" + BLOCKED_USER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("total_count") && !jsonObject.isNull("total_count"))
                                userCount = jsonObject.getInt("total_count");
                            if (jsonObject.has("has_before") && !jsonObject.isNull("has_before"))
                                userHasBefore = jsonObject.getBoolean("has_before");
                            if (jsonObject.has("has_after") && !jsonObject.isNull("has_after"))
                                userHasAfter = jsonObject.getBoolean("has_after");
                            if (jsonObject.has("first_id") && !jsonObject.isNull("first_id"))
                                userFirstId = jsonObject.getInt("first_id");
                            if (jsonObject.has("last_id") && !jsonObject.isNull("last_id"))
                                userLastId = jsonObject.getInt("last_id");
                            // Builds the next-page URL from the last id of this page. For example,
                            // last_id 57 gives the base path followed by
                            // ?direction=before&cursor_id=57.
                            if (userHasBefore) paginationUrl = "http://magg-server.example/" + BLOCKED_USER_URL + CURSOR_ID_URL + userLastId;

                            JSONArray userArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < userArray.length(); i++) {
                                User user = JsonParser.getUser(userArray.getJSONObject(i));
                                users.add(user);
                            }

                            // Runs only when the whole response parses. On a JSON error the
                            // empty-state layout is shown instead, and the list stays as it was
                            // left after the clear.
                            changeDataSet(users);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            failedToLoad();
                        }

                        // Runs after both success and parse failure, so the adapter's loading flag
                        // and the refresh spinner are always reset.
                        blockedUserAdapter.setLoaded();
                        blockedUserRefreshLayout.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PhoneController.makeToast(BlockedUserActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        blockedUserAdapter.setLoaded();
                        blockedUserRefreshLayout.setRefreshing(false);
                    }
                }));
    }

    /**
     * Expects onLoadMore to have already appended the null placeholder. Every path in the
     * callbacks below removes exactly one trailing element to undo it.
     */
    private void getMoreUsers() {
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                Request.Method.GET,
                paginationUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("total_count") && !jsonObject.isNull("total_count"))
                                userCount = jsonObject.getInt("total_count");
                            if (jsonObject.has("has_before") && !jsonObject.isNull("has_before"))
                                userHasBefore = jsonObject.getBoolean("has_before");
                            if (jsonObject.has("has_after") && !jsonObject.isNull("has_after"))
                                userHasAfter = jsonObject.getBoolean("has_after");
                            if (jsonObject.has("first_id") && !jsonObject.isNull("first_id"))
                                userFirstId = jsonObject.getInt("first_id");
                            if (jsonObject.has("last_id") && !jsonObject.isNull("last_id"))
                                userLastId = jsonObject.getInt("last_id");
                            if (userHasBefore) paginationUrl = "http://magg-server.example/" + BLOCKED_USER_URL + CURSOR_ID_URL + userLastId;

                            JSONArray userArray = jsonObject.getJSONArray("data");

                            // Drops the placeholder before the new users are appended, so it never
                            // ends up between two pages. After the removal, size() equals the
                            // placeholder's old index, which is why notifyItemRemoved uses size().
                            blockedUserAdapter.users.remove(blockedUserAdapter.users.size() - 1);
                            blockedUserAdapter.notifyItemRemoved(blockedUserAdapter.users.size());

                            int size = users.size();
                            int end = userArray.length() + size;
                            // The loop index runs from size+1 to end, and i - size - 1 maps it
                            // back to 0..length-1. For example, with 20 existing users and 10 new
                            // ones, i goes from 21 to 30 and reads array items 0 to 9.
                            for (int i = size + 1; i <= end; i++) {
                                User user = JsonParser.getUser(userArray.getJSONObject(i - size - 1));
                                users.add(user);
                            }

                            changeDataSet(users);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a parse error the placeholder is still removed, so the list holds
                            // only the earlier pages.
                            blockedUserAdapter.users.remove(blockedUserAdapter.users.size() - 1);
                            blockedUserAdapter.notifyItemRemoved(blockedUserAdapter.users.size());
                        }

                        blockedUserAdapter.setLoaded();
                        blockedUserRefreshLayout.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PhoneController.makeToast(BlockedUserActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        // A network failure also removes the placeholder before reset, so a later
                        // scroll can insert a new one.
                        blockedUserAdapter.users.remove(blockedUserAdapter.users.size() - 1);
                        blockedUserAdapter.notifyItemRemoved(blockedUserAdapter.users.size());
                        blockedUserAdapter.setLoaded();
                        blockedUserRefreshLayout.setRefreshing(false);
                    }
                }));
    }

    /**
     * Hides the progress bar on the first successful load. It toggles the empty-state layout from
     * the list size and passes hasMore to the adapter, so the adapter can tell whether to ask for
     * another page.
     */
    public void changeDataSet(ArrayList<User> users) {
        this.users = users;
        blockedUserProgressBar.setVisibility(View.INVISIBLE);
        if (users.size() == 0) blockedUserNoneLayout.setVisibility(View.VISIBLE);
        else blockedUserNoneLayout.setVisibility(View.INVISIBLE);
        blockedUserAdapter.hasMore = userHasBefore;
        blockedUserAdapter.changeDataSet(users);
    }

    private void failedToLoad() {
        blockedUserNoneLayout.setVisibility(View.VISIBLE);
    }

    private void setButtons() {
        blockedUserBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void hideActionBar() {
        if(getSupportActionBar() != null) getSupportActionBar().hide();
    }

    /**
     * Overrides the exit so the activity closes with no transition animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Reports resume and pause to MaGg so it can track whether an activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MaGg.activityPaused();
    }
}
