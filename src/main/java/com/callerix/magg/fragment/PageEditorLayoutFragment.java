/*
 * Builds the editor's bottom panel for choosing a page layout. The panel has a row of tag chips, a
 * grid of up to four shuffled recommended layouts, and a paged grid of all layouts filtered by
 * video count, selected tags and an optional category. loadContents fetches the tags and, either
 * at once or after three seconds, the recommended layouts. A successful recommended response then
 * loads the first page of the main grid through getLayouts, and scrolling near the bottom fetches
 * later pages through getMoreLayouts. Every getActivity() call is cast to PageEditorActivity,
 * which receives the chosen layout and the response texts and supplies tag hints and a category
 * through getTagInfo and updateCategory.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nex3z.flowlayout.FlowLayout;
import com.callerix.magg.R;
import com.callerix.magg.activity.PageEditorActivity;
import com.callerix.magg.adapter.PageEditorLayoutAdapter;
import com.callerix.magg.adapter.PageEditorRecommendedLayoutAdapter;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Tag;
import com.callerix.magg.view.GridSpacingItemDecoration;
import com.callerix.magg.view.font.NunitoSansRegularTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every use of getActivity() in this class casts to PageEditorActivity, so hosting the fragment in
 * any other activity fails with a ClassCastException on the first such call.
 */
