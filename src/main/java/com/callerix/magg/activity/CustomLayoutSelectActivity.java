/*
 * Builds a screen of three horizontal lists, one per custom layout type, each filled from the same
 * layout endpoint with a type and a page query parameter. For each type, setRecycler wires a
 * RecyclerView to a CustomLayoutAdapter backed by that type's list, and getLayouts then queues a
 * first-page request for all three. Each adapter's load-more callback appends a null loading row
 * and asks for the next page. Each response updates the adapter's hasMore flag and the type's page
 * index, appends parsed Layout objects to the type's list, and pushes the list back into the
 * adapter. The three types never share state, and each has its own list, index, adapter and
 * progress bar.
 */
package com.callerix.magg.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.adapter.CustomLayoutAdapter;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Layout;
import com.callerix.magg.view.OnLoadMoreListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomLayoutSelectActivity extends AppCompatActivity {

    // 커스텀 레이아웃에 해당하는 3개의 type
    public static final String CUSTOM_UNO = "custom_uno";
    public static final String CUSTOM_DOS = "custom_dos";
    public static final String CUSTOM_TRES = "custom_tres";

    // Views
    private RelativeLayout customLayoutSelectBackBtn;           // 뒤로가기 버튼
    private RecyclerView customLayoutRecycler1, customLayoutRecycler2, customLayoutRecycler3;           // 커스텀 레이아웃 레이아웃 담는 리사이클러뷰 3개
    private LinearLayout customLayoutTextLayout1, customLayoutTextLayout2, customLayoutTextLayout3;              // 커스텀 레이아웃 타입 1,2,3 텍스트뷰를 담는 레이아웃 (탬플릿이 있으면 뷰 출력을 위해)
    private ProgressBar customLayoutProgress1, customLayoutProgress2, customLayoutProgress3;          // 커스텀 레이아웃 1,2,3 리사이클러뷰 데이터 로딩 중에 보여줄 프로그레스바

    // RecyclerView Adapter & List
    private CustomLayoutAdapter customLayoutAdapter1, customLayoutAdapter2, customLayoutAdapter3;         // 커스텀 레이아웃 리사이클러뷰 어댑터 1,2,3
    /**
     * Each list is handed to its adapter's constructor in setRecycler and passed again through
     * changeDataSet after every page, so items build up here across pages until getLayoutsN clears
     * it.
     */
    private ArrayList<Layout> layouts1 = new ArrayList<>();          // 커스텀 레이아웃 리스트 1,2,3
    private ArrayList<Layout> layouts2 = new ArrayList<>();
    private ArrayList<Layout> layouts3 = new ArrayList<>();

    /**
     * Page number sent as the page query parameter. getLayoutsN resets it to 0, and it goes up by
     * one only when a response reports has_after true, so after each response it holds the page to
     * request next.
     */
    private int idx1 = 0;                       // 페이지네이션을 위한 인덱스 1,2,3
    private int idx2 = 0;
    private int idx3 = 0;

    /**
     * Runs in a fixed order: inflate the layout, look up the views, build the adapters, and only
     * then start the requests whose callbacks write into those adapters and views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_custom_layout_select);

        hideActionBar();

        // Views 초기화
        customLayoutSelectBackBtn = findViewById(R.id.customLayoutSelectBackBtn);
        customLayoutRecycler1 = findViewById(R.id.customLayoutRecycler1);
        customLayoutRecycler2 = findViewById(R.id.customLayoutRecycler2);
        customLayoutRecycler3 = findViewById(R.id.customLayoutRecycler3);
        customLayoutTextLayout1 = findViewById(R.id.customLayoutTextLayout1);
        customLayoutTextLayout2 = findViewById(R.id.customLayoutTextLayout2);
        customLayoutTextLayout3 = findViewById(R.id.customLayoutTextLayout3);
        customLayoutProgress1 = findViewById(R.id.customLayoutProgress1);
        customLayoutProgress2 = findViewById(R.id.customLayoutProgress2);
        customLayoutProgress3 = findViewById(R.id.customLayoutProgress3);

        // 각 리사이클러뷰 및 어댑터 초기화
        setRecycler();

        // 각 레이아웃 타입대로 데이터 가져오기 (네트워크 요청)
        getLayouts();
    }

    /**
     * 각 레이아웃 타입대로 데이터 가져오기 함수 (getLayouts func)
     * - type 1, type 2, type 3으로 총 3번 네트워크 요청
     * - 각 요청은 커스텀 레이아웃 레이아웃 타입 1,2,3을 담는 리사이클러뷰 1,2,3의 어댑터에 set
     */
    private void getLayouts() {
        // The three requests are queued one after another without waiting for replies, so their
        // responses can arrive in any order. Each callback touches only its own type's list,
        // index, adapter and views.
        getLayouts1();
        getLayouts2();
        getLayouts3();
    }

    /**
     * Gives each type a horizontal LinearLayoutManager and an adapter over its list, and registers
     * a load-more callback that drives getMoreLayoutsN. It must run before getLayouts because the
     * response callbacks read customLayoutAdapter1 to 3.
     */
    private void setRecycler() {
        // 1번 타입 레이아웃
        customLayoutRecycler1.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
        customLayoutAdapter1 = new CustomLayoutAdapter(CustomLayoutSelectActivity.this, layouts1, customLayoutRecycler1);
        customLayoutRecycler1.setAdapter(customLayoutAdapter1);

        // Whatever triggers onLoadMore lives inside CustomLayoutAdapter. This callback only
        // decides whether to fetch and marks a pending fetch with a loading row.
        customLayoutAdapter1.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // hasMore is set from the has_after field of the last response. Once a page
                // reports false, further scroll triggers return here without adding a row or
                // sending a request.
                if (!customLayoutAdapter1.hasMore) return;

                // Appends a null entry as the loading row at the end of the list; getMoreLayouts1
                // takes it off again when the request finishes.
                customLayoutAdapter1.layouts.add(null);
                // The null was just added at the end, so its position is size - 1. For example, 10
                // items become 11 entries, with the new row at position 10.
                customLayoutAdapter1.notifyItemInserted(customLayoutAdapter1.layouts.size() - 1);
                getMoreLayouts1();
            }
        });

        // 2번 타입 레이아웃
        customLayoutRecycler2.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
        customLayoutAdapter2 = new CustomLayoutAdapter(CustomLayoutSelectActivity.this, layouts2, customLayoutRecycler2);
        customLayoutRecycler2.setAdapter(customLayoutAdapter2);
        customLayoutAdapter2.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Same gate as type 1: no row and no request once has_after has come back false.
                if (!customLayoutAdapter2.hasMore) return;

                // Null loading row, removed in getMoreLayouts2 when the request finishes.
                customLayoutAdapter2.layouts.add(null);
                customLayoutAdapter2.notifyItemInserted(customLayoutAdapter2.layouts.size() - 1);
                getMoreLayouts2();
            }
        });

        // 3번 타입 레이아웃
        customLayoutRecycler3.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
        customLayoutAdapter3 = new CustomLayoutAdapter(CustomLayoutSelectActivity.this, layouts3, customLayoutRecycler3);
        customLayoutRecycler3.setAdapter(customLayoutAdapter3);
        customLayoutAdapter3.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Same gate as type 1, using the type 3 adapter's hasMore flag.
                if (!customLayoutAdapter3.hasMore) return;

                // Null loading row, removed in getMoreLayouts3 when the request finishes.
                customLayoutAdapter3.layouts.add(null);
                customLayoutAdapter3.notifyItemInserted(customLayoutAdapter3.layouts.size() - 1);
                getMoreLayouts3();
            }
        });
    }


    // 1번 레이아웃 타입 가져오기
    private void getLayouts1() {
        // Clearing the list and zeroing the index before building the query makes this call always
        // ask for page 0 and start the list from empty.
        layouts1.clear();
        idx1 = 0;
        String page = "&page="+idx1;
        // The request goes onto the queue held by MaggSingleton. Volley delivers both listeners on
        // the main thread by default, which is why the callbacks can change views directly.
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(new HeaderStringRequest(
                        getApplicationContext(),
                        Request.Method.GET,
                        "http://layout-api.example/api/layout?type=" + CUSTOM_UNO + page,
                        // 여기서 page 요청
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    boolean status = false;
                                    // status defaults to false. A response with no status, or a
                                    // null one, still updates hasMore below, but its data is
                                    // ignored.
                                    if (object.has("status") && !object.isNull("status")) status = object.getBoolean("status");

                                    // When has_after is missing or null, hasMore keeps its
                                    // previous value and the index does not move.
                                    if (object.has("has_after") && !object.isNull("has_after")) {
                                        customLayoutAdapter1.hasMore = object.getBoolean("has_after");
                                        // The index advances only when another page exists. For
                                        // example, a page 0 response with has_after true sets idx1
                                        // to 1, so the next load-more asks for page=1.
                                        if (customLayoutAdapter1.hasMore) idx1+=1;
                                    }

                                    // The progress bar is hidden only on this success path. After
                                    // a network error, a false status or a JSON failure, it stays
                                    // visible.
                                    if (status && object.has("data") && !object.isNull("data")) {
                                        JSONArray array = object.getJSONArray("data");
                                        for (int i = 0; i < array.length(); i++) {
                                            Layout l = JsonParser.getLayout(array.getJSONObject(i));
                                            layouts1.add(l);
                                        }

                                        customLayoutProgress1.setVisibility(View.INVISIBLE);
                                        customLayoutAdapter1.changeDataSet(layouts1);
                                    }
                                } catch (JSONException e) {
                                    // A JSONException from parsing or from getBoolean on a
                                    // non-boolean value lands here. Items already added to
                                    // layouts1 stay in the list, and execution falls through to
                                    // setLoaded.
                                    e.printStackTrace();
                                }
                                // setLoaded runs after both the success path and a caught JSON
                                // failure, and the error listener calls it too, so every request
                                // ends with this call.
                                customLayoutAdapter1.setLoaded();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        customLayoutAdapter1.setLoaded();
                    }
                }));
    }

    /**
     * Unlike getLayouts1, this neither clears the list nor resets the index. It asks for whatever
     * page idx1 currently holds and appends the results.
     */
    private void getMoreLayouts1() {
        String page = "&page="+idx1;
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(new HeaderStringRequest(
                        getApplicationContext(),
                        Request.Method.GET,
                        "http://layout-api.example/api/layout?type=" + CUSTOM_UNO + page,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    boolean status = false;
                                    if (object.has("status") && !object.isNull("status")) status = object.getBoolean("status");
                                    if (object.has("has_after") && !object.isNull("has_after")) {
                                        customLayoutAdapter1.hasMore = object.getBoolean("has_after");
                                        // Same rule as the first page: idx1 moves forward only
                                        // when has_after is true, so a final page leaves it
                                        // unchanged.
                                        if (customLayoutAdapter1.hasMore) idx1+=1;
                                    }

                                    if (status && object.has("data") && !object.isNull("data")) {
                                        JSONArray array = object.getJSONArray("data");
                                        // 보여지던 progress 제거
                                        if (customLayoutAdapter1.layouts != null && customLayoutAdapter1.layouts.size() > 0) {
                                            customLayoutAdapter1.layouts.remove(customLayoutAdapter1.layouts.size() - 1);
                                            // After the remove, size() equals the removed row's
                                            // old position. For example, with 11 entries the row
                                            // at 10 is removed, and size() is 10.
                                            customLayoutAdapter1.notifyItemRemoved(customLayoutAdapter1.layouts.size());
                                        }

                                        // 출력중이던 리스트에 추가
                                        int currSize = layouts1.size();
                                        // currSize is the count before this page. The loop runs i
                                        // from currSize + 1 to nextSize, and i - currSize - 1 maps
                                        // that to array indexes 0 to length - 1. For example, with
                                        // currSize 10 and 5 items, i runs 11 to 15 and reads
                                        // indexes 0 to 4.
                                        int nextSize = currSize + array.length();
                                        for (int i = currSize + 1; i <= nextSize; i+=1) {
                                            Layout l = JsonParser.getLayout(array.getJSONObject(i - currSize - 1));
                                            layouts1.add(l);
                                        }

                                        customLayoutAdapter1.changeDataSet(layouts1);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // This covers the paths that never reached the removal above: a
                                // false or missing status, missing data, or a JSON failure before
                                // it. It only removes the last entry if that entry is still null.
                                removeLoadingRow(customLayoutAdapter1);
                                customLayoutAdapter1.setLoaded();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request still removes the loading row and calls setLoaded, so
                        // the list does not keep a dangling progress row.
                        removeLoadingRow(customLayoutAdapter1);
                        customLayoutAdapter1.setLoaded();
                    }
                }));
    }


    // 2번 레이아웃 타입 가져오기
    private void getLayouts2() {
        // Resets type 2 the same way as type 1: empty list, page 0.
        layouts2.clear();
        idx2 = 0;
        String page = "&page="+idx2;
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(new HeaderStringRequest(
                        getApplicationContext(),
                        Request.Method.GET,
                        "http://layout-api.example/api/layout?type=" + CUSTOM_DOS + page,
                        // 여기서 page 요청
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    boolean status = false;
                                    if (object.has("status") && !object.isNull("status")) status = object.getBoolean("status");

                                    if (object.has("has_after") && !object.isNull("has_after")) {
                                        customLayoutAdapter2.hasMore = object.getBoolean("has_after");
                                        // idx2 moves to the next page only when has_after is true.
                                        if (customLayoutAdapter2.hasMore) idx2+=1;
                                    }

                                    // Progress bar 2 is hidden only when status is true and data
                                    // is present.
                                    if (status && object.has("data") && !object.isNull("data")) {
                                        JSONArray array = object.getJSONArray("data");
                                        for (int i = 0; i < array.length(); i++) {
                                            Layout l = JsonParser.getLayout(array.getJSONObject(i));
                                            layouts2.add(l);
                                        }
                                        customLayoutProgress2.setVisibility(View.INVISIBLE);
                                        customLayoutAdapter2.changeDataSet(layouts2);
                                    }
                                    // The header is shown only once at least one type 2 layout
                                    // exists, so an empty or failed first page leaves it in its
                                    // inflated state. A JSONException thrown earlier skips this
                                    // line.
                                    if (layouts2.size() > 0) customLayoutTextLayout2.setVisibility(View.VISIBLE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                customLayoutAdapter2.setLoaded();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // After a network error the list stays empty and progress bar 2 stays
                        // visible.
                        customLayoutAdapter2.setLoaded();
                    }
                }));
    }

    private void getMoreLayouts2() {
        // Appends page idx2 to the existing type 2 list without resetting anything.
        String page = "&page="+idx2;
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(new HeaderStringRequest(
                        getApplicationContext(),
                        Request.Method.GET,
                        "http://layout-api.example/api/layout?type=" + CUSTOM_DOS + page,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    boolean status = false;
                                    if (object.has("status") && !object.isNull("status")) status = object.getBoolean("status");
                                    if (object.has("has_after") && !object.isNull("has_after")) {
                                        customLayoutAdapter2.hasMore = object.getBoolean("has_after");
                                        if (customLayoutAdapter2.hasMore) idx2+=1;
                                    }

                                    if (status && object.has("data") && !object.isNull("data")) {
                                        JSONArray array = object.getJSONArray("data");
                                        // 보여지던 progress 제거
                                        if (customLayoutAdapter2.layouts != null && customLayoutAdapter2.layouts.size() > 0) {
                                            // Removes the trailing null loading row before the new
                                            // type 2 items are appended.
                                            customLayoutAdapter2.layouts.remove(customLayoutAdapter2.layouts.size() - 1);
                                            customLayoutAdapter2.notifyItemRemoved(customLayoutAdapter2.layouts.size());
                                        }

                                        // 출력중이던 리스트에 추가
                                        int currSize = layouts2.size();
                                        // Same index mapping as type 1: loop values currSize + 1
                                        // to nextSize read array indexes 0 to length - 1.
                                        int nextSize = currSize + array.length();
                                        for (int i = currSize + 1; i <= nextSize; i+=1) {
                                            Layout l = JsonParser.getLayout(array.getJSONObject(i - currSize - 1));
                                            layouts2.add(l);
                                        }

                                        customLayoutAdapter2.changeDataSet(layouts2);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Clears the loading row on paths where status or data checks
                                // failed.
                                removeLoadingRow(customLayoutAdapter2);
                                customLayoutAdapter2.setLoaded();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        removeLoadingRow(customLayoutAdapter2);
                        customLayoutAdapter2.setLoaded();
                    }
                }));
    }


    // 3번 레이아웃 타입 가져오기
    private void getLayouts3() {
        // Resets type 3 to an empty list and page 0 before the first request.
        layouts3.clear();
        idx3 = 0;
        String page = "&page="+idx3;
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(new HeaderStringRequest(
                        getApplicationContext(),
                        Request.Method.GET,
                        "http://layout-api.example/api/layout?type=" + CUSTOM_TRES + page,
                        // 여기서 page 요청
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    boolean status = false;
                                    if (object.has("status") && !object.isNull("status")) status = object.getBoolean("status");

                                    if (object.has("has_after") && !object.isNull("has_after")) {
                                        customLayoutAdapter3.hasMore = object.getBoolean("has_after");
                                        // idx3 advances only when the server reports a following
                                        // page.
                                        if (customLayoutAdapter3.hasMore) idx3+=1;
                                    }

                                    if (status && object.has("data") && !object.isNull("data")) {
                                        JSONArray array = object.getJSONArray("data");
                                        for (int i = 0; i < array.length(); i++) {
                                            Layout l = JsonParser.getLayout(array.getJSONObject(i));
                                            layouts3.add(l);
                                        }

                                        customLayoutProgress3.setVisibility(View.INVISIBLE);
                                        customLayoutAdapter3.changeDataSet(layouts3);
                                    }
                                    // The type 3 header appears only when the list holds at least
                                    // one item after this response.
                                    if (layouts3.size() > 0) customLayoutTextLayout3.setVisibility(View.VISIBLE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                customLayoutAdapter3.setLoaded();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed first request leaves progress bar 3 visible and the list empty.
                        customLayoutAdapter3.setLoaded();
                    }
                }));
    }

    private void getMoreLayouts3() {
        // Requests the page idx3 currently holds and appends to the existing type 3 list.
        String page = "&page="+idx3;
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(new HeaderStringRequest(
                        getApplicationContext(),
                        Request.Method.GET,
                        "http://layout-api.example/api/layout?type=" + CUSTOM_TRES + page,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    boolean status = false;
                                    if (object.has("status") && !object.isNull("status")) status = object.getBoolean("status");
                                    if (object.has("has_after") && !object.isNull("has_after")) {
                                        customLayoutAdapter3.hasMore = object.getBoolean("has_after");
                                        if (customLayoutAdapter3.hasMore) idx3+=1;
                                    }

                                    if (status && object.has("data") && !object.isNull("data")) {
                                        JSONArray array = object.getJSONArray("data");
                                        // 보여지던 progress 제거
                                        if (customLayoutAdapter3.layouts != null && customLayoutAdapter3.layouts.size() > 0) {
                                            // Drops the trailing null loading row before appending
                                            // new type 3 items.
                                            customLayoutAdapter3.layouts.remove(customLayoutAdapter3.layouts.size() - 1);
                                            customLayoutAdapter3.notifyItemRemoved(customLayoutAdapter3.layouts.size());
                                        }

                                        // 출력중이던 리스트에 추가
                                        int currSize = layouts3.size();
                                        // For example, with 4 existing items and 3 new ones, i
                                        // runs 5 to 7 and reads array indexes 0 to 2.
                                        int nextSize = currSize + array.length();
                                        for (int i = currSize + 1; i <= nextSize; i+=1) {
                                            Layout l = JsonParser.getLayout(array.getJSONObject(i - currSize - 1));
                                            layouts3.add(l);
                                        }

                                        customLayoutAdapter3.changeDataSet(layouts3);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // This has no effect if the row was already removed on the success
                                // path, because the last entry is then a parsed layout, not null.
                                removeLoadingRow(customLayoutAdapter3);
                                customLayoutAdapter3.setLoaded();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        removeLoadingRow(customLayoutAdapter3);
                        customLayoutAdapter3.setLoaded();
                    }
                }));
    }


    /**
     * Removes the trailing null loading row if one is still present, and notifies the adapter at
     * that position. It does nothing when the list is null, empty, or ends with a real item, so it
     * can safely be called again after a row was removed.
     */
    private void removeLoadingRow(CustomLayoutAdapter adapter) {
        if (adapter.layouts == null) return;
        int last = adapter.layouts.size() - 1;
        // Only a null entry counts as the loading row. For example, a list of 10 layouts plus one
        // null has last 10, and that entry is removed.
        if (last >= 0 && adapter.layouts.get(last) == null) {
            adapter.layouts.remove(last);
            adapter.notifyItemRemoved(last);
        }
    }

    private void hideActionBar() {
        // getSupportActionBar returns null when the activity's theme has no action bar, so the
        // check avoids calling hide on null.
        if (getSupportActionBar() != null) getSupportActionBar().hide();
    }
}
