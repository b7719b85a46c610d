/*
 * Shows a user's magazines in a three-column grid and pages through them with a cursor.
 * onCreateView finds the views and builds the adapter, then loadContents clears the shared
 * magazines list, shows the spinner and asks for the first page of 15. Each response fills that
 * list and records paging state (total count, has_before, last id), from which paginationUrl is
 * built. loadMoreContents, called from outside, fetches the next page through getMoreContents only
 * while has_before is true and no page request is pending. changeDataSet then chooses whether the
 * grid, the empty layout or the private layout is shown, and a successful delete reloads from the
 * first page.
 */
package com.callerix.magg.fragment;

import android.graphics.Color;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.adapter.ProfileMagazineAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.User;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileMagazinesFragment extends Fragment {

    /**
     * Keys under which newInstance stores the arguments that onCreate reads back.
     */
    public static final String USER_TAG = "magg user tag";
    public static final String USER_ID_TAG = "magg user id tag";
    public static final String SCREENWIDTH_TAG = "magg screenwidth tag";

    private User user = null;
    /**
     * -1 means no id was given; onCreate also falls back to -1 when the key is missing from the
     * arguments.
     */
    private int userId = -1;
    /**
     * Passed to the adapter in setRecycler; onCreate uses 1440 when the argument is absent.
     */
    private int screenWidth;
    private int noPageLayoutHeight;

    private ProfileMagazineAdapter profileMagazineAdapter;
    /**
     * Set false at the start of every loadContents and true only after a first page was parsed and
     * shown; it is not touched by later pages.
     */
    public boolean isMagazinesLoaded = false;

    private View view;

    private ProgressBar magazineLoadProgressBar;
    private LinearLayout magazineNoneLayout;
    private LinearLayout magazinePrivateLayout;
    private RecyclerView profileMagazinesRecycler;
    private RelativeLayout profileMagazinesLoadingMore;

    /**
     * Pieces of the list URL: the first page is host + MY_MAGAZINES_URL + userId +
     * MAGAZINE_COUNT_URL_BACK, and later pages add CURSOR_ID_URL + the last id seen, e.g. user 7
     * with last id 120 ends in "user_id=7&limit=15&direction=before&cursor_id=120".
     */
    public static final String MY_MAGAZINES_URL = "api/magazine/mine?user_id=";
    public static final String CURSOR_ID_URL = "&direction=before&cursor_id=";
    public static final String MAGAZINE_COUNT_URL_BACK = "&limit=15";

    /**
     * The adapter receives this same list in setRecycler, so it is cleared in place and appended
     * to rather than replaced.
     */
    private ArrayList<Magazine> magazines = new ArrayList<>();

    /**
     * Paging state copied from each response; a field that is absent or null in a response keeps
     * its previous value.
     */
    private int magazineCount = 0;
    private int magazineFirstId;
    private int magazineLastId;
    private boolean magazineHasAfter;
    private boolean magazineHasBefore;

    /**
     * Only rebuilt when a response reports has_before, so it keeps the previous cursor otherwise.
     */
    private String paginationUrl;

    /**
     * True only when userId equals the signed-in user's id; it gates showProfileMoreDialog.
     */
    private boolean isMine = true;

    public ProfileMagazinesFragment() {  }

    /**
     * The values go into the arguments Bundle so they can be read again when the fragment is
     * recreated; the user is stored with putSerializable.
     */
    public static ProfileMagazinesFragment newInstance(User user, int userId, int screenWidth) {
        ProfileMagazinesFragment fragment = new ProfileMagazinesFragment();
        Bundle args = new Bundle();
        args.putSerializable(USER_TAG, user);
        args.putInt(USER_ID_TAG, userId);
        args.putInt(SCREENWIDTH_TAG, screenWidth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments, user stays null, userId stays -1 and isMine keeps its default of
        // true.
        if (getArguments() != null) {
            user = (User) getArguments().getSerializable(USER_TAG);
            userId = getArguments().getInt(USER_ID_TAG, -1);
            screenWidth = getArguments().getInt(SCREENWIDTH_TAG, 1440);
            isMine = userId == InfoSaver.getInstance(getContext()).getUser().id;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // noPageLayoutHeight is cached here so getRecyclerHeight can still answer after the
        // fragment loses its activity.
        view = inflater.inflate(R.layout.fragment_profile_magazines, container, false);
        noPageLayoutHeight = getResources().getDimensionPixelSize(R.dimen.profile_no_page_layout_height);

        magazineNoneLayout = view.findViewById(R.id.magazineNoneLayout);
        magazinePrivateLayout = view.findViewById(R.id.magazinePrivateLayout);
        magazineLoadProgressBar = view.findViewById(R.id.magazineLoadProgressBar);
        profileMagazinesRecycler = view.findViewById(R.id.profileMagazinesRecycler);
        profileMagazinesLoadingMore = view.findViewById(R.id.profileMagazinesLoadingMore);

        // setRecycler must come first, because the response handlers started by loadContents call
        // methods on profileMagazineAdapter.
        setRecycler();
        loadContents();

        return view;
    }

    private void setRecycler() {
        profileMagazinesRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        profileMagazineAdapter = new ProfileMagazineAdapter(this, magazines, screenWidth);
        profileMagazinesRecycler.setAdapter(profileMagazineAdapter);
    }

    /**
     * first and last id are not cleared; they are overwritten by the next response that carries
     * them.
     */
    private void resetMagazineData() {
        magazines.clear();
        magazineCount = 0;
        magazineHasBefore = false;
        magazineHasAfter = false;
    }

    /**
     * Returns early when the fragment is detached, since the views may no longer be usable, and
     * ends by giving the list to the adapter and calling setLoaded on it.
     */
    private void changeDataSet(ArrayList<Magazine> magazines) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        this.magazines = magazines;
        magazineLoadProgressBar.setVisibility(View.INVISIBLE);
        profileMagazinesLoadingMore.setVisibility(View.INVISIBLE);

        if (magazines.size() == 0) {
            // On another user's profile an empty list shows the private layout when subs_state is
            // not 1 and level is 1, e.g. subs_state 0 and level 1; subs_state 1 shows the empty
            // layout instead.
            if (!InfoSaver.getInstance(getContext()).isUserMe(user)) {
                if (user.subs_state != 1 && user.level == 1) {
                    magazineNoneLayout.setVisibility(View.INVISIBLE);
                    magazinePrivateLayout.setVisibility(View.VISIBLE);
                    profileMagazinesRecycler.setVisibility(View.INVISIBLE);
                } else {
                    magazineNoneLayout.setVisibility(View.VISIBLE);
                    magazinePrivateLayout.setVisibility(View.INVISIBLE);
                    profileMagazinesRecycler.setVisibility(View.INVISIBLE);
                }
            } else {
                magazineNoneLayout.setVisibility(View.VISIBLE);
                magazinePrivateLayout.setVisibility(View.INVISIBLE);
                profileMagazinesRecycler.setVisibility(View.INVISIBLE);
            }
        } else {
            magazineNoneLayout.setVisibility(View.INVISIBLE);
            magazinePrivateLayout.setVisibility(View.INVISIBLE);
            profileMagazinesRecycler.setVisibility(View.VISIBLE);
        }
        profileMagazineAdapter.changeDataSet(magazines);
        profileMagazineAdapter.setLoaded();
    }

    /**
     * Each view is null-checked because loadContents is public and may run before onCreateView has
     * found the views.
     */
    private void loading() {
        if (magazineLoadProgressBar != null)
            magazineLoadProgressBar.setVisibility(View.VISIBLE);
        if (magazineNoneLayout != null)
            magazineNoneLayout.setVisibility(View.INVISIBLE);
        if (magazinePrivateLayout != null)
            magazinePrivateLayout.setVisibility(View.INVISIBLE);
        if (profileMagazinesRecycler != null)
            profileMagazinesRecycler.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing without an activity or a user, or on another user's profile (its actions are
     * the owner's).
     */
    public void showProfileMoreDialog(Magazine magazine) {
        if (getActivity() == null || user == null || !isMine) {
            return;
        }
        ProfileMagazineMoreDialog dialog = new ProfileMagazineMoreDialog(getActivity(), ProfileMagazinesFragment.this, magazine);
        dialog.show();
        // The window is adjusted after show(): a transparent background, and the current
        // attributes copied with only the width changed to full width.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Sends the magazine id as a form body on an HTTP DELETE with the stored bearer token.
     */
    public void deleteMagazine(Magazine magazine) {
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("id", String.valueOf(magazine.id))
                .build();
        Request request = new Request.Builder()
                .url("https://api-server.example/api/magazine")
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getContext()).getToken())
                .delete(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        JSONObject responseJson = new JSONObject(body.string());
                        boolean status = false;
                        // A missing or null status counts as false, so such a response leaves the
                        // list as it is.
                        if (responseJson.has("status") && !responseJson.isNull("status"))
                            status = responseJson.getBoolean("status");
                        if (status) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadContents();
                                    }
                                });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts from an empty list every time, so a reload after a delete shows only the first page
     * again.
     */
    public void loadContents() {
        isMagazinesLoaded = false;
        resetMagazineData();
        loading();
        // The parent, when there is one, must be a ProfileFragment or the cast throws.
        if (getParentFragment() != null)
            ((ProfileFragment) getParentFragment()).loadedContents();

        // The first page always uses the limit of 15 with no cursor.
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(), com.android.volley.Request.Method.GET, "https://api-server.example/" + MY_MAGAZINES_URL + userId + MAGAZINE_COUNT_URL_BACK, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                try {
                    JSONObject response = new JSONObject(json);
                    if (response.has("total_count") && !response.isNull("total_count"))
                        magazineCount = response.getInt("total_count");
                    if (response.has("has_before") && !response.isNull("has_before"))
                        magazineHasBefore = response.getBoolean("has_before");
                    if (response.has("has_after") && !response.isNull("has_after"))
                        magazineHasAfter = response.getBoolean("has_after");
                    if (response.has("first_id") && !response.isNull("first_id"))
                        magazineFirstId = response.getInt("first_id");
                    if (response.has("last_id") && !response.isNull("last_id"))
                        magazineLastId = response.getInt("last_id");

                    // Only when earlier items exist is the next cursor set to the last id of this
                    // page; otherwise loadMoreContents will not run.
                    if (magazineHasBefore)
                        paginationUrl = "https://api-server.example/" + MY_MAGAZINES_URL + userId + MAGAZINE_COUNT_URL_BACK + CURSOR_ID_URL + magazineLastId;

                    // A missing "data" array throws JSONException, which is handled as a failed
                    // load.
                    JSONArray magazinesJson = response.getJSONArray("data");
                    for (int i = 0; i < magazinesJson.length(); i++) {
                        Magazine magazine = JsonParser.getMagazine(magazinesJson.getJSONObject(i));
                        magazines.add(magazine);
                    }

                    changeDataSet(magazines);

                    isMagazinesLoaded = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                    // The parent is told about the failure, and setLoaded keeps the adapter from
                    // staying in its loading state.
                    failedToLoadContents();
                    profileMagazineAdapter.setLoaded();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() !=  null)
                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                failedToLoadContents();
                profileMagazineAdapter.setLoaded();
            }
        }));
    }

    /**
     * Uses the same parsing as loadContents but appends to the list instead of starting over.
     */
    private void getMoreContents() {
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(), com.android.volley.Request.Method.GET, paginationUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                try {
                    JSONObject response = new JSONObject(json);
                    if (response.has("total_count") && !response.isNull("total_count"))
                        magazineCount = response.getInt("total_count");
                    if (response.has("has_before") && !response.isNull("has_before"))
                        magazineHasBefore = response.getBoolean("has_before");
                    if (response.has("has_after") && !response.isNull("has_after"))
                        magazineHasAfter = response.getBoolean("has_after");
                    if (response.has("first_id") && !response.isNull("first_id"))
                        magazineFirstId = response.getInt("first_id");
                    if (response.has("last_id") && !response.isNull("last_id"))
                        magazineLastId = response.getInt("last_id");

                    if (magazineHasBefore)
                        paginationUrl = "https://api-server.example/" + MY_MAGAZINES_URL + userId + MAGAZINE_COUNT_URL_BACK + CURSOR_ID_URL + magazineLastId;

                    JSONArray contentsJson = response.getJSONArray("data");
                    // The loop runs i from previousTotal + 1 to currentTotal and reads index i -
                    // previousTotal - 1, which covers 0 to length - 1: with 15 held and 15
                    // received, i goes 16 to 30, indices 0 to 14, and the list ends with 30.
                    int previousTotal = magazines.size();
                    int currentTotal = previousTotal + contentsJson.length();
                    for (int i = previousTotal + 1; i <= currentTotal; i++) {
                        Magazine magazine = JsonParser.getMagazine(contentsJson.getJSONObject(i - previousTotal - 1));
                        magazines.add(magazine);
                    }

                    changeDataSet(magazines);

                } catch (JSONException e) {
                    // A failed page leaves the list unchanged and only clears the loading state
                    // and the footer spinner.
                    e.printStackTrace();
                    profileMagazineAdapter.setLoaded();
                    profileMagazinesLoadingMore.setVisibility(View.INVISIBLE);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                profileMagazineAdapter.setLoaded();
                profileMagazinesLoadingMore.setVisibility(View.INVISIBLE);
            }
        }));
    }

    /**
     * Stops when the server reported no earlier page, when a page request is already pending, or
     * when the list already holds total_count items.
     */
    public void loadMoreContents() {
        if (!magazineHasBefore || profileMagazineAdapter.loading)
            return;
        if (magazines.size() == magazineCount)
            return;

        Log.d("magg_logging_tag", "loading more magazines");

        // The flag is set before the request so repeated calls while it is pending return at the
        // guard above.
        profileMagazineAdapter.loading = true;
        profileMagazinesLoadingMore.setVisibility(View.VISIBLE);

        getMoreContents();
    }

    /**
     * The parent, when there is one, must be a ProfileFragment; the private layout is left as
     * loading() set it.
     */
    private void failedToLoadContents() {
        if (getParentFragment() != null)
            ((ProfileFragment) getParentFragment()).failedToLoad();
        magazineLoadProgressBar.setVisibility(View.INVISIBLE);
        profileMagazinesRecycler.setVisibility(View.INVISIBLE);
        magazineNoneLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Without an activity, returns the cached height from onCreateView; otherwise the adapter's
     * content height, or the same dimension if the fragment is not added or the adapter is not
     * built.
     */
    public int getRecyclerHeight() {
        if (getActivity() == null)
            return noPageLayoutHeight;
        if (isAdded() && profileMagazineAdapter != null)
            return profileMagazineAdapter.getContentsHeight();
        else
            return getResources().getDimensionPixelSize(R.dimen.profile_no_page_layout_height);
    }

    /**
     * Picks the activity by its simple class name and asks it for its tab; 3 is returned when
     * there is no activity or the activity is of another type.
     */
    public int getCurrentTab() {
        if (getActivity() == null)
            return 3;
        String name = getActivity().getClass().getSimpleName();
        if (name.equals("MainActivity"))
            return ((MainActivity) getActivity()).getCurrentTab();
        else if (name.equals("StackedActivity"))
            return ((StackedActivity) getActivity()).getCurrentTab();
        else
            return 3;
    }

}