public class PageEditorLayoutFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; it is kept only so onCreateView can return it.
     */
    private View view;

    private NestedScrollView pageEditorLayoutScroll;

    private RelativeLayout pageEditorLayoutCloseBtn;
    private FlowLayout pageEditorLayoutTags;

    private RecyclerView pageEditorLayoutRecycler;

    /**
     * All tags from the last successful tag response, in server order; getTags clears this list
     * and rebuilds it, and each entry gets one chip in showTag.
     */
    private ArrayList<Tag> tags = new ArrayList<>();
    /**
     * Tags the user has toggled on; the order of clicks becomes the order of the tags parameters
     * in getTagUrl and getMoreLayouts, and contains/remove rely on Tag equality.
     */
    private ArrayList<Tag> selectedTags = new ArrayList<>();

    /**
     * Tag ids added by getTagInfo and sent only with the recommended request; nothing in this
     * class clears the list, so ids from repeated getTagInfo calls accumulate.
     */
    private ArrayList<Integer> recommendedTagIds = new ArrayList<>();

    /**
     * Backs the main grid; while a later page is loading, the adapter's list ends with a null
     * placeholder, which is why the lookups over this list skip nulls.
     */
    private ArrayList<Layout> layouts = new ArrayList<>();
    private PageEditorLayoutAdapter pageEditorLayoutAdapter;

    /**
     * Backs the recommended grid; after a response it is shuffled and may be replaced by a new
     * list of its first four entries.
     */
    private ArrayList<Layout> recommendedLayouts = new ArrayList<>();
    private PageEditorRecommendedLayoutAdapter pageEditorRecommendedLayoutAdapter;

    private LinearLayout pageEditorLayoutRecommendedLayout;
    private RecyclerView pageEditorLayoutRecommendedRecycler;
    private RelativeLayout pageEditorLayoutLoadFailedLayout;

    private ProgressBar pageEditorLayoutProgressBar;

    /**
     * The type value appended after this prefix is one of the three constants below, chosen from
     * videoCount 1, 2 or 3; any other count leaves the value empty.
     */
    public static final String LAYOUT_URL = "api/layout?type=";
    public static final String LAYOUT_ONE = "uno";
    public static final String LAYOUT_TWO = "dos";
    public static final String LAYOUT_THREE = "tres";

    /**
     * Fixed query for the tag list; it does not depend on videoCount or on the selection.
     */
    public static final String TAG_URL = "api/tag?type=layout";
    /**
     * Appended only when recommendedCategory is not the "null" sentinel, as getCategoryUrl shows.
     */
    public static final String CATEGORY_URL = "&keyword=";

    // 추천 카테고리
    private String recommendedCategory = "null";

    // 전체 레이아웃 개수
    private int layoutCount = 0;
    // 비디오 개수
    private int videoCount;

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String VIDEO_COUNT_TAG = "magg video count tag";
    public static final String IS_VIDEO_TAG = "magg is video tag";

    /**
     * Defaults to true when the argument is absent; it chooses which branch of getTagInfo builds
     * the recommended tag ids.
     */
    private boolean isVideo;

    // 현재 페이지 인덱스값
    private int pageIndex = 0;

    /**
     * Mirrors the last has_after value from a grid response and is copied into the adapter's
     * hasMore flag, which gates the scroll-triggered load.
     */
    private boolean hasAfter = false;

    // Incremented by every fresh grid load; responses carrying an older value are ignored
    private int layoutRequestCount = 0;

    public PageEditorLayoutFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that stores both values in the arguments bundle, so they are read again in onCreate
     * when the fragment is recreated.
     */
    public static PageEditorLayoutFragment newInstance(int videoCount, boolean isVideo) {
        PageEditorLayoutFragment fragment = new PageEditorLayoutFragment();
        Bundle args = new Bundle();
        args.putInt(VIDEO_COUNT_TAG, videoCount);
        args.putBoolean(IS_VIDEO_TAG, isVideo);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * A bundle without the count key yields -1, which onCreateView treats as fatal; with no bundle
     * at all, videoCount keeps its field default of 0 and loading still runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            videoCount = getArguments().getInt(VIDEO_COUNT_TAG, -1);
            isVideo = getArguments().getBoolean(IS_VIDEO_TAG, true);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_page_editor_layout, container, false);

        pageEditorLayoutScroll = view.findViewById(R.id.pageEditorLayoutScroll);

        pageEditorLayoutCloseBtn = view.findViewById(R.id.pageEditorLayoutCloseBtn);
        pageEditorLayoutTags = view.findViewById(R.id.pageEditorLayoutTags);
        pageEditorLayoutRecycler = view.findViewById(R.id.pageEditorLayoutRecycler);

        pageEditorLayoutRecommendedLayout = view.findViewById(R.id.pageEditorLayoutRecommendedLayout);
        pageEditorLayoutRecommendedRecycler = view.findViewById(R.id.pageEditorLayoutRecommendedRecycler);

        pageEditorLayoutProgressBar = view.findViewById(R.id.pageEditorLayoutProgressBar);
        pageEditorLayoutLoadFailedLayout = view.findViewById(R.id.pageEditorLayoutLoadFailedLayout);

        // When detached, the view is returned with no listeners, adapters or requests, so nothing
        // in the panel responds.
        if (getActivity() == null) {
            return view;
        }

        // A -1 count means the count argument was missing: the host activity is closed and an
        // error toast is shown instead of loading.
        if (videoCount == -1) {
            getActivity().finish();
            PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_LONG).show();
        } else {
            // setRecycler must run before loadContents, because the response callbacks call into
            // both adapters it creates.
            setLayout();
            setRecycler();
            setButtons();
            loadContents();
        }

        return view;
    }

    /**
     * Shows the spinner and starts the tag request. When no layout was passed in, the recommended
     * request is delayed by 3000 ms, so tag ids and a category set through getTagInfo or
     * updateCategory in that window are part of its URL. With a passed layout it runs at once.
     */
    private void loadContents() {
        pageEditorLayoutProgressBar.setVisibility(View.VISIBLE);
        getTags();
        if (getActivity() == null || !((PageEditorActivity) getActivity()).hasPassedLayout()) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getRecommendedLayouts();
                }
            };
            handler.postDelayed(runnable, 3000);
        } else {
            getRecommendedLayouts();
        }
    }

    /**
     * The close button collapses the host's sliding panel; the failure layout works as a retry
     * button.
     */
    private void setButtons() {
        pageEditorLayoutCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    ((PageEditorActivity) getActivity()).collapseSlidingLayout();
                }
            }
        });

        pageEditorLayoutLoadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restores the scroll area and calls loadContents again, which refetches the
                // tags and the recommended layouts and, through them, the first page of the grid.
                pageEditorLayoutLoadFailedLayout.setVisibility(View.INVISIBLE);
                pageEditorLayoutScroll.setVisibility(View.VISIBLE);
                loadContents();
            }
        });
    }

    /**
     * Lets the host's sliding panel take drag gestures only while the content is scrolled to the
     * very top (y == 0); anywhere else the drag scrolls the list.
     */
    private void setLayout() {
        pageEditorLayoutScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView scrollView, int i, int y, int i2, int i3) {
                if (getActivity() != null) {
                    ((PageEditorActivity) getActivity()).enableSlidingLayout(y == 0);
                }
            }
        });
    }

    /**
     * Configures both grids with the column counts from their adapters. It also adds the scroll
     * watcher that loads the next page when the bottom of the content comes within a margin of the
     * viewport.
     */
    private void setRecycler() {
        if (getActivity() == null) {
            return;
        }

        pageEditorLayoutRecycler.setLayoutManager(new GridLayoutManager(getContext(), PageEditorLayoutAdapter.GRID_COUNT));
        pageEditorLayoutRecycler.addItemDecoration(new GridSpacingItemDecoration(PageEditorLayoutAdapter.GRID_COUNT, getResources().getDimensionPixelSize(R.dimen.page_editor_layout_recycler_padding), false));

        pageEditorLayoutAdapter = new PageEditorLayoutAdapter(getActivity(), this, layouts, pageEditorLayoutRecycler);
        pageEditorLayoutRecycler.setAdapter(pageEditorLayoutAdapter);
        pageEditorLayoutScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // diff is the gap between the bottom of the scroll view's last child and the
                // bottom of the visible area. For example, a bottom of 2000 px, a height of 800
                // and scrollY 1150 give 50 px, which triggers a load when the margin dimension is
                // at least 50.
                View view = pageEditorLayoutScroll.getChildAt(pageEditorLayoutScroll.getChildCount() - 1);
                int diff = view.getBottom() - (pageEditorLayoutScroll.getHeight() + pageEditorLayoutScroll.getScrollY());
                if (diff <= getResources().getDimensionPixelSize(R.dimen.page_editor_more_height_margin)) {
                    // hasMore and loading together stop duplicate page requests, because this
                    // listener fires on every scroll change while the view sits inside the margin.
                    if (pageEditorLayoutAdapter.hasMore && !pageEditorLayoutAdapter.loading) {
                        // The null entry is the loading placeholder row; getMoreLayouts removes it
                        // when its response carries data.
                        pageEditorLayoutAdapter.layouts.add(null);
                        pageEditorLayoutAdapter.notifyItemInserted(pageEditorLayoutAdapter.layouts.size() - 1);
                        pageEditorLayoutAdapter.loading = true;

                        // Switches the grid to WRAP_CONTENT so it grows with the placeholder and
                        // the appended items inside the scroll view.
                        pageEditorLayoutRecycler.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        getMoreLayouts();
                    }
                }
            }
        });

        // The recommended grid shares the item spacing of the main grid but has its own column
        // count.
        pageEditorLayoutRecommendedRecycler.setLayoutManager(new GridLayoutManager(getContext(), PageEditorRecommendedLayoutAdapter.GRID_COUNT));
        pageEditorLayoutRecommendedRecycler.addItemDecoration(new GridSpacingItemDecoration(PageEditorRecommendedLayoutAdapter.GRID_COUNT, getResources().getDimensionPixelSize(R.dimen.page_editor_layout_recycler_padding), false));
        pageEditorRecommendedLayoutAdapter = new PageEditorRecommendedLayoutAdapter(getActivity(), this, recommendedLayouts, pageEditorLayoutRecommendedRecycler);
        pageEditorLayoutRecommendedRecycler.setAdapter(pageEditorRecommendedLayoutAdapter);
    }

    /**
     * Clears the tag data, the selection and the chips before the request, so a retry never shows
     * duplicate chips. The chips are rebuilt only when the response succeeds.
     */
    private void getTags() {
        tags.clear();
        selectedTags.clear();
        pageEditorLayoutTags.removeAllViews();

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(), Request.Method.GET, "http://app-server.example/" + TAG_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    boolean status = false;
                    if (responseObj.has("status") && !responseObj.isNull("status")) {
                        status = responseObj.getBoolean("status");
                    }
                    // A missing or false status, or a missing result, leaves the list empty;
                    // showTags then adds no chips and the spinner is hidden as on success.
                    if (status && responseObj.has("result") && !responseObj.isNull("result")) {
                        JSONArray jsonArray = responseObj.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject tagObj = jsonArray.getJSONObject(i);
                            Tag tag = JsonParser.getTag(tagObj);
                            tags.add(tag);
                        }
                    }
                    showTags();

                    pageEditorLayoutProgressBar.setVisibility(View.INVISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    pageEditorLayoutScroll.setVisibility(View.INVISIBLE);
                    pageEditorLayoutLoadFailedLayout.setVisibility(View.VISIBLE);
                    pageEditorLayoutProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pageEditorLayoutScroll.setVisibility(View.INVISIBLE);
                pageEditorLayoutLoadFailedLayout.setVisibility(View.VISIBLE);
                pageEditorLayoutProgressBar.setVisibility(View.INVISIBLE);
            }
        }));
    }

    /**
     * Adds one chip per tag in list order.
     */
    private void showTags() {
        for (int i = 0; i < tags.size(); i++) {
            showTag(tags.get(i));
        }
    }

    /**
     * Builds one clickable chip with fixed padding and style. Each click toggles the tag in
     * selectedTags, swaps the background and text color to match, logs analytics events and
     * reloads the first page of the grid with the new tag set.
     */
    private void showTag(Tag tag) {
        NunitoSansRegularTextView nunitoSansRegularTextView = new NunitoSansRegularTextView(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int horizontal = getResources().getDimensionPixelSize(R.dimen.page_editor_tag_text_horizontal_padding);
        int vertical = getResources().getDimensionPixelSize(R.dimen.page_editor_tag_text_vertical_padding);
        nunitoSansRegularTextView.setPadding(horizontal, vertical, horizontal, vertical);
        nunitoSansRegularTextView.setLayoutParams(layoutParams);
        nunitoSansRegularTextView.setTextAppearance(getContext(), R.style.PageEditorTagText);
        // The Korean title is shown only when the default locale's language is "ko"; every other
        // locale shows the English title.
        if (Locale.getDefault().getLanguage().equals("ko")) {
            nunitoSansRegularTextView.setText(tag.ko_title);
        } else {
            nunitoSansRegularTextView.setText(tag.en_title);
        }
        nunitoSansRegularTextView.setBackground(getResources().getDrawable(R.drawable.tag_text_bg));
        nunitoSansRegularTextView.setFocusable(true);
        nunitoSansRegularTextView.setClickable(true);
        nunitoSansRegularTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chip's look follows membership in selectedTags, so both always change
                // together in this listener.
                if (selectedTags.contains(tag)) {
                    selectedTags.remove(tag);
                    nunitoSansRegularTextView.setBackground(getResources().getDrawable(R.drawable.tag_text_bg));
                    nunitoSansRegularTextView.setTextColor(getResources().getColor(R.color.magg_grey_900));
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("select_layout_tag_disable");
                } else {
                    selectedTags.add(tag);
                    nunitoSansRegularTextView.setBackground(getResources().getDrawable(R.drawable.selected_tag_text_bg));
                    nunitoSansRegularTextView.setTextColor(getResources().getColor(R.color.magg_primary));
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("select_layout_tag_enable");

                    // The extra event is keyed on ko_title whatever the display locale, and is
                    // sent only when the tag is switched on.
                    if (tag.ko_title.equals("HOT")) {
                        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("select_layout_hot_tag");
                    }
                }
                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("select_layout_tag");
                // getLayouts increments the request counter, so a response for the previous
                // selection is dropped when it arrives.
                getLayouts();
            }
        });
        pageEditorLayoutTags.addView(nunitoSansRegularTextView);
    }

    /**
     * Builds one tags parameter per selected tag, in selection order; for example, tags with ids 3
     * and 7 give "&tags=3&tags=7", and an empty selection gives an empty string.
     */
    private String getTagUrl() {
        String result = "";
        if (selectedTags.size() > 0) {
            for (int i = 0; i < selectedTags.size(); i++) {
                result += "&tags=" + selectedTags.get(i).id;
            }
        }
        return result;
    }

    /**
     * Same format as getTagUrl but from recommendedTagIds; for example, [26, 19] gives
     * "&tags=26&tags=19".
     */
    private String getRecommendTagUrl() {
        String result = "";
        if (recommendedTagIds.size() > 0) {
            for (int i = 0; i < recommendedTagIds.size(); i++) {
                result += "&tags=" + String.valueOf(recommendedTagIds.get(i));
            }
        }
        return result;
    }

    /**
     * The literal string "null" is the unset marker, and the category is appended without any
     * encoding.
     */
    private String getCategoryUrl() {
        if (recommendedCategory.equals("null")) {
            return "";
        }
        return CATEGORY_URL + recommendedCategory;
    }

    /**
     * Fetches page 0 for the current video type, using the recommended tag ids and category. It
     * fills the recommended grid and passes the texts to the host, may pick a random layout, and
     * then always starts the main grid load through getLayouts.
     */
    private void getRecommendedLayouts() {
        String layoutUrl = "";
        // Maps a video count of 1, 2 or 3 to the type value; any other count sends an empty type.
        if (videoCount == 1) {
            layoutUrl = LAYOUT_ONE;
        } else if (videoCount == 2) {
            layoutUrl = LAYOUT_TWO;
        } else if (videoCount == 3) {
            layoutUrl = LAYOUT_THREE;
        }

        String requestTagUrl = getRecommendTagUrl();
        String requestCategoryUrl = getCategoryUrl();
        Log.d("magg_logging_tag", "Category: " + "http://app-server.example/" + LAYOUT_URL + layoutUrl + "&page=" + 0 + requestTagUrl + requestCategoryUrl);

        // The list and the host's text pool are cleared before the request is queued, so both stay
        // empty if the request fails.
        recommendedLayouts.clear();
        if (getActivity() != null) {
            ((PageEditorActivity) getActivity()).clearRandomText();
        }

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(),
                Request.Method.GET,
                "http://app-server.example/" + LAYOUT_URL + layoutUrl + "&page=" + 0 + requestTagUrl + requestCategoryUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            boolean status = false;
                            if (result.has("status") && !result.isNull("status")) {
                                status = result.getBoolean("status");
                            }
                            if (status && result.has("data") && !result.isNull("data")) {
                                JSONArray jsonArray = result.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    Layout layout = JsonParser.getLayout(jsonObject);
                                    recommendedLayouts.add(layout);
                                }

                                // Shuffles so a different subset appears each time, then keeps at
                                // most four entries; for example, nine results become four random
                                // ones, and three stay as they are.
                                Collections.shuffle(recommendedLayouts);
                                if (recommendedLayouts.size() > 4) {
                                    recommendedLayouts = new ArrayList<>(recommendedLayouts.subList(0, 4));
                                }
                                pageEditorRecommendedLayoutAdapter.changeDataSet(recommendedLayouts);

                                // The whole section is hidden when no recommendations come back.
                                // It is only hidden here and never shown again.
                                if (recommendedLayouts.size() == 0) {
                                    pageEditorLayoutRecommendedLayout.setVisibility(View.GONE);
                                }
                            }
                            // Each texts group (len_15 to len_300) that is present is passed to
                            // the host with its group key, one string at a time; absent or null
                            // groups are skipped.
                            if (result.has("texts") && !result.isNull("texts")) {
                                Log.d("magg_logging_tag", "1231232131");
                                JSONObject textObj = result.getJSONObject("texts");
                                if (textObj.has("len_15") && !textObj.isNull("len_15")) {
                                    JSONArray len15 = textObj.getJSONArray("len_15");
                                    Log.d("magg_logging_tag", "12312321310000");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len15.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_15", len15.getString(i));
                                        }
                                    }
                                }
                                if (textObj.has("len_30") && !textObj.isNull("len_30")) {
                                    JSONArray len30 = textObj.getJSONArray("len_30");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len30.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_30", len30.getString(i));
                                        }
                                    }
                                }
                                if (textObj.has("len_50") && !textObj.isNull("len_50")) {
                                    JSONArray len50 = textObj.getJSONArray("len_50");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len50.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_50", len50.getString(i));
                                        }
                                    }
                                }
                                if (textObj.has("len_100") && !textObj.isNull("len_100")) {
                                    JSONArray len100 = textObj.getJSONArray("len_100");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len100.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_100", len100.getString(i));
                                        }
                                    }
                                }
                                if (textObj.has("len_150") && !textObj.isNull("len_150")) {
                                    JSONArray len150 = textObj.getJSONArray("len_150");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len150.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_150", len150.getString(i));
                                        }
                                    }
                                }
                                if (textObj.has("len_300") && !textObj.isNull("len_300")) {
                                    JSONArray len300 = textObj.getJSONArray("len_300");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len300.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_300", len300.getString(i));
                                        }
                                    }
                                }
                            }

                            // When nothing was passed in, a random recommended layout is selected
                            // and highlighted. getLayouts later sees a non-empty recommended list
                            // and only mirrors that choice in the main grid.
                            if (getActivity() != null && !((PageEditorActivity) getActivity()).hasPassedLayout() && recommendedLayouts.size() > 0) {
                                int selectedIndex = new Random().nextInt(recommendedLayouts.size());
                                ((PageEditorActivity) getActivity()).selectLayout(recommendedLayouts.get(selectedIndex));
                                pageEditorRecommendedLayoutAdapter.setSelectedPosition(selectedIndex);
                            }

                            // Called only after a successful parse, so a recommended failure also
                            // leaves the main grid unloaded until retry.
                            getLayouts();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pageEditorLayoutScroll.setVisibility(View.INVISIBLE);
                            pageEditorLayoutLoadFailedLayout.setVisibility(View.VISIBLE);
                            pageEditorLayoutProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pageEditorLayoutScroll.setVisibility(View.INVISIBLE);
                pageEditorLayoutLoadFailedLayout.setVisibility(View.VISIBLE);
                pageEditorLayoutProgressBar.setVisibility(View.INVISIBLE);
            }
        }
        ));
    }

    /**
     * Position in layouts of the host's selected layout, matched by id and skipping the null
     * placeholder; -1 when detached, when nothing is selected or when the layout is not on a
     * loaded page.
     */
    private int getSelectedLayoutIdx() {
        if (getActivity() == null) {
            return -1;
        }

        Layout layout = ((PageEditorActivity) getActivity()).getSelectedLayout();

        if (layout == null) {
            return -1;
        }

        for (int i = 0; i < layouts.size(); i++) {
            if (layouts.get(i) != null) {
                if (layout.id == layouts.get(i).id) {
                    return i;
                }
            }
        }

        return -1;
    }

    private boolean hasRandomTexts() {
        if (getActivity() != null) {
            ((PageEditorActivity) getActivity()).hasRandomText();
        }
        return false;
    }

    /**
     * Loads the first page of the main grid from scratch. It resets pageIndex, invalidates all
     * requests still in flight through the counter, and empties the grid before the request goes
     * out.
     */
    private void getLayouts() {
        pageIndex = 0;
        // Each fresh load takes a new counter value; the response is applied only if no later
        // getLayouts call has run since, so the last tag click wins.
        final int requestCount = ++layoutRequestCount;

        // layout url
        String layoutUrl = "";
        if (videoCount == 1) {
            layoutUrl = LAYOUT_ONE;
        } else if (videoCount == 2) {
            layoutUrl = LAYOUT_TWO;
        } else if (videoCount == 3) {
            layoutUrl = LAYOUT_THREE;
        }
        String requestPageUrl = "&page=" + pageIndex;

        // tag url
        String requestTagUrl = getTagUrl();

        // category url
        String requestCategoryUrl = getCategoryUrl();

        // clear array list
        layouts.clear();
        // The grid is emptied at once, so it stays blank until the response arrives or if the
        // response is discarded.
        pageEditorLayoutAdapter.notifyDataSetChanged();

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(),
                Request.Method.GET,
                "http://app-server.example/" + LAYOUT_URL + layoutUrl + requestPageUrl + requestTagUrl + requestCategoryUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (requestCount != layoutRequestCount) {
                            return;
                        }
                        try {
                            JSONObject result = new JSONObject(response);
                            boolean status = false;
                            if (result.has("status") && !result.isNull("status")) {
                                status = result.getBoolean("status");
                            }
                            if (result.has("total_count") && !result.isNull("total_count")) {
                                layoutCount = result.getInt("total_count");
                            }

                            // When has_after is true, pageIndex moves on to the next page for
                            // getMoreLayouts; for example, page 0 with more to come sets pageIndex
                            // to 1. When it is false, hasMore turns off scroll loading and
                            // pageIndex stays put.
                            if (result.has("has_after") && !result.isNull("has_after")) {
                                hasAfter = result.getBoolean("has_after");
                                pageEditorLayoutAdapter.hasMore = hasAfter;
                                if (hasAfter) {
                                    pageIndex++;
                                }
                            }

                            if (status && result.has("data") && !result.isNull("data")) {
                                JSONArray jsonArray = result.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    Layout layout = JsonParser.getLayout(jsonObject);
                                    layouts.add(layout);
                                }
                            }

                            if (!hasRandomTexts() && result.has("texts") && !result.isNull("texts")) {
                                JSONObject textObj = result.getJSONObject("texts");
                                if (textObj.has("len_15") && !textObj.isNull("len_15")) {
                                    JSONArray len15 = textObj.getJSONArray("len_15");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len15.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_15", len15.getString(i));
                                        }
                                    }
                                }
                                if (textObj.has("len_30") && !textObj.isNull("len_30")) {
                                    JSONArray len30 = textObj.getJSONArray("len_30");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len30.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_30", len30.getString(i));
                                        }
                                    }
                                }
                                if (textObj.has("len_50") && !textObj.isNull("len_50")) {
                                    JSONArray len50 = textObj.getJSONArray("len_50");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len50.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_50", len50.getString(i));
                                        }
                                    }
                                }
                                if (textObj.has("len_100") && !textObj.isNull("len_100")) {
                                    JSONArray len100 = textObj.getJSONArray("len_100");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len100.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_100", len100.getString(i));
                                        }
                                    }
                                }
                                if (textObj.has("len_150") && !textObj.isNull("len_150")) {
                                    JSONArray len150 = textObj.getJSONArray("len_150");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len150.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_150", len150.getString(i));
                                        }
                                    }
                                }
                                if (textObj.has("len_300") && !textObj.isNull("len_300")) {
                                    JSONArray len300 = textObj.getJSONArray("len_300");
                                    if (getActivity() != null) {
                                        for (int i = 0; i < len300.length(); i++) {
                                            ((PageEditorActivity) getActivity()).addText("len_300", len300.getString(i));
                                        }
                                    }
                                }
                            }

                            // Ignore responses for a tag selection that has since changed
                            if (!getTagUrl().equals(requestTagUrl)) {
                                // Returning here also skips setLoaded and hiding the spinner; the
                                // layouts appended above stay in the list but are not pushed to
                                // the adapter.
                                return;
                            }

                            pageEditorLayoutAdapter.changeDataSet(layouts);

                            pageEditorLayoutAdapter.setLoaded();

                            // Selection priority: a layout passed in by the host wins. Without
                            // one, a random page-0 layout is chosen only when there are no
                            // recommendations. Otherwise the grid just highlights whatever the
                            // host already has selected, which may be -1.
                            if (getActivity() != null && layouts.size() > 0) {
                                if (((PageEditorActivity) getActivity()).hasPassedLayout()) {
                                    Layout layout = ((PageEditorActivity) getActivity()).getPassedLayout();
                                    // getIndex matches by code and returns -1 when the passed
                                    // layout is not on this page; the adapter then gets -1 as its
                                    // position.
                                    int position = getIndex(layout);
                                    ((PageEditorActivity) getActivity()).selectLayout(layout);
                                    pageEditorLayoutAdapter.setSelectedPosition(position);
                                } else if (recommendedLayouts.size() == 0) {
                                    int selectedIndex = new Random().nextInt(layouts.size());
                                    ((PageEditorActivity) getActivity()).selectLayout(layouts.get(selectedIndex));
                                    pageEditorLayoutAdapter.setSelectedPosition(selectedIndex);
                                } else {
                                    pageEditorLayoutAdapter.setSelectedPosition(getSelectedLayoutIdx());
                                }
                            }

                            pageEditorLayoutProgressBar.setVisibility(View.INVISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pageEditorLayoutScroll.setVisibility(View.INVISIBLE);
                            pageEditorLayoutLoadFailedLayout.setVisibility(View.VISIBLE);
                            pageEditorLayoutProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pageEditorLayoutScroll.setVisibility(View.INVISIBLE);
                pageEditorLayoutLoadFailedLayout.setVisibility(View.VISIBLE);
                pageEditorLayoutProgressBar.setVisibility(View.INVISIBLE);
            }
        }
        ));
    }

    /**
     * Appends the page at pageIndex to the main grid, using the same type, tags and category as
     * the current filter.
     */
    private void getMoreLayouts() {
        // layout url
        String layoutUrl = "";
        if (videoCount == 1) {
            layoutUrl = LAYOUT_ONE;
        } else if (videoCount == 2) {
            layoutUrl = LAYOUT_TWO;
        } else if (videoCount == 3) {
            layoutUrl = LAYOUT_THREE;
        }

        // page url
        String requestPageUrl = "&page=" + pageIndex;
        // Reads the counter without incrementing it, so a fresh getLayouts started while this page
        // is loading makes its response be ignored.
        final int requestCount = layoutRequestCount;

        // tag url
        String requestTagUrl = "";
        // Builds the same string getTagUrl would return for the current selection.
        if (selectedTags.size() > 0) {
            for (int i = 0; i < selectedTags.size(); i++) {
                requestTagUrl += "&tags=" + selectedTags.get(i).id;
            }
        }

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(),
                Request.Method.GET,
                "http://app-server.example/" + LAYOUT_URL + layoutUrl + requestPageUrl + requestTagUrl + getCategoryUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A stale page response returns before any state changes, so the
                        // placeholder and the adapter's loading flag stay as they were.
                        if (requestCount != layoutRequestCount) {
                            return;
                        }
                        try {
                            JSONObject result = new JSONObject(response);
                            boolean status = false;
                            if (result.has("status") && !result.isNull("status")) {
                                status = result.getBoolean("status");
                            }
                            if (result.has("total_count") && !result.isNull("total_count")) {
                                layoutCount = result.getInt("total_count");
                            }

                            if (result.has("has_after") && !result.isNull("has_after")) {
                                hasAfter = result.getBoolean("has_after");
                                pageEditorLayoutAdapter.hasMore = hasAfter;
                                if (hasAfter) {
                                    pageIndex++;
                                }
                            }

                            if (status && result.has("data") && !result.isNull("data")) {
                                JSONArray jsonArray = result.getJSONArray("data");
                                // The last adapter entry is taken to be the placeholder added by
                                // the scroll listener and is removed before the new items are
                                // appended.
                                if (pageEditorLayoutAdapter.layouts != null && pageEditorLayoutAdapter.layouts.size() > 0) {
                                    // Remove the loading placeholder added on scroll
                                    pageEditorLayoutAdapter.layouts.remove(pageEditorLayoutAdapter.layouts.size() - 1);
                                    // After the removal, size() equals the placeholder's former
                                    // position, so that is the index reported as removed.
                                    pageEditorLayoutAdapter.notifyItemRemoved(pageEditorLayoutAdapter.layouts.size());
                                    int index = layouts.size();
                                    int end = index + jsonArray.length();

                                    // i runs from index + 1 to end, so i - index - 1 reads entries
                                    // 0 to length - 1; for example, index 10 with 5 results reads
                                    // entries 0 to 4.
                                    for (int i = index + 1; i <= end; i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i - index - 1);
                                        Layout layout = JsonParser.getLayout(jsonObject);
                                        layouts.add(layout);
                                    }

                                    if (getActivity() != null && layouts.size() > 0) {
                                        if (((PageEditorActivity) getActivity()).hasPassedLayout()) {
                                            Layout layout = ((PageEditorActivity) getActivity()).getPassedLayout();
                                            int position = getIndex(layout);
                                            ((PageEditorActivity) getActivity()).selectLayout(layout);
                                            pageEditorLayoutAdapter.setSelectedPosition(position);
                                        } else {
                                            pageEditorLayoutAdapter.setSelectedPosition(getSelectedLayoutIdx());
                                        }
                                    }
                                }
                            }

                            // This runs even when the response had no data, so setLoaded clears
                            // the loading state. In that case the placeholder is left in the
                            // adapter's list.
                            pageEditorLayoutAdapter.changeDataSet(layouts);

                            pageEditorLayoutAdapter.setLoaded();

                            pageEditorLayoutProgressBar.setVisibility(View.INVISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pageEditorLayoutProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pageEditorLayoutScroll.setVisibility(View.INVISIBLE);
                pageEditorLayoutLoadFailedLayout.setVisibility(View.VISIBLE);
                pageEditorLayoutProgressBar.setVisibility(View.INVISIBLE);
            }
        }
        ));
    }

    /**
     * Matches on code rather than id, unlike getSelectedLayoutIdx. Null placeholders are skipped
     * and -1 means the layout is not among the loaded pages.
     */
    private int getIndex(Layout selectedLayout) {
        for (int i = 0; i < layouts.size(); i++) {
            Layout layout = layouts.get(i);
            if (layout != null && layout.code.equals(selectedLayout.code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives the host the scroll view, for example to coordinate it with the sliding panel.
     */
    public NestedScrollView getPageEditorLayoutScroll() {
        return pageEditorLayoutScroll;
    }

    /**
     * Stored only; it takes effect on the next request that calls getCategoryUrl, which includes
     * the delayed recommended request if it has not run yet.
     */
    public void updateCategory(String text) {
        recommendedCategory = text;
    }

    /**
     * Turns detected object types (0, 1 and 2) and colors into tag ids appended to
     * recommendedTagIds. A single object maps straight to one id. Multiple objects map differently
     * for video and non-video, and only the first color is used.
     */
    public void getTagInfo(ArrayList<Integer> objects, ArrayList<Integer> colors) {
        if (objects.size() == 1) {
            int type = objects.get(0);
            if (type == 0) {
                recommendedTagIds.add(26);
            } else if (type == 2) {
                recommendedTagIds.add(25);
            } else if (type == 1) {
                recommendedTagIds.add(27);
            }
        } else {
            // For video, an id for a single kind is used only when that kind is the only one
            // present; mixed kinds, no objects or only unknown types fall back to 29. For example,
            // [0, 0] adds 26 and [0, 2] adds 29.
            if (isVideo) {
                boolean hasSpeaker = false;
                boolean hasFace = false;
                boolean hasText = false;
                for (int i = 0; i < objects.size(); i++) {
                    int type = objects.get(i);
                    if (type == 0) {
                        hasSpeaker = true;
                    } else if (type == 2) {
                        hasFace = true;
                    }

                    if (type == 1) {
                        hasText = true;
                    }
                }
                if (hasSpeaker && !hasFace && !hasText) {
                    recommendedTagIds.add(26);
                } else if (!hasSpeaker && hasFace && !hasText) {
                    recommendedTagIds.add(25);
                } else if (!hasSpeaker && !hasFace && hasText) {
                    recommendedTagIds.add(27);
                } else {
                    recommendedTagIds.add(29);
                }
            } else {
                // For non-video, only the first object is checked; an empty list or an unknown
                // first type adds no id.
                boolean hasSpeaker = false;
                boolean hasFace = false;
                boolean hasText = false;
                if (objects.size() > 0) {
                    int type = objects.get(0);
                    if (type == 0) {
                        hasSpeaker = true;
                    } else if (type == 2) {
                        hasFace = true;
                    }

                    if (type == 1) {
                        hasText = true;
                    }
                }

                if (hasSpeaker) {
                    recommendedTagIds.add(26);
                } else if (hasFace) {
                    recommendedTagIds.add(25);
                } else if (hasText) {
                    recommendedTagIds.add(27);
                }
            }
        }

        // Only the first color is matched; -1 from getColor (detached fragment) adds nothing.
        if (colors.size() > 0) {
            int color = colors.get(0);

            int retrievedColor = getColor(color);

            Log.d("magg_logging_tag", "Retrieved color: " + retrievedColor);
            if (retrievedColor != -1) {
                recommendedTagIds.add(retrievedColor);
            }
        }
    }

    // Maps a detected color to the tag id of the nearest palette color
    private int getColor(int detectedColor) {
        // Returns -1 when detached, because the palette comes from resources.
        if (!isAdded() || getActivity() == null) {
            return -1;
        }

        // The distance is the absolute difference of the packed int color values, not a
        // per-channel distance; an exact match gives 0 and so always wins.
        int color_white = Math.abs(detectedColor - getResources().getColor(R.color.white));
        int color_black = Math.abs(detectedColor - getResources().getColor(R.color.black));

        int color_red = Math.abs(detectedColor - getResources().getColor(R.color.red));
        int color_orange = Math.abs(detectedColor - getResources().getColor(R.color.orange));
        int color_yellow = Math.abs(detectedColor - getResources().getColor(R.color.yellow));
        int color_blue = Math.abs(detectedColor - getResources().getColor(R.color.blue));
        int color_pink = Math.abs(detectedColor - getResources().getColor(R.color.pink));
        int color_green = Math.abs(detectedColor - getResources().getColor(R.color.green));
        int color_beige = Math.abs(detectedColor - getResources().getColor(R.color.beige));
        int color_brown = Math.abs(detectedColor - getResources().getColor(R.color.brown));

        // A running minimum over the ten distances; the lower of white and black is taken first.
        int min_dist = color_white > color_black ? color_black : color_white;
        min_dist = min_dist > color_red ? color_red : min_dist;
        min_dist = min_dist > color_orange ? color_orange : min_dist;
        min_dist = min_dist > color_yellow ? color_yellow : min_dist;
        min_dist = min_dist > color_blue ? color_blue : min_dist;
        min_dist = min_dist > color_pink ? color_pink : min_dist;
        min_dist = min_dist > color_green ? color_green : min_dist;
        min_dist = min_dist > color_beige ? color_beige : min_dist;
        min_dist = min_dist > color_brown ? color_brown : min_dist;

        // Ties go to the first match in this order (white, black, red and so on), so two palette
        // colors at an equal distance resolve to the one checked earlier.
        if (min_dist == color_white) {
            return 23;
        } else if (min_dist == color_black) {
            return 24;
        } else if (min_dist == color_red) {
            return 15;
        } else if (min_dist == color_orange) {
            return 17;
        } else if (min_dist == color_yellow) {
            return 18;
        } else if (min_dist == color_blue) {
            return 19;
        } else if (min_dist == color_pink) {
            return 16;
        } else if (min_dist == color_green) {
            return 20;
        } else if (min_dist == color_beige) {
            return 22;
        } else if (min_dist == color_brown) {
            return 21;
        }

        return -1;
    }

    /**
     * Passes a selection made elsewhere to the main grid adapter.
     */
    public void updateLayoutAdapter(Layout selectedLayout) {
        pageEditorLayoutAdapter.updateLayout(selectedLayout);
    }

    /**
     * Passes a selection made elsewhere to the recommended grid adapter.
     */
    public void updateRecommendLayoutAdapter(Layout selectedLayout) {
        pageEditorRecommendedLayoutAdapter.updateLayout(selectedLayout);
    }

    /**
     * Compares by id against the at most four recommended entries currently held.
     */
    public boolean isInRecommendedLayout(Layout layout) {
        for (int i = 0; i < recommendedLayouts.size(); i++) {
            if (layout.id == recommendedLayouts.get(i).id) {
                return true;
            }
        }
        return false;
    }
}
