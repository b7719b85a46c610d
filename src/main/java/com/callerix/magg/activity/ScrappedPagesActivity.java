/*
 * Shows the signed-in user's scrapped pages in a three-column grid, loads them from the backend in
 * cursor-paginated batches, and lets the user unscrap several at once. onCreate reads the stored
 * user, builds the RecyclerView and adapter, starts the first fetch with getPages, then wires the
 * buttons. Scrolling fires the adapter's load-more listener, which appends a null loading row and
 * calls getMorePages with a cursor URL built from the previous response's last_id. In edit mode,
 * toggled by switchMode, the adapter calls selectPage and unselectPage to fill selectedPages, and
 * unscrapPages sends those ids in a DELETE request. Volley listeners run on the main thread, while
 * the OkHttp callbacks switch back with runOnUiThread before touching views.
 */
package com.callerix.magg.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.adapter.ScrappedPagesAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;
import com.callerix.magg.view.GridSpacingItemDecoration;
import com.callerix.magg.view.OnLoadMoreListener;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrappedPagesActivity extends AppCompatActivity {
    /**
     * Column count shared by the layout manager and the spacing decoration, so the gaps always
     * match the number of columns.
     */
    public static final int GRID_COUNT = 3;
    /**
     * URL pieces joined as base + FRONT + user id + BACK + limit, with the cursor part only for
     * later batches; for example, user 7 with last id 120 gives
     * "api/feed/mine?user_id=7&is_scrap=true&limit=15&direction=before&cursor_id=120".
     */
    public static final String SCRAPPED_URL_FRONT = "api/feed/mine?user_id=";
    public static final String SCRAPPED_URL_BACK = "&is_scrap=true";
    public static final String PAGE_COUNT_URL_BACK = "&limit=15";
    public static final String CURSOR_ID_URL = "&direction=before&cursor_id=";

    private RelativeLayout scrappedPagesBackBtn;
    private TextView scrappedPagesUnscrapBtn;
    private RecyclerView scrappedPagesRecycler;
    private ProgressBar scrappedPagesProgress;
    private LinearLayout scrappedPagesNoResult;
    private LinearLayout scrappedPagesFailedLayout;

    private int screenWidth;
    private int screenHeight;
    private int statusBarHeight;

    private User user;

    /**
     * The same list object is handed to the adapter at construction and again through
     * changeDataSet, and getPages clears and refills it in place rather than replacing it.
     */
    private ArrayList<Page> pages = new ArrayList<>();
    /**
     * Paging state copied from the latest response; of these, only pageHasBefore and pageLastId
     * steer further loading here.
     */
    private int pageCount = 0;
    private int pageFirstId;
    private int pageLastId;
    private boolean pageHasBefore;
    private boolean pageHasAfter;
    private ScrappedPagesAdapter scrappedPagesAdapter;
    /**
     * Cursor URL for the next batch; it is rewritten only when a response reports has_before, so
     * otherwise it keeps its previous value.
     */
    private String paginationUrl;

    /**
     * Pages picked in edit mode; switchMode empties it whenever edit mode is left.
     */
    private ArrayList<Page> selectedPages = new ArrayList<>();

    private boolean isEditing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrapped_pages);
        hideActionBar();
        // Must run before getPages, because the request URL is built from user.id.
        getInfo();
        scrappedPagesBackBtn = (RelativeLayout) findViewById(R.id.scrappedPagesBackBtn);
        scrappedPagesUnscrapBtn = (TextView) findViewById(R.id.scrappedPagesUnscrapBtn);
        scrappedPagesRecycler = (RecyclerView) findViewById(R.id.scrappedPagesRecycler);
        scrappedPagesProgress = (ProgressBar) findViewById(R.id.scrappedPagesProgress);
        scrappedPagesNoResult = (LinearLayout) findViewById(R.id.scrappedPagesNoResult);
        scrappedPagesFailedLayout = (LinearLayout) findViewById(R.id.scrappedPagesFailedLayout);
        // The adapter must exist before getPages, since the response handlers write to
        // scrappedPagesAdapter.hasMore and call its methods.
        setRecycler();
        getPages();
        setButtons();
    }

    private void setButtons() {
        scrappedPagesBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The first tap only enters edit mode; later taps either warn that nothing is selected or
        // send the unscrap request.
        scrappedPagesUnscrapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEditing) {
                    switchMode();
                }
                else {
                    if (selectedPages.size() == 0) {
                        PhoneController.makeToast(ScrappedPagesActivity.this, getString(R.string.select_at_least_one_page), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        unscrapPages();
                    }
                }
            }
        });
        // Retry tap hides the failure view and reloads the list from scratch, not from the cursor.
        scrappedPagesFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrappedPagesFailedLayout.setVisibility(View.INVISIBLE);
                getPages();
            }
        });
    }

    /**
     * Builds a body such as {"feed_id":[3,9]} from the selected pages' ids and sends it with
     * DELETE on a new OkHttpClient.
     */
    private void unscrapPages() {
        final OkHttpClient client = new OkHttpClient();

        JSONObject requestBodyJson;
        try {
            requestBodyJson = new JSONObject();
            JSONArray pageIds = new JSONArray();

            for (int i = 0; i < selectedPages.size(); i++) {
                pageIds.put(selectedPages.get(i).id);
            }

            requestBodyJson.put("feed_id", pageIds);

        } catch (JSONException e) {
            // If the body cannot be built, edit mode is left (which also clears the selection) and
            // no request is sent.
            e.printStackTrace();
            if (isEditing) {
                switchMode();
            }
            return;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBodyJson.toString());
        Request request = new Request.Builder()
                .url("https://api.backend.example/api/scrap")
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getApplicationContext()).getToken())
                .delete(body)
                .build();
        // The enqueued call completes on an OkHttp worker thread, so every view change below is
        // posted back with runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure only a toast appears; edit mode and the selection stay as
                // they are, so the user can tap again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PhoneController.makeToast(ScrappedPagesActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        JSONObject jsonObject = new JSONObject(responseBody.string());

                        // status defaults to false, so a missing or null key leaves the list
                        // unchanged, keeps edit mode, and shows no toast.
                        boolean status = false;

                        if (jsonObject.has("status") && !jsonObject.isNull("status")) {
                            status = jsonObject.getBoolean("status");
                        }

                        if (status) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Pages are removed before switchMode runs, because switchMode
                                    // clears selectedPages.
                                    removeSelectedPages();
                                    if (isEditing) {
                                        switchMode();
                                    }
                                }
                            });
                        }
                    }
                } catch (final JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneController.makeToast(ScrappedPagesActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    private void removeSelectedPages() {
        // ArrayList.remove(Object) drops the first element equal to each selected page; a selected
        // page that is no longer in the list is skipped silently.
        for (int i = 0; i < selectedPages.size(); i++) {
            pages.remove(selectedPages.get(i));
        }
        scrappedPagesAdapter.changeDataSet(pages);
    }

    public void switchMode() {
        // Entering edit mode dims the unscrap button to 0.3 until selectPage restores it;
        // notifyDataSetChanged lets the adapter redraw every item for the current mode.
        isEditing = !isEditing;
        if (isEditing) {
            scrappedPagesUnscrapBtn.setAlpha(0.3f);
        }
        else {
            scrappedPagesUnscrapBtn.setAlpha(1f);
            selectedPages.clear();
        }
        scrappedPagesAdapter.notifyDataSetChanged();
    }

    private void setRecycler() {
        screenWidth = ScreenInfo.getScreenWidth(ScrappedPagesActivity.this);
        screenHeight = ScreenInfo.getScreenHeight(ScrappedPagesActivity.this);
        statusBarHeight = ScreenInfo.getStatusBarHeight(getApplicationContext());

        scrappedPagesRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), GRID_COUNT));
        scrappedPagesRecycler.addItemDecoration(new GridSpacingItemDecoration(GRID_COUNT, getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin), false));
        scrappedPagesAdapter = new ScrappedPagesAdapter(ScrappedPagesActivity.this, pages, screenWidth, scrappedPagesRecycler);
        scrappedPagesRecycler.setAdapter(scrappedPagesAdapter);
        scrappedPagesAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // hasMore mirrors the last has_before flag, so no request is made once the server
                // reports nothing older.
                if (!scrappedPagesAdapter.hasMore) {
                    return;
                }
                // The null entry is the loading row; getMorePages expects it to be the last
                // element and removes it on every outcome.
                scrappedPagesAdapter.pages.add(null);
                scrappedPagesAdapter.notifyItemInserted(scrappedPagesAdapter.pages.size() - 1);

                getMorePages();
            }
        });
    }

    private void getInfo() {
        user = InfoSaver.getInstance(getApplicationContext()).getUser();
    }

    private void getPages() {
        // Resets the list and paging flags and shows the spinner; the first request carries no
        // cursor.
        scrappedPagesProgress.setVisibility(View.VISIBLE);

        pages.clear();
        pageCount = 0;
        pageHasBefore = false;
        pageHasAfter = false;

        HeaderStringRequest stringRequest = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.GET, "https://api.backend.example/" + SCRAPPED_URL_FRONT + user.id + SCRAPPED_URL_BACK + PAGE_COUNT_URL_BACK, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("total_count") && !jsonObject.isNull("total_count")) {
                        pageCount = jsonObject.getInt("total_count");
                    }

                    if (jsonObject.has("has_before") && !jsonObject.isNull("has_before")) {
                        // hasMore is updated only when has_before is present, so if the key is
                        // absent the adapter keeps its previous value.
                        pageHasBefore = jsonObject.getBoolean("has_before");
                        scrappedPagesAdapter.hasMore = pageHasBefore;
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

                    if (pageHasBefore) {
                        // The next request continues from the last id of this batch.
                        paginationUrl = "https://api.backend.example/" + SCRAPPED_URL_FRONT + user.id + SCRAPPED_URL_BACK + PAGE_COUNT_URL_BACK + CURSOR_ID_URL + pageLastId;
                    }

                    // A missing data array throws JSONException and ends in the failure view.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Page page = JsonParser.getPage((jsonArray.getJSONObject(i)));
                        pages.add(page);
                    }
                    updateDataSet();
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadFailed();
                    // setLoaded runs on every exit path, so the adapter's loading state is cleared
                    // whether or not the fetch succeeded.
                    scrappedPagesAdapter.setLoaded();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailed();
                scrappedPagesAdapter.setLoaded();
            }
        });
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * Relies on paginationUrl having been set by an earlier response and on the null loading row
     * being the last element.
     */
    private void getMorePages() {
        HeaderStringRequest stringRequest = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.GET, paginationUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("magg_logging_tag", paginationUrl + ", " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("total_count") && !jsonObject.isNull("total_count")) {
                        pageCount = jsonObject.getInt("total_count");
                    }

                    if (jsonObject.has("has_before") && !jsonObject.isNull("has_before")) {
                        pageHasBefore = jsonObject.getBoolean("has_before");
                        scrappedPagesAdapter.hasMore = pageHasBefore;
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

                    if (pageHasBefore) {
                        paginationUrl = "https://api.backend.example/" + SCRAPPED_URL_FRONT + user.id + SCRAPPED_URL_BACK + PAGE_COUNT_URL_BACK + CURSOR_ID_URL + pageLastId;
                    }

                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // Takes off the loading row before appending; after the removal the size
                    // equals the row's old position, so with 15 pages plus the row, position 15 is
                    // reported removed.
                    scrappedPagesAdapter.pages.remove(scrappedPagesAdapter.pages.size() - 1);
                    scrappedPagesAdapter.notifyItemRemoved(scrappedPagesAdapter.pages.size());
                    int index = pages.size();
                    int end = index + jsonArray.length();
                    // i runs from index+1 to end, so i-index-1 walks array positions 0 to
                    // length-1; with 15 pages already loaded and 15 new ones, i goes 16 to 30 and
                    // reads entries 0 to 14.
                    for (int i = index + 1; i <= end; i++) {
                        Page page = JsonParser.getPage((jsonArray.getJSONObject(i - index - 1)));
                        pages.add(page);
                    }
                    updateDataSet();
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadFailed();
                    // Takes the loading row off before clearing the loading state, keeping the
                    // adapter's list in step with its notifications.
                    scrappedPagesAdapter.pages.remove(scrappedPagesAdapter.pages.size() - 1);
                    scrappedPagesAdapter.notifyItemRemoved(scrappedPagesAdapter.pages.size());
                    scrappedPagesAdapter.setLoaded();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailed();
                scrappedPagesAdapter.pages.remove(scrappedPagesAdapter.pages.size() - 1);
                scrappedPagesAdapter.notifyItemRemoved(scrappedPagesAdapter.pages.size());
                scrappedPagesAdapter.setLoaded();
            }
        });
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    private void updateDataSet() {
        // Switches between the empty view and the grid by list size and always hides the failure
        // view and spinner.
        scrappedPagesAdapter.notifyDataSetChanged();
        scrappedPagesProgress.setVisibility(View.INVISIBLE);
        if (pages.size() == 0) {
            scrappedPagesNoResult.setVisibility(View.VISIBLE);
            scrappedPagesRecycler.setVisibility(View.INVISIBLE);
            scrappedPagesFailedLayout.setVisibility(View.INVISIBLE);
        }
        else {
            scrappedPagesNoResult.setVisibility(View.INVISIBLE);
            scrappedPagesRecycler.setVisibility(View.VISIBLE);
            scrappedPagesFailedLayout.setVisibility(View.INVISIBLE);
        }

        scrappedPagesAdapter.changeDataSet(pages);
        scrappedPagesAdapter.setLoaded();
    }

    private void loadFailed() {
        // Hides the grid even when earlier batches had loaded; tapping the failure view reloads
        // from the first batch.
        scrappedPagesProgress.setVisibility(View.INVISIBLE);
        scrappedPagesNoResult.setVisibility(View.INVISIBLE);
        scrappedPagesRecycler.setVisibility(View.INVISIBLE);
        scrappedPagesFailedLayout.setVisibility(View.VISIBLE);
    }

    public boolean isEditing() {
        return isEditing;
    }

    public void selectPage(Page page) {
        // Restoring full opacity marks the unscrap button as usable once something is picked;
        // duplicates are not checked here.
        selectedPages.add(page);
        scrappedPagesUnscrapBtn.setAlpha(1f);
    }

    public void unselectPage(Page page) {
        // Removes one matching occurrence only.
        selectedPages.remove(page);
    }

    public ArrayList<Page> getSelectedPages() {
        // Returns the live list, so the adapter sees later selections and clears.
        return selectedPages;
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * URL of the first batch, with no cursor.
     */
    public String getUrl() {
        return "https://api.backend.example/" + SCRAPPED_URL_FRONT + user.id + SCRAPPED_URL_BACK + PAGE_COUNT_URL_BACK;
    }

    public int getLastId() {
        // last_id of the most recent response, which is also the cursor used in paginationUrl.
        return pageLastId;
    }

    @Override
    public void onBackPressed() {
        // While editing, Back leaves edit mode instead of closing the screen.
        if (isEditing) {
            switchMode();
        }
        else {
            super.onBackPressed();
        }
    }
}
