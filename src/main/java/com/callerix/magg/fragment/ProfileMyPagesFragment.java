/*
 * Shows one user's posted pages as a three-column grid, loaded from a feed endpoint 15 at a time
 * with cursor pagination. newInstance packs the user, id and screen width into arguments; onCreate
 * unpacks them and decides whether the profile is the signed-in user's; onCreateView builds the
 * grid and calls loadContents for the first batch. Each response updates the shared cursor state
 * (total count, has_before, last id, next URL), appends to the pages list and goes through
 * changeDataSet, which picks the empty, private or grid view and may raise a rate-us dialog.
 * loadMoreContents fetches later batches through paginationUrl, guarded by the adapter's loading
 * flag, and the parent ProfileFragment is told when loading starts and when it fails.
 */
package com.callerix.magg.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.callerix.magg.adapter.ProfileMyPageAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Noti;
import com.callerix.magg.object.NotiButton;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;
import com.callerix.magg.view.GridSpacingItemDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileMyPagesFragment extends Fragment {

    public static final String SCREENWIDTH_TAG = "magg screenwidth tag";
    public static final String USER_TAG = "magg user tag";
    public static final String USER_ID_TAG = "magg user id tag";

    /**
     * Request URLs are the base address plus MY_PAGES_URL, the user id and PAGE_COUNT_URL_BACK;
     * later batches also append CURSOR_ID_URL and the last id, e.g. user 42 and last id 900 give
     * "api/feed/mine?user_id=42&limit=15&direction=before&cursor_id=900".
     */
    public static final String MY_PAGES_URL = "api/feed/mine?user_id=";
    public static final String PAGE_COUNT_URL_BACK = "&limit=15";
    public static final String CURSOR_ID_URL = "&direction=before&cursor_id=";


    private ProgressBar pageLoadProgressBar;
    private LinearLayout pageNoneLayout;
    private LinearLayout pagePrivateLayout;
    private RecyclerView profileMyPagesRecycler;
    private RelativeLayout profilePagesLoadingMore;

    private View view;
    private int noPageLayoutHeight;

    /**
     * Filled from the arguments in onCreate; changeDataSet reads its subs_state and level when the
     * list comes back empty.
     */
    private User user = null;
    private int userId = -1;
    public boolean isPagesLoaded = false;
    private int screenWidth;

    private ProfileMyPageAdapter profileMyPageAdapter;
    private ArrayList<Page> pages = new ArrayList<>();
    /**
     * Holds total_count from the latest response; loadMoreContents stops asking for more once
     * pages.size() equals it.
     */
    private int pageCount = 0;
    private boolean pageHasBefore;
    private boolean pageHasAfter;
    /**
     * Rebuilt from pageLastId only when a response reports has_before true, so otherwise it keeps
     * the previous value; loadMoreContents never uses it in that case because it also requires
     * pageHasBefore.
     */
    private String paginationUrl;

    /**
     * Neither id is cleared by resetPageData, so each keeps its last value until a response
     * carries first_id or last_id again.
     */
    private int pageFirstId;
    private int pageLastId;

    private boolean isMine = true;

    public ProfileMyPagesFragment() {
        // Required empty public constructor
    }

    /**
     * The user goes in as a Serializable, so User must stay serializable for these arguments to be
     * saved.
     */
    public static ProfileMyPagesFragment newInstance(User user, int userId, int screenWidth) {
        ProfileMyPagesFragment profileMyPagesFragment = new ProfileMyPagesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(USER_TAG, user);
        bundle.putInt(USER_ID_TAG, userId);
        bundle.putInt(SCREENWIDTH_TAG, screenWidth);
        profileMyPagesFragment.setArguments(bundle);
        return profileMyPagesFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate; with no arguments userId stays -1, screenWidth
        // stays 0 and isMine stays true.
        if (getArguments() != null) {
            user = (User) getArguments().getSerializable(USER_TAG);
            userId = getArguments().getInt(USER_ID_TAG, -1);
            screenWidth = getArguments().getInt(SCREENWIDTH_TAG, 1440);

            // isMine is true only when the requested id equals the id of the user held by
            // InfoSaver, and it limits the rate-us dialog to the user's own profile.
            isMine = userId == InfoSaver.getInstance(getContext()).getUser().id;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_profile_my_pages, container, false);
        // Kept so getRecyclerHeight can still return a height after the fragment is detached and
        // resources can no longer be read.
        noPageLayoutHeight = getResources().getDimensionPixelSize(R.dimen.profile_no_page_layout_height);

        pageNoneLayout = view.findViewById(R.id.pageNoneLayout);
        pagePrivateLayout = view.findViewById(R.id.pagePrivateLayout);
        pageLoadProgressBar = view.findViewById(R.id.pageLoadProgressBar);
        profileMyPagesRecycler = view.findViewById(R.id.profilePagesRecycler);
        profilePagesLoadingMore = view.findViewById(R.id.profilePagesLoadingMore);

        // The adapter must exist before loadContents, because its response and error paths call
        // profileMyPageAdapter.setLoaded.
        setRecycler();
        loadContents();



        return view;
    }

    private void setRecycler() {
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        profileMyPagesRecycler.setLayoutManager(layoutManager);
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(3, getResources().getDimensionPixelSize(R.dimen.profile_pages_grid_margin), false);
        profileMyPagesRecycler.addItemDecoration(itemDecoration);

        // The adapter is given this fragment, the pages list and the screen width used to size its
        // cells.
        profileMyPageAdapter = new ProfileMyPageAdapter(ProfileMyPagesFragment.this, pages, screenWidth);

        profileMyPagesRecycler.setAdapter(profileMyPageAdapter);

    }

    /**
     * pages is cleared in place rather than replaced, so the list instance given to the adapter is
     * the one that gets refilled; paginationUrl and the first and last ids are left as they were.
     */
    private void resetPageData() {
        pages.clear();
        pageCount = 0;
        pageHasBefore = false;
        pageHasAfter = false;
    }

    private void changeDataSet(ArrayList<Page> pages) {
        // A response can arrive after the fragment has left its activity; returning here keeps it
        // from touching views or resources then.
        if (getActivity() == null || !isAdded()) return;
        this.pages = pages;

        if (pageLoadProgressBar != null)
            pageLoadProgressBar.setVisibility(View.INVISIBLE);
        if (profilePagesLoadingMore != null)
            profilePagesLoadingMore.setVisibility(View.INVISIBLE);

        // With no pages, the "none" layout is shown when the viewer is this user, when subs_state
        // is 1 or when level is anything but 1; every other case shows the private layout.
        if (pages.size() == 0) {
            if (InfoSaver.getInstance(getContext()).isUserMe(user) ||
                    user.subs_state == 1
                    || user.level != 1) {
                pageNoneLayout.setVisibility(View.VISIBLE);
                pagePrivateLayout.setVisibility(View.INVISIBLE);
                profileMyPagesRecycler.setVisibility(View.INVISIBLE);
            } else {
                pageNoneLayout.setVisibility(View.INVISIBLE);
                pagePrivateLayout.setVisibility(View.VISIBLE);
                profileMyPagesRecycler.setVisibility(View.INVISIBLE);
            }

        } else {
            pageNoneLayout.setVisibility(View.INVISIBLE);
            pagePrivateLayout.setVisibility(View.INVISIBLE);
            profileMyPagesRecycler.setVisibility(View.VISIBLE);
        }

        profileMyPageAdapter.changeDataSet(pages);
        profileMyPageAdapter.setLoaded();

        if (isMine && checkRateUsPopUpCondition()) showRateUsPopUp();

    }

    /**
     * True only with at least four pages whose first three are each under three days old by
     * getDaysAgo, and when the last dialog is more than 14 days old or never happened.
     */
    private boolean checkRateUsPopUpCondition() {

        if (pages.size() > 3) {
            for (int i = 0; i < 3; i++) {
                if (!lessThan72Hours(pages.get(i).createdAt)) {
                    return false;
                }
            }
            return lastPopUpTimeIsLessThan2Weeks();
        }

        return false;
    }

    private boolean lastPopUpTimeIsLessThan2Weeks() {
        long lastRateUsPopUpTime = InfoSaver.getInstance(getContext()).getLastRateUsPopUpDateTag();
        long currentTime = System.currentTimeMillis();

        // Zero is what InfoSaver returns when no dialog time has been saved, so a first dialog is
        // allowed at once.
        if (lastRateUsPopUpTime == 0) return true;

        //14 days == 1,209,600,000 millis
        return currentTime - lastRateUsPopUpTime > 1209600000;
    }

    /**
     * getDaysAgo gives whole days, so 0, 1 or 2 pass and 3 or more fail.
     */
    private boolean lessThan72Hours(String createdAt) {
        int daysAgo = StringConverter.getDaysAgo(createdAt);
        return daysAgo < 3;
    }

    private void showRateUsPopUp() {
        Noti noti = new Noti();
        noti.setTitle(getString(R.string.rate_dialog_title));
        noti.setDescription(getString(R.string.rate_dialog_description));
        noti.setImage("https://app-resources.example/pop_up_image.png");
        noti.setCancelable(true);
        NotiButton notiButton1 = new NotiButton();
        // The close button carries action -1 and the rate button action 0; the dialog reads these
        // actions.
        notiButton1.setAction(-1);
        notiButton1.setText(getString(R.string.close));

        NotiButton notiButton2 = new NotiButton();
        notiButton2.setAction(0);
        notiButton2.setText(getString(R.string.rate_btn_text));

        noti.addButton(notiButton1);
        noti.addButton(notiButton2);

        // The Noti is built first but the dialog needs a live activity, so nothing is shown once
        // the fragment is detached.
        if (getActivity() == null) return;

        PopUpDialog dialog = new PopUpDialog(getActivity(), noti);
        dialog.show();
        // Background and full-width layout are set on the window after show(), copying the shown
        // window's attributes and changing only the width.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        // Saving the show time restarts the 14-day wait checked by lastPopUpTimeIsLessThan2Weeks.
        InfoSaver.getInstance(getContext()).saveLastRateUsPopUpDateTag(System.currentTimeMillis());
    }


    /**
     * True only inside a host whose class simple name is MainActivity, when there are no pages or
     * the first page in the list is 10 or more days old; e.g. 12 days gives true and 9 gives
     * false.
     */
    private boolean checkUploadBubbleVisibility() {
        if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
            if (pages.size() == 0) return true;
            else {
                String lastCreatedAtString = pages.get(0).createdAt;

                int daysAgo = StringConverter.getDaysAgo(lastCreatedAtString);

                if (daysAgo >= 10) return true;
            }
        }
        return false;
    }

    private void loading() {
        if (pageLoadProgressBar != null)
            pageLoadProgressBar.setVisibility(View.VISIBLE);
        if (pageNoneLayout != null)
            pageNoneLayout.setVisibility(View.INVISIBLE);
        if (pagePrivateLayout != null)
            pagePrivateLayout.setVisibility(View.INVISIBLE);
        if (profileMyPagesRecycler != null)
            profileMyPagesRecycler.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts a fresh first-batch load: clears the list and counters, shows the spinner and hides
     * the other views, so it can be called again to reload.
     */
    public void loadContents() {
        isPagesLoaded = false;
        resetPageData();
        loading();

        // The parent, when present, is cast to ProfileFragment, so this fragment must be nested
        // only under that type.
        if (getParentFragment() != null) ((ProfileFragment) getParentFragment()).loadedContents();

        String url = "https://api-server.example/" + MY_PAGES_URL + userId + PAGE_COUNT_URL_BACK;

        HeaderStringRequest request = new HeaderStringRequest(getContext(), Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Page page;

                try {
                    JSONObject obj = new JSONObject(response);

                    // Each key is read only when present and not null, so a missing key keeps the
                    // value from resetPageData, for example a pageCount of 0.
                    if (obj.has("total_count") && !obj.isNull("total_count")) pageCount = obj.getInt("total_count");
                    if (obj.has("has_before") && !obj.isNull("has_before")) pageHasBefore = obj.getBoolean("has_before");
                    if (obj.has("has_after") && !obj.isNull("has_after")) pageHasAfter = obj.getBoolean("has_after");
                    if (obj.has("first_id") && !obj.isNull("first_id")) pageFirstId = obj.getInt("first_id");
                    if (obj.has("last_id") && !obj.isNull("last_id")) pageLastId = obj.getInt("last_id");

                    if (pageHasBefore) paginationUrl = "https://api-server.example/" + MY_PAGES_URL + userId + PAGE_COUNT_URL_BACK + CURSOR_ID_URL + pageLastId;

                    // getJSONArray throws JSONException when "data" is missing, which sends the
                    // response to the failure path with isPagesLoaded still false.
                    JSONArray array = obj.getJSONArray("data");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject pageJsonObject = array.getJSONObject(i);
                        page = JsonParser.getPage(pageJsonObject);
                        pages.add(page);
                    }
                    changeDataSet(pages);

                    // checkUploadBubbleVisibility already requires the MainActivity class name, so
                    // the cast runs only for that host.
                    if (getActivity() != null && checkUploadBubbleVisibility())
                        ((MainActivity) getActivity()).showTryUploadBubble();

                    isPagesLoaded = true;


                } catch (JSONException e) {
                    // A malformed response is handled like a network error, except that no toast
                    // is shown.
                    e.printStackTrace();
                    failedToLoadContents();
                    profileMyPageAdapter.setLoaded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null)
                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();

                // Both failure paths call setLoaded so the adapter leaves its loading state.
                failedToLoadContents();
                profileMyPageAdapter.setLoaded();

            }
        });
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(request);
    }

    /**
     * Appends the next batch to the list in place and passes it through changeDataSet again, so
     * the empty, private and grid views and the rate-us check are re-run on the larger list.
     */
    private void getMoreContents() {
        HeaderStringRequest request = new HeaderStringRequest(getContext(), Request.Method.GET, paginationUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Page page;

                try {
                    JSONObject obj = new JSONObject(response);

                    if (obj.has("total_count") && !obj.isNull("total_count")) pageCount = obj.getInt("total_count");
                    if (obj.has("has_before") && !obj.isNull("has_before")) pageHasBefore = obj.getBoolean("has_before");
                    if (obj.has("has_after") && !obj.isNull("has_after")) pageHasAfter = obj.getBoolean("has_after");
                    if (obj.has("first_id") && !obj.isNull("first_id")) pageFirstId = obj.getInt("first_id");
                    if (obj.has("last_id") && !obj.isNull("last_id")) pageLastId = obj.getInt("last_id");

                    if (pageHasBefore) paginationUrl = "https://api-server.example/" + MY_PAGES_URL + userId + PAGE_COUNT_URL_BACK + CURSOR_ID_URL + pageLastId;

                    JSONArray array = obj.getJSONArray("data");

                    // The index range is shifted by startPos, but i - startPos still walks the
                    // array from 0, e.g. 15 held and 15 returned give i from 16 to 30 and array
                    // indexes 0 to 14.
                    int startPos = pages.size() + 1;
                    int endPos = startPos + array.length() - 1;

                    for (int i = startPos; i <= endPos; i++) {
                        JSONObject pageJsonObject = array.getJSONObject(i - startPos);
                        page = JsonParser.getPage(pageJsonObject);
                        pages.add(page);
                    }

                    changeDataSet(pages);

                } catch (JSONException e) {
                    e.printStackTrace();
                    profileMyPageAdapter.setLoaded();
                    profilePagesLoadingMore.setVisibility(View.INVISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                profileMyPageAdapter.setLoaded();
                profilePagesLoadingMore.setVisibility(View.INVISIBLE);

            }
        });
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(request);
    }

    /**
     * Runs a request only when the server reported earlier pages, no load is in progress and fewer
     * pages are held than total_count, so repeated calls while one is in flight are ignored.
     */
    public void loadMoreContents() {

        if (pageHasBefore && !profileMyPageAdapter.loading && pages.size() != pageCount) {
            Log.d("magg_logging_tag", "loading more pages");

            // The flag is set before the request is queued; it is cleared again through setLoaded
            // in the callbacks.
            profileMyPageAdapter.loading = true;
            profilePagesLoadingMore.setVisibility(View.VISIBLE);
            getMoreContents();
        }
    }

    /**
     * The private layout is not touched here because loading() has already hidden it for this
     * load.
     */
    private void failedToLoadContents() {
        if (getParentFragment() != null)
            ((ProfileFragment) getParentFragment()).failedToLoad();
        pageLoadProgressBar.setVisibility(View.INVISIBLE);
        profileMyPagesRecycler.setVisibility(View.INVISIBLE);
        pageNoneLayout.setVisibility(View.INVISIBLE);
    }

    public ArrayList<Page> getPages() {
        return pages;
    }

    public boolean getHasBefore() {
        return pageHasBefore;
    }

    public int getLastId() {
        return pageLastId;
    }

    /**
     * Reports the height of the grid's content to the caller, falling back to the no-page layout
     * height when detached or before the adapter exists.
     */
    public int getRecyclerHeight() {
        if (!isAdded() || getActivity() == null)
            return noPageLayoutHeight;


        if (profileMyPageAdapter == null) return getResources().getDimensionPixelSize(R.dimen.profile_no_page_layout_height);
        return profileMyPageAdapter.getContentsHeight();
    }

    public String getUrl() {
        return "https://api-server.example/" + MY_PAGES_URL + userId + PAGE_COUNT_URL_BACK;
    }

    /**
     * 3 is returned when there is no activity or the host is neither MainActivity nor
     * StackedActivity; otherwise the host's own current tab is returned.
     */
    public int getCurrentTab() {
        if (getActivity() == null) return 3;
        else {
            String className = getActivity().getClass().getSimpleName();
            if (className.equals("MainActivity")) {
                return ((MainActivity) getActivity()).getCurrentTab();
            } else if (className.equals("StackedActivity")) {
                return ((StackedActivity) getActivity()).getCurrentTab();
            } else {
                return 3;
            }
        }
    }

}
