/*
 * Shows a tag filter and a paged music list inside a sliding panel hosted by one of two editor
 * activities, picked by the type argument. onCreateView binds the views, wires scrolling, the list
 * and the buttons, then starts loading. loadContents fetches the tag list and the first page of
 * music as two separate requests on the shared Volley queue. Tapping a tag toggles it in
 * selectedTags and re-fetches page zero filtered by the selected tag ids; scrolling near the
 * bottom appends a null loading row and requests the page held in pageIndex. musicRefreshCount
 * lets only the reply to the latest refresh reach the adapter, and network errors swap the list
 * for a retry layout that reruns loadContents.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nex3z.flowlayout.FlowLayout;
import com.callerix.magg.R;
import com.callerix.magg.activity.CustomPageEditorActivity;
import com.callerix.magg.activity.PageEditorActivity;
import com.callerix.magg.adapter.PageEditorMusicAdapter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Music;
import com.callerix.magg.object.Tag;
import com.callerix.magg.view.font.NunitoSansRegularTextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageEditorMusicFragment extends Fragment {
    /**
     * Relative paths appended to the server base URL; TAG_URL already carries its own query
     * string.
     */
    public static final String MUSIC_URL = "api/music";
    public static final String TAG_URL = "api/tag?type=music";
    /**
     * Bundle key under which newInstance stores the host type and onCreate reads it back.
     */
    public static final String TYPE_TAG = "magg music type tag";

    private View view;
    private NestedScrollView pageEditorMusicScroll;
    private RelativeLayout pageEditorMusicCloseBtn;
    private FlowLayout pageEditorMusicTags;
    private RecyclerView pageEditorMusicRecycler;
    private RelativeLayout pageEditorMusicLoadFailedLayout;
    private ProgressBar pageEditorMusicProgressBar;
    private PageEditorMusicAdapter pageEditorMusicAdapter;

    private ArrayList<Tag> tags = new ArrayList<>();
    private ArrayList<Tag> selectedTags = new ArrayList<>();
    private ArrayList<Music> musicList = new ArrayList<>();

    /**
     * Last total_count reported by the server, overwritten by every refresh and page reply that
     * carries it.
     */
    private int musicCount = 0;
    /**
     * Holds the page number the next request will ask for: getMusic resets it to 0, and each reply
     * with has_after true adds one, so after page 0 comes back with more to follow it is 1.
     */
    private int pageIndex = 0; // 무한 스크롤용
    private boolean hasAfter = false;// 무한 스크롤용
    private int musicRefreshCount = 0; // only the reply to the latest refresh is shown

    /**
     * Picks which activity class the host is cast to: DEFAULT_TYPE means PageEditorActivity,
     * CUSTOM_TYPE means CustomPageEditorActivity, and any other value turns every host call into a
     * no-op.
     */
    private int type = DEFAULT_TYPE; //0: default, 1: to custom page

    public static final int DEFAULT_TYPE = 0;
    public static final int CUSTOM_TYPE = 1;

    /**
     * The type travels in the fragment arguments rather than a field, so the framework restores it
     * when it recreates the fragment.
     */
    public static PageEditorMusicFragment newInstance(int type) {
        PageEditorMusicFragment fragment = new PageEditorMusicFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE_TAG, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no arguments the field keeps DEFAULT_TYPE.
        if (getArguments() != null) {
            type = getArguments().getInt(TYPE_TAG, DEFAULT_TYPE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_page_editor_music, container, false);

        pageEditorMusicScroll = view.findViewById(R.id.pageEditorMusicScroll);
        pageEditorMusicCloseBtn = view.findViewById(R.id.pageEditorMusicCloseBtn);
        pageEditorMusicTags = view.findViewById(R.id.pageEditorMusicTags);
        pageEditorMusicRecycler = view.findViewById(R.id.pageEditorMusicRecycler);
        pageEditorMusicProgressBar = view.findViewById(R.id.pageEditorMusicProgressBar);
        pageEditorMusicLoadFailedLayout = view.findViewById(R.id.pageEditorMusicLoadFailedLayout);

        // When not attached to an activity the inflated view is returned with no listeners,
        // adapter or data.
        if (getActivity() != null) {
            setLayout();
            setRecycler();
            setButtons();
            loadContents();
        }
        return view;
    }

    private void loadContents() {
        pageEditorMusicProgressBar.setVisibility(View.VISIBLE);
        // getTags must run first here: it clears selectedTags synchronously, so the URL getMusic
        // builds next carries no tag filter. Each successful reply hides the spinner on its own,
        // so it can disappear before the other reply arrives.
        getTags();
        getMusic();

        if (getActivity() != null) {
            if (type == DEFAULT_TYPE) {
                // Both casts assume the host class matches type; a mismatched host throws
                // ClassCastException.
                if (((PageEditorActivity) getActivity()).hasPassedMusic()) {
                    ((PageEditorActivity) getActivity()).getPassedMusic();
                }
            } else if (type == CUSTOM_TYPE) {
                if (((CustomPageEditorActivity) getActivity()).hasPassedMusic()) {
                    ((CustomPageEditorActivity) getActivity()).getPassedMusic();
                }
            }
        }
    }

    private void setButtons() {
        pageEditorMusicCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    if (type == DEFAULT_TYPE) {
                        ((PageEditorActivity) getActivity()).collapseSlidingLayout();
                    } else if (type == CUSTOM_TYPE) {
                        ((CustomPageEditorActivity) getActivity()).collapseSlidingLayout();
                    }
                }
            }
        });

        // Retry restores the scroll view that an error hid and reloads tags and the first page
        // from scratch, dropping any tag selection.
        pageEditorMusicLoadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageEditorMusicLoadFailedLayout.setVisibility(View.INVISIBLE);
                pageEditorMusicScroll.setVisibility(View.VISIBLE);
                loadContents();
            }
        });
    }

    private void setLayout() {
        // The host's sliding layout is enabled only while the list sits at the very top, scrollY
        // 0, and disabled at any other position.
        pageEditorMusicScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (getActivity() != null) {
                    if (type == DEFAULT_TYPE) {
                        ((PageEditorActivity) getActivity()).enableSlidingLayout(scrollY == 0);
                    } else if (type == CUSTOM_TYPE) {
                        ((CustomPageEditorActivity) getActivity()).enableSlidingLayout(scrollY == 0);
                    }
                }
            }
        });
    }

    private void setRecycler() {
        if (getActivity() == null) return;

        // The adapter receives the same musicList reference that the request callbacks fill.
        pageEditorMusicAdapter = new PageEditorMusicAdapter(getActivity(), musicList, pageEditorMusicRecycler, type);
        pageEditorMusicRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        pageEditorMusicRecycler.setAdapter(pageEditorMusicAdapter);

        pageEditorMusicScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Distance in pixels from the bottom of the scroll view's last child to the bottom
                // of the visible area; for example a child bottom of 2400, a height of 1800 and
                // scrollY 500 give 100.
                int diff = (pageEditorMusicScroll.getChildAt(pageEditorMusicScroll.getChildCount() - 1).getBottom() - (pageEditorMusicScroll.getHeight() + pageEditorMusicScroll.getScrollY()));

                // Paging starts once that distance is within the margin dimension, and hasMore
                // plus loading let only one page request be in flight at a time.
                if (diff <= getResources().getDimensionPixelSize(R.dimen.page_editor_more_height_margin)) {
                    if (pageEditorMusicAdapter.hasMore && !pageEditorMusicAdapter.loading) {
                        pageEditorMusicAdapter.musicList.add(null);// null value is prepared for progress bar loading.
                        pageEditorMusicAdapter.notifyItemInserted(pageEditorMusicAdapter.musicList.size() - 1);
                        pageEditorMusicAdapter.loading = true;
                        // The recycler's height is switched to WRAP_CONTENT before the next page
                        // is requested.
                        pageEditorMusicRecycler.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        getMoreMusic();
                    }
                }
            }
        });
    }

    /**
     * Clearing tags, selections and chip views first lets a retry rebuild the chip row instead of
     * adding a second copy.
     */
    private void getTags() {
        tags.clear();
        selectedTags.clear();
        pageEditorMusicTags.removeAllViews();

        HeaderStringRequest request = new HeaderStringRequest(getContext(), Request.Method.GET,
                "http://api-server.example/" + TAG_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The editor may have closed while the tags were on their way.
                        if (getActivity() == null) return;
                        try {
                            boolean status = false;
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing or null status counts as false, so no tags are added, yet
                            // the spinner is hidden with no error shown.
                            if (jsonObject.has("status") && !jsonObject.isNull("status")) {
                                status = jsonObject.getBoolean("status");
                            }
                            if (status && jsonObject.has("result") && !jsonObject.isNull("result")) {
                                JSONArray resultObject = jsonObject.getJSONArray("result");
                                for (int i = 0; i < resultObject.length(); i++) {
                                    Tag tag = JsonParser.getTag(resultObject.getJSONObject(i));
                                    tags.add(tag);
                                }
                            }
                            showTags();
                            pageEditorMusicProgressBar.setVisibility(View.INVISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pageEditorMusicScroll.setVisibility(View.INVISIBLE);
                            pageEditorMusicLoadFailedLayout.setVisibility(View.VISIBLE);
                            pageEditorMusicProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pageEditorMusicScroll.setVisibility(View.INVISIBLE);
                pageEditorMusicLoadFailedLayout.setVisibility(View.VISIBLE);
                pageEditorMusicProgressBar.setVisibility(View.INVISIBLE);
            }
        });
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(request);
    }

    private void showTags() {
        for (int i = 0; i < tags.size(); i++) {
            showTag(tags.get(i));
        }
    }

    private void showTag(final Tag tag) {
        // Builds one clickable chip per tag with padding from dimension resources and the tag
        // background.
        final NunitoSansRegularTextView tagText = new NunitoSansRegularTextView(getContext());
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int x = getResources().getDimensionPixelSize(R.dimen.page_editor_tag_text_horizontal_padding);
        int y = getResources().getDimensionPixelSize(R.dimen.page_editor_tag_text_vertical_padding);

        tagText.setPadding(x, y, x, y);
        tagText.setLayoutParams(p);
        tagText.setTextAppearance(getContext(), R.style.PageEditorTagText);

        // Only a Korean device language shows ko_title; every other language shows en_title.
        if (Locale.getDefault().getLanguage().equals("ko")) {
            tagText.setText(tag.ko_title);
        } else {
            tagText.setText(tag.en_title);
        }

        tagText.setBackground(getResources().getDrawable(R.drawable.tag_text_bg));
        tagText.setFocusable(true);
        tagText.setClickable(true);

        tagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the tag's membership and chip style, logs analytics events, then
                // sends a fresh page-zero request with the new filter.
                if (selectedTags.contains(tag)) {
                    selectedTags.remove(tag);
                    tagText.setBackground(getResources().getDrawable(R.drawable.tag_text_bg));
                    tagText.setTextColor(getResources().getColor(R.color.magg_grey_900));
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("select_music_tag_disable");
                } else {
                    selectedTags.add(tag);
                    tagText.setBackground(getResources().getDrawable(R.drawable.selected_tag_text_bg));
                    tagText.setTextColor(getResources().getColor(R.color.magg_primary));
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("select_music_tag_enable");

                    // The HOT check reads ko_title whatever language the chip displays.
                    if (tag.ko_title.equals("HOT")) {
                        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("select_music_hot_tag");
                    }
                }
                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("select_music_tag");
                getMusic();
            }
        });

        pageEditorMusicTags.addView(tagText);
    }

    /**
     * Builds one "&tags=<id>" pair per selected tag in selection order, for example ids 3 and 7
     * give "&tags=3&tags=7"; no selection gives an empty string. The leading ampersand works
     * because the result always follows "?page=".
     */
    private String getTagUrl() {
        String urlTag = "";
        if (selectedTags.size() > 0) {
            for (int i = 0; i < selectedTags.size(); i++) {
                urlTag += ("&tags=" + selectedTags.get(i).id);
            }
        }
        return urlTag;
    }

    private void getMusic() { // refresh
        // A refresh always starts again from page 0 whatever was loaded before.
        pageIndex = 0;
        String page = "?page=" + pageIndex;
        final String urlTag = getTagUrl();
        // The incremented counter value is captured as this request's number, so any later refresh
        // makes this reply stale.
        final int refresh = ++musicRefreshCount;
        // The list is emptied before the request is sent and stays empty until a reply arrives.
        musicList.clear();

        HeaderStringRequest request = new HeaderStringRequest(getContext(), Request.Method.GET,
                "http://api-server.example/" + MUSIC_URL + page + urlTag,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (refresh != musicRefreshCount) return; // a newer refresh was sent
                        try {
                            boolean status = false;
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("status") && !jsonObject.isNull("status")) {
                                status = jsonObject.getBoolean("status");
                            }

                            if (jsonObject.has("total_count") && !jsonObject.isNull("total_count")) {
                                musicCount = jsonObject.getInt("total_count");
                            }

                            // A missing or null has_after leaves hasMore and pageIndex unchanged;
                            // a true value moves pageIndex to 1 so the next scroll asks for page
                            // 1.
                            if (jsonObject.has("has_after") && !jsonObject.isNull("has_after")) {
                                hasAfter = jsonObject.getBoolean("has_after");
                                pageEditorMusicAdapter.hasMore = hasAfter;
                                if (hasAfter) {
                                    pageIndex++;
                                }
                            }

                            if (status && jsonObject.has("data") && !jsonObject.isNull("data")) {
                                JSONArray resultObject = jsonObject.getJSONArray("data");
                                for (int i = 0; i < resultObject.length(); i++) {
                                    Music music = JsonParser.getMusic(resultObject.getJSONObject(i));
                                    musicList.add(music);
                                }
                            }

                            // A changed filter has sent a newer refresh, so this reply was dropped above.
                            pageEditorMusicAdapter.changeDataSet(musicList);
                            pageEditorMusicAdapter.setLoaded();
                            pageEditorMusicProgressBar.setVisibility(View.INVISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pageEditorMusicScroll.setVisibility(View.INVISIBLE);
                            pageEditorMusicLoadFailedLayout.setVisibility(View.VISIBLE);
                            pageEditorMusicProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pageEditorMusicScroll.setVisibility(View.INVISIBLE);
                pageEditorMusicLoadFailedLayout.setVisibility(View.VISIBLE);
                pageEditorMusicProgressBar.setVisibility(View.INVISIBLE);
            }
        });
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(request);
    }

    private void getMoreMusic() {
        // Same query shape as getMusic, but it uses the current pageIndex instead of resetting it,
        // for example "?page=2&tags=3".
        String urlTag = "?page=" + pageIndex;
        if (selectedTags.size() > 0) {
            for (int i = 0; i < selectedTags.size(); i++) {
                urlTag += ("&tags=" + selectedTags.get(i).id);
            }
        }

        HeaderStringRequest request = new HeaderStringRequest(getContext(), Request.Method.GET,
                "http://api-server.example/" + MUSIC_URL + urlTag,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            boolean status = false;
                            JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject.has("status") && !jsonObject.isNull("status")) {
                                status = jsonObject.getBoolean("status");
                            }

                            if (jsonObject.has("total_count") && !jsonObject.isNull("total_count")) {
                                musicCount = jsonObject.getInt("total_count");
                            }

                            if (jsonObject.has("has_after") && !jsonObject.isNull("has_after")) {
                                hasAfter = jsonObject.getBoolean("has_after");
                                pageEditorMusicAdapter.hasMore = hasAfter;
                                if (hasAfter) {
                                    pageIndex++;
                                }
                            }

                            // With a false status or no data array nothing is removed or appended,
                            // though the adapter is still refreshed and marked loaded.
                            if (status && jsonObject.has("data") && !jsonObject.isNull("data")) {
                                JSONArray resultObject = jsonObject.getJSONArray("data");
                                // The last entry is the null loading row added by the scroll
                                // listener; notifyItemRemoved receives the size after removal,
                                // which equals that row's former position.
                                if (pageEditorMusicAdapter.musicList.size() > 0) {
                                    pageEditorMusicAdapter.musicList.remove(pageEditorMusicAdapter.musicList.size() - 1);
                                    pageEditorMusicAdapter.notifyItemRemoved(pageEditorMusicAdapter.musicList.size());
                                    // The loop maps i from start + 1 to last onto array indices 0
                                    // to n - 1; with 20 items already loaded and 10 returned, i
                                    // runs 21 to 30 and reads indices 0 to 9.
                                    int start = musicList.size();
                                    int last = start + resultObject.length();
                                    for (int i = start + 1; i <= last; i++) {
                                        Music music = JsonParser.getMusic(resultObject.getJSONObject(i - start - 1));
                                        musicList.add(music);
                                    }
                                }
                            }
                            pageEditorMusicAdapter.changeDataSet(musicList);
                            pageEditorMusicAdapter.setLoaded();
                            pageEditorMusicProgressBar.setVisibility(View.INVISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pageEditorMusicProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pageEditorMusicScroll.setVisibility(View.INVISIBLE);
                pageEditorMusicLoadFailedLayout.setVisibility(View.VISIBLE);
                pageEditorMusicProgressBar.setVisibility(View.INVISIBLE);
            }
        });
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(request);
    }


    /**
     * Gives the host activity access to this fragment's scroll view.
     */
    public NestedScrollView getPageEditorMusicScroll() {
        return pageEditorMusicScroll;
    }

    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void removeSelectedMusic() {
        if (pageEditorMusicAdapter != null) {
            pageEditorMusicAdapter.removeSelectedPosition();
        }
    }

}
