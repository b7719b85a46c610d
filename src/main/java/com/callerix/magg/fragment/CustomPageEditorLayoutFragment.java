/*
 * Shows a panel where the user picks one of three layout types and browses, in a horizontal list,
 * the layouts the server returns for that type, loaded one page at a time. onCreateView binds the
 * views, reads the starting type from CustomPageEditorActivity, wires the buttons and the adapter,
 * and then requests the first page. getLayouts and getMoreLayouts pick, by type, one of six
 * request methods that share the layouts list and the idx page counter: first-page methods reset
 * both, and next-page methods append. When the adapter fires load-more, a null progress row is
 * added and the next page is requested; every response path removes that row and calls setLoaded.
 * Switching type cancels in-flight requests tagged with this fragment before reloading.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.activity.CustomPageEditorActivity;
import com.callerix.magg.adapter.CustomPageEditorLayoutAdapter;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Layout;
import com.callerix.magg.view.OnLoadMoreListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UNO, DOS and TRES are the only values stored in type, and every dispatch method and activateBtns
 * compares against them.
 */
public class CustomPageEditorLayoutFragment extends Fragment {
    // Layout Type 3개
    public static final int UNO  = 1;
    public static final int DOS  = 2;
    public static final int TRES = 3;

    /**
     * Holds the currently selected layout type. Any value other than the three constants makes
     * getLayouts and getMoreLayouts send nothing, and leaves activateBtns with no button
     * highlighted.
     */
    private int type;
    /**
     * Shared list of loaded layouts. It is handed to the adapter in setRecycler and filled by the
     * response listeners: first-page loads clear it, and next-page loads append to it.
     */
    private ArrayList<Layout> layouts = new ArrayList<>();

    // 다음에 불러올 페이지 번호
    private int idx = 0;

    /**
     * Root view inflated in onCreateView; every other view field is looked up from it.
     */
    private View view;

    /**
     * Created in setRecycler. Every response listener and removeProgressItem dereference it, so it
     * must exist before any request is sent. Its public hasMore flag is written by the listeners
     * and read by the load-more callback.
     */
    private CustomPageEditorLayoutAdapter customLayoutAdapter;

    // 배경 View
    private View customLayoutBackground;

    // X 버튼
    private ImageView customLayoutCloseBtn;

    // 레이아웃
    private RelativeLayout customLayoutUnoBtn;
    private RelativeLayout customLayoutDosBtn;
    private RelativeLayout customLayoutTresBtn;

    // 레이아웃 Image
    private ImageView customLayoutUnoImage;
    private ImageView customLayoutDosImage;
    private ImageView customLayoutTresImage;

    // 레이아웃 리스트
    private RecyclerView customLayoutRecycler;

    /**
     * Takes no arguments because the layout type comes from the hosting activity in onCreateView,
     * not from a Bundle.
     */
    public static CustomPageEditorLayoutFragment newInstance() {
        return new CustomPageEditorLayoutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_custom_page_editor_layout, container, false);

        customLayoutBackground = view.findViewById(R.id.customLayoutBackground);
        customLayoutCloseBtn = (ImageView) view.findViewById(R.id.customLayoutCloseBtn);
        customLayoutUnoBtn = (RelativeLayout) view.findViewById(R.id.customLayoutUnoBtn);
        customLayoutDosBtn = (RelativeLayout) view.findViewById(R.id.customLayoutDosBtn);
        customLayoutTresBtn = (RelativeLayout) view.findViewById(R.id.customLayoutTresBtn);
        customLayoutUnoImage = (ImageView) view.findViewById(R.id.customLayoutUnoImage);
        customLayoutDosImage = (ImageView) view.findViewById(R.id.customLayoutDosImage);
        customLayoutTresImage = (ImageView) view.findViewById(R.id.customLayoutTresImage);
        customLayoutRecycler = (RecyclerView) view.findViewById(R.id.customLayoutRecycler);

        // LayoutType 가져오기
        if(getActivity() != null)
            this.type = ((CustomPageEditorActivity) getActivity ()).getLayoutType();
        else
            this.type = UNO;

        // 초기화
        setButtons();
        // setRecycler must run before getLayouts, because the response callbacks use
        // customLayoutAdapter. setButtons calls activateBtns, which needs type to be set first, as
        // it is above.
        setRecycler();

        // Layout List를 받아온다
        getLayouts();

        return view;
    }

    /**
     * 1, 2, 3 중에 하나 선택
     */
    private void getLayouts() {
        // Calls exactly one first-page loader for the current type; an unknown type sends no
        // request.
        if(type == UNO) {
            getLayouts1();
        } else if(type == DOS) {
            getLayouts2();
        } else if(type == TRES) {
            getLayouts3();
        }
    }

    /**
     * 1, 2, 3 중에 하나 선택하고, 다음페이지 가져오기
     */
    private void getMoreLayouts() {
        // Runs from the load-more callback after a null progress row has been appended; the chosen
        // getMoreLayouts method removes that row again on every outcome.
        if(type == UNO) {
            getMoreLayouts1();
        } else if(type == DOS) {
            getMoreLayouts2();
        } else if(type == TRES) {
            getMoreLayouts3();
        }
    }

    /**
     * 1번 레이아웃 리스트를 불러온다
     */
    private void getLayouts1() {
        // Clears the shared list and restarts paging at page 0 before the request is sent, so the
        // first response always fills an empty list.
        layouts. clear();
        idx = 0;
        String apiPage = "&page=" + idx;

        // Volley delivers the response or the error to these listeners later. Both paths end in
        // setLoaded, so it is reached however the request finishes.
        HeaderStringRequest postRequest = new HeaderStringRequest(getContext(), Request.Method.GET, "http://api.example/api/layout?type=custom_uno" + apiPage, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean status = false;

                    // A missing or null status counts as false. That skips the data block, but the
                    // paging update below still happens.
                    if (jo.has("status") && !jo.isNull("status"))
                        status = jo.getBoolean("status");

                    // idx advances only when the server reports another page, so it holds the
                    // number of the next page to request. If has_after is absent, both hasMore and
                    // idx keep their old values.
                    if (jo.has("has_after") && !jo.isNull("has_after")) {
                        customLayoutAdapter.hasMore = jo.getBoolean("has_after");
                        // For example, if page 0 answers has_after true, idx becomes 1 and the
                        // next load asks for &page=1. If it answers has_after false, idx stays 0
                        // and hasMore is false, so onLoadMore returns early.
                        if (customLayoutAdapter.hasMore)
                            idx++;
                    }

                    // Items are added only when status is true and data is non-null. getJSONArray
                    // throws JSONException if data is not an array, and the catch below swallows
                    // it.
                    if (status && jo.has("data") && !jo.isNull("data")) {
                        JSONArray list = jo.getJSONArray("data");

                        for(int i = 0; i < list.length(); i++) {
                            // A non-object element makes getJSONObject throw, which ends the loop
                            // with the earlier items already added to layouts and changeDataSet
                            // skipped.
                            Layout tmp = JsonParser.getLayout(list.getJSONObject(i));
                            layouts.add(tmp);
                        }

                        // This is the only point where this method pushes the list to the adapter;
                        // it is skipped when status is false or data is missing.
                        customLayoutAdapter.changeDataSet(layouts);
                    }

                } catch (JSONException e) {
                    // A malformed body is only logged, and execution continues to setLoaded.
                    e.printStackTrace();
                }

                customLayoutAdapter.setLoaded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error nothing is parsed, and idx and hasMore stay
                // unchanged.
                customLayoutAdapter.setLoaded();
            }
        });
        // Tagging with the fragment itself lets switchType cancel all of this fragment's
        // outstanding requests with a single cancelAll(this).
        postRequest.setTag(this);
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(postRequest);
    }

    /**
     * 1번 레이아웃 다음 리스트를 불러온다
     */
    private void getMoreLayouts1() {
        // Unlike getLayouts1, neither the list nor idx is reset, so this asks for the page number
        // the previous response advanced idx to.
        String apiPage = "&page=" + idx;

        HeaderStringRequest postRequest = new HeaderStringRequest(getContext(), Request.Method.GET, "http://api.example/api/layout?type=custom_uno" + apiPage, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean status = false;

                    if (jo.has("status") && !jo.isNull("status"))
                        status = jo.getBoolean("status");

                    if (jo.has("has_after") && !jo.isNull("has_after")) {
                        customLayoutAdapter.hasMore = jo.getBoolean("has_after");
                        if (customLayoutAdapter.hasMore)
                            idx++;
                    }

                    if (status && jo.has("data") && !jo.isNull("data")) {
                        JSONArray list = jo.getJSONArray("data");

                        // Drops the last row of the adapter's list, which onLoadMore filled with a
                        // null progress placeholder before sending this request. The removal is
                        // reported at the old last index, which equals the new size: 10 layouts
                        // plus the placeholder is size 11, it shrinks to 10, and
                        // notifyItemRemoved(10) follows.
                        if (customLayoutAdapter.layouts != null && customLayoutAdapter.layouts.size() > 0) {
                            customLayoutAdapter.layouts.remove(customLayoutAdapter.layouts.size() -1);
                            customLayoutAdapter.notifyItemRemoved(customLayoutAdapter.layouts.size());
                        }

                        int sz = layouts.size();

                        // i runs from sz + 1 to sz + list.length(), so i - sz - 1 walks the
                        // response array from index 0. With sz = 10 and 5 new items, i goes from
                        // 11 to 15 and reads elements 0 to 4, appending them after the existing
                        // ones.
                        for(int i = sz + 1; i <= sz + list.length(); i++) {
                            Layout tmp = JsonParser.getLayout(list.getJSONObject(i- sz- 1));

                            layouts.add(tmp);
                        }

                        // The merged list reaches the adapter only when status and data were
                        // valid.
                        customLayoutAdapter.changeDataSet(layouts);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Covers the paths where the block above did not run (false status, missing data,
                // or a JSON error). removeProgressItem removes the last row only if it is still
                // null, so it never removes a real layout.
                removeProgressItem();
                customLayoutAdapter.setLoaded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a request error the placeholder is removed here too; otherwise the null row
                // would stay at the end of the list.
                removeProgressItem();
                customLayoutAdapter.setLoaded();
            }
        });
        postRequest.setTag(this);
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(postRequest);
    }

    /**
     * 2번 레이아웃 리스트를 불러온다
     */
    private void getLayouts2() {
        // Follows the same flow as getLayouts1 but queries the custom_dos type. Any change to
        // paging or parsing has to be repeated in all three first-page copies.
        layouts. clear();
        idx = 0;
        String apiPage = "&page=" + idx;

        HeaderStringRequest postRequest = new HeaderStringRequest(getContext(), Request.Method.GET, "http://api.example/api/layout?type=custom_dos" + apiPage, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean status = false;

                    if (jo.has("status") && !jo.isNull("status"))
                        status = jo.getBoolean("status");

                    if (jo.has("has_after") && !jo.isNull("has_after")) {
                        customLayoutAdapter.hasMore = jo.getBoolean("has_after");
                        if (customLayoutAdapter.hasMore)
                            idx++;
                    }

                    if (status && jo.has("data") && !jo.isNull("data")) {
                        JSONArray list = jo.getJSONArray("data");

                        for(int i = 0; i < list.length(); i++) {
                            Layout tmp = JsonParser.getLayout(list.getJSONObject(i));
                            layouts.add(tmp);
                        }

                        customLayoutAdapter.changeDataSet(layouts);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                customLayoutAdapter.setLoaded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                customLayoutAdapter.setLoaded();
            }
        });
        postRequest.setTag(this);
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(postRequest);
    }

    /**
     * 2번 레이아웃 다음 리스트를 불러온다
     */
    private void getMoreLayouts2() {
        // Follows the same flow as getMoreLayouts1 for custom_dos, including the placeholder
        // removal and the offset loop over sz.
        String apiPage = "&page=" + idx;

        HeaderStringRequest postRequest = new HeaderStringRequest(getContext(), Request.Method.GET, "http://api.example/api/layout?type=custom_dos" + apiPage, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean status = false;

                    if (jo.has("status") && !jo.isNull("status"))
                        status = jo.getBoolean("status");

                    if (jo.has("has_after") && !jo.isNull("has_after")) {
                        customLayoutAdapter.hasMore = jo.getBoolean("has_after");
                        if (customLayoutAdapter.hasMore)
                            idx++;
                    }

                    if (status && jo.has("data") && !jo.isNull("data")) {
                        JSONArray list = jo.getJSONArray("data");

                        if (customLayoutAdapter.layouts != null && customLayoutAdapter.layouts.size() > 0) {
                            customLayoutAdapter.layouts.remove(customLayoutAdapter.layouts.size() -1);
                            customLayoutAdapter.notifyItemRemoved(customLayoutAdapter.layouts.size());
                        }

                        int sz = layouts.size();

                        for(int i = sz + 1; i <= sz + list.length(); i++) {
                            Layout tmp = JsonParser.getLayout(list.getJSONObject(i- sz- 1));

                            layouts.add(tmp);
                        }

                        customLayoutAdapter.changeDataSet(layouts);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                removeProgressItem();
                customLayoutAdapter.setLoaded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                removeProgressItem();
                customLayoutAdapter.setLoaded();
            }
        });
        postRequest.setTag(this);
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(postRequest);
    }

    /**
     * 3번 레이아웃 리스트를 불러온다
     */
    private void getLayouts3() {
        // Follows the same first-page flow as getLayouts1, for the custom_tres type.
        layouts. clear();
        idx = 0;
        String apiPage = "&page=" + idx;

        HeaderStringRequest postRequest = new HeaderStringRequest(getContext(), Request.Method.GET, "http://api.example/api/layout?type=custom_tres" + apiPage, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean status = false;

                    if (jo.has("status") && !jo.isNull("status"))
                        status = jo.getBoolean("status");

                    if (jo.has("has_after") && !jo.isNull("has_after")) {
                        customLayoutAdapter.hasMore = jo.getBoolean("has_after");
                        if (customLayoutAdapter.hasMore)
                            idx++;
                    }

                    if (status && jo.has("data") && !jo.isNull("data")) {
                        JSONArray list = jo.getJSONArray("data");

                        for(int i = 0; i < list.length(); i++) {
                            Layout tmp = JsonParser.getLayout(list.getJSONObject(i));
                            layouts.add(tmp);
                        }

                        customLayoutAdapter.changeDataSet(layouts);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                customLayoutAdapter.setLoaded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                customLayoutAdapter.setLoaded();
            }
        });
        postRequest.setTag(this);
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(postRequest);
    }

    /**
     * 3번 레이아웃 다음 리스트를 불러온다
     */
    private void getMoreLayouts3() {
        // Follows the same next-page flow as getMoreLayouts1, for the custom_tres type.
        String apiPage = "&page=" + idx;

        HeaderStringRequest postRequest = new HeaderStringRequest(getContext(), Request.Method.GET, "http://api.example/api/layout?type=custom_tres" + apiPage, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean status = false;

                    if (jo.has("status") && !jo.isNull("status"))
                        status = jo.getBoolean("status");

                    if (jo.has("has_after") && !jo.isNull("has_after")) {
                        customLayoutAdapter.hasMore = jo.getBoolean("has_after");
                        if (customLayoutAdapter.hasMore)
                            idx++;
                    }

                    if (status && jo.has("data") && !jo.isNull("data")) {
                        JSONArray list = jo.getJSONArray("data");

                        if (customLayoutAdapter.layouts != null && customLayoutAdapter.layouts.size() > 0) {
                            customLayoutAdapter.layouts.remove(customLayoutAdapter.layouts.size() -1);
                            customLayoutAdapter.notifyItemRemoved(customLayoutAdapter.layouts.size());
                        }

                        int sz = layouts.size();

                        for(int i = sz + 1; i <= sz + list.length(); i++) {
                            Layout tmp = JsonParser.getLayout(list.getJSONObject(i- sz- 1));

                            layouts.add(tmp);
                        }

                        customLayoutAdapter.changeDataSet(layouts);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                removeProgressItem();
                customLayoutAdapter.setLoaded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                removeProgressItem();
                customLayoutAdapter.setLoaded();
            }
        });
        postRequest.setTag(this);
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(postRequest);
    }

    /**
     * 마지막의 progress item을 제거한다
     */
    private void removeProgressItem() {
        // With no list there is nothing to remove.
        if (customLayoutAdapter.layouts == null)
            return;
        int last = customLayoutAdapter.layouts.size() - 1;
        // Only a null element is treated as the progress row; for an empty list, last is -1 and
        // nothing happens. For example, rows [A, B, null] give last = 2, and that row is removed
        // and reported at position 2.
        if (last >= 0 && customLayoutAdapter.layouts.get(last) == null) {
            customLayoutAdapter.layouts.remove(last);
            customLayoutAdapter.notifyItemRemoved(last);
        }
    }


    /**
     * 버튼 초기화
     */
    private void setButtons() {
        // 현재 선택된 타입의 버튼을 표시한다
        activateBtns();

        // Background를 누르면 Cancel 기능
        customLayoutBackground.setOnClickListener(new View.OnClickListener() {
            // The background and the close button both collapse the sliding panel, but only while
            // an activity is attached; after detach, getActivity returns null and the click does
            // nothing.
            @Override
            public void onClick(View v) {
                if(getActivity() != null)
                    ((CustomPageEditorActivity) getActivity ()).collapseSlidingLayout();
            }
        });

        // X버튼
        customLayoutCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null)
                    ((CustomPageEditorActivity) getActivity ()).collapseSlidingLayout();
            }
        });

        // Each type button goes through switchType even when that type is already selected, so
        // tapping the active button reloads its first page.
        customLayoutUnoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchType(UNO);
            }
        });

        customLayoutDosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchType(DOS);
            }
        });

        customLayoutTresBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchType(TRES);
            }
        });
    }

    /**
     * type이 바뀌면 이 함수가 호출됨
     */
    private void switchType(int n) {
        // Order matters here. type is set first so activateBtns highlights the new button and
        // getLayouts picks the new type. Pending requests tagged with this fragment are cancelled
        // before the reload, so a late response for the old type is not delivered into the freshly
        // cleared list.
        this.type = n;
        activateBtns();
        MaggSingleton.getInstance(getContext()).getRequestQueue().cancelAll(this);
        getLayouts();
    }

    /**
     * 선택된 타입의 버튼을 바꿔주고 Image도 바꿔준다
     */
    private void activateBtns() {
        // Every button and image is first reset to its unselected drawable, so exactly one is
        // highlighted for a valid type and none for any other value.
        customLayoutUnoBtn.setBackgroundResource(R.drawable.btn_custom_layout);
        customLayoutDosBtn.setBackgroundResource(R.drawable.btn_custom_layout);
        customLayoutTresBtn.setBackgroundResource(R.drawable.btn_custom_layout);

        customLayoutUnoImage.setImageResource(R.drawable.img_uno);
        customLayoutDosImage.setImageResource(R.drawable.img_dos);
        customLayoutTresImage.setImageResource(R.drawable.img_tres);

        if(type == UNO) {
            customLayoutUnoBtn.setBackgroundResource(R.drawable.btn_custom_layout_selected);
            customLayoutUnoImage.setImageResource(R.drawable.img_uno_selected);
        } else if(type == DOS) {
            customLayoutDosBtn.setBackgroundResource(R.drawable.btn_custom_layout_selected);
            customLayoutDosImage.setImageResource(R.drawable.img_dos_selected);
        } else if(type == TRES) {
            customLayoutTresBtn.setBackgroundResource(R.drawable.btn_custom_layout_selected);
            customLayoutTresImage.setImageResource(R.drawable.img_tres_selected);
        }
    }


    /**
     * RecyclerView를 초기화한다
     */
    private void setRecycler() {
        // HORIZONTAL with reverseLayout false lays the layouts out left to right in one scrolling
        // row.
        customLayoutRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // The adapter receives the same layouts reference that the response listeners fill, along
        // with this fragment and the RecyclerView it serves.
        customLayoutAdapter = new CustomPageEditorLayoutAdapter(getActivity(), this, layouts, customLayoutRecycler);
        customLayoutRecycler.setAdapter(customLayoutAdapter);

        // The adapter decides when onLoadMore fires; this callback declines whenever the last
        // response reported no further page.
        customLayoutAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!customLayoutAdapter.hasMore)
                    return;

                //add progress item
                customLayoutAdapter.layouts.add(null);
                // The null element serves as the progress row. It is appended and announced at its
                // index before the request, so the response or error handler can remove it: 10
                // layouts become 11 rows, and item 10 is inserted.
                customLayoutAdapter.notifyItemInserted(customLayoutAdapter.layouts.size() - 1);

                getMoreLayouts();
            }
        });
    }
}
