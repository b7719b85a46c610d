/*
 * Shows the user's notifications in a pull-to-refresh RecyclerView, loading the first page when
 * the view is created and older pages when the adapter asks for more. onCreateView binds the
 * views, wires the listeners and adapter, then starts getNotifications. Each response fills the
 * shared notifications list and the cursor fields, and changeDataSet pushes the list into the
 * adapter, switches between the list, empty and failure layouts, and updates the host activity's
 * notification icon. Load-more appends a null placeholder row, which getMoreNotifications removes
 * before appending the next page fetched from paginationUrl. A custom scroll bar follows the
 * accumulated scroll offset through updateHeight.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.adapter.NotificationAdapter;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Notification;
import com.callerix.magg.view.OnLoadMoreListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {
    /* Status bar */
    private RelativeLayout notificationUpperBar;

    /* Notification Layout */
    private SwipeRefreshLayout notificationRefreshLayout;
    private RecyclerView notificationRecycler;
    private LinearLayout notificationNoneLayout;
    private LinearLayout notificationScrollBar;
    private ProgressBar notificationProgressBar;
    private View notificationBarPadding;
    private RelativeLayout notificationLoadFailedLayout;

    /* Parent View */
    private View view;

    /* Data */
    private ArrayList<Notification> notifications = new ArrayList<>();
    /**
     * The adapter keeps its own notificationCards list, which the load-more code edits directly to
     * add and remove the placeholder row.
     */
    private NotificationAdapter notificationAdapter;
    /* a integer saving the number of all notifications numbers */
    private int notificationCount = 0;
    /* Following fields describe id range of notifications */
    private int notificationFirstId;
    /**
     * The cursor for the next older page; it is appended to CURSOR_ID_URL whenever a response
     * reports earlier items.
     */
    private int notificationLastId;
    /**
     * Taken from the latest response's has_before; while false, load-more does nothing and the
     * adapter's hasMore flag is false.
     */
    private boolean notificationHasBefore;
    private boolean notificationHasAfter;
    /* Notification url for pagination */
    private String paginationUrl;

    /* Scrollbar */
    private int paddingLayoutHeight;

    /* Infinite Scroll */
    private int recyclerCurrentHeight = 0;

    public static final String NOTIFICATION_URL = "api/notification";
    /**
     * Followed by notificationLastId, this query asks the server for the page of items before that
     * id.
     */
    public static final String CURSOR_ID_URL = "?direction=before&cursor_id=";

    public NotificationFragment() {
        // Required empty public constructor
    }

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view must be bound here before setButtons, setLayout and setRecycler run, because
        // they dereference these fields.
        view = inflater.inflate(R.layout.fragment_notification, container, false);
        notificationUpperBar = (RelativeLayout) view.findViewById(R.id.notificationUpperBar);
        notificationRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.notificationRefreshLayout);
        notificationRecycler = (RecyclerView) view.findViewById(R.id.notificationRecycler);
        notificationNoneLayout = (LinearLayout) view.findViewById(R.id.notificationNoneLayout);
        notificationProgressBar = (ProgressBar) view.findViewById(R.id.notificationProgressBar);
        notificationScrollBar = (LinearLayout) view.findViewById(R.id.notificationScrollBar);
        notificationBarPadding = (View) view.findViewById(R.id.notificationBarPadding);
        notificationLoadFailedLayout = (RelativeLayout) view.findViewById(R.id.notificationLoadFailedLayout);

        // Listeners and the adapter are set up before getNotifications, since its response
        // callbacks use notificationAdapter and notificationRefreshLayout.
        setButtons();
        setLayout();
        setRecycler();
        getNotifications();
        return view;
    }

    private void setButtons() {
        notificationLoadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the failure screen retries through the same path as pull-to-refresh, so
                // it also logs the refresh event.
                refreshNotifications();
            }
        });
    }

    public void scrollToTop() {
        notificationRecycler.smoothScrollToPosition(0);
    }

    private void setLayout() {
        notificationUpperBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToTop();
            }
        });

        notificationRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent);
        notificationRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNotifications();
            }
        });
    }

    private void refreshNotifications() {
        getNotifications();
        // The event is sent as soon as the request is queued, whatever the request's outcome.
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("refresh_notification");
    }

    /** Set recycler view */
    private void setRecycler() {
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        notificationRecycler.setLayoutManager(linearLayoutManager);
        // Make Adapter with empty list
        notificationAdapter = new NotificationAdapter(getActivity(), notifications, notificationRecycler);
        notificationRecycler.setAdapter(notificationAdapter);
        notificationAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With no older page no placeholder is added, so the request callbacks never have
                // a row to remove.
                if (!notificationHasBefore) return;
                // The null entry is the loading row; getMoreNotifications removes the last card on
                // success, on JSON failure and on network error.
                notificationAdapter.notificationCards.add(null);
                notificationAdapter.notifyItemInserted(notificationAdapter.notificationCards.size() - 1);
                getMoreNotifications();
            }
        });

        notificationRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Summing every dy gives the absolute scroll offset, which updateHeight maps onto
                // the scroll bar.
                recyclerCurrentHeight += dy;
                updateHeight(recyclerCurrentHeight, notificationAdapter.getRecyclerHeight());
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void updateHeight(int currentHeight, int fullHeight) {
        // getResources needs an attached fragment, and scroll or network callbacks can arrive
        // after detaching.
        if (!isAdded()) return;
        // The travel available to the scroll bar is the refresh layout's height minus the top
        // padding and the bar's own length.
        paddingLayoutHeight = notificationRefreshLayout.getHeight()
                - getResources().getDimensionPixelSize(R.dimen.notification_bar_top_padding)
                - getResources().getDimensionPixelSize(R.dimen.selected_bar_length);
        // Clamping keeps the padding inside the track: for a full height of 1200, an offset of
        // 1500 becomes 1200 and an offset of -40 becomes 0.
        if (currentHeight > fullHeight) currentHeight = fullHeight;
        if (currentHeight < 0) currentHeight = 0;
        // The padding grows in proportion to the offset: with 1000 px of travel, an offset of 300
        // in a 1200 px list gives 1000 * 300 / 1200 = 250 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) ((float) paddingLayoutHeight * currentHeight / fullHeight));
        notificationBarPadding.setLayoutParams(lp);
    }

    /** Change dataset int recycler view */
    private void changeDataSet(ArrayList<Notification> dataSet) {
        // Every caller passes the notifications field itself, so this assignment keeps the same
        // list.
        notifications = dataSet;
        notificationRecycler.setVisibility(View.VISIBLE);
        notificationProgressBar.setVisibility(View.INVISIBLE);
        notificationLoadFailedLayout.setVisibility(View.INVISIBLE);

        // An empty page shows the "none" layout and hides the scroll bar; otherwise the reverse.
        if (dataSet.size() == 0) {
            notificationNoneLayout.setVisibility(View.VISIBLE);
            notificationScrollBar.setVisibility(View.INVISIBLE);
        } else {
            notificationNoneLayout.setVisibility(View.INVISIBLE);
            notificationScrollBar.setVisibility(View.VISIBLE);
        }
        // hasMore mirrors the latest has_before before the adapter receives the new data.
        notificationAdapter.hasMore = notificationHasBefore;
        notificationAdapter.changeDataSet(dataSet);
        // The content height may have changed, so the scroll bar is resynced to the current
        // offset.
        updateHeight(recyclerCurrentHeight, notificationAdapter.getRecyclerHeight());
        updateNotificationIcon(hasNewNotification());
    }

    /** Update selected navigation icon */
    private void updateNotificationIcon(boolean isNew) {
        if (getActivity() == null) return;
        String className = getActivity().getClass().getSimpleName();
        // Hosts are matched by simple class name, so only those two activities get the icon update
        // and any other host is ignored.
        if (className.equals(MainActivity.class.getSimpleName())) {
            ((MainActivity) getActivity()).updateNotification(isNew);
        } else if (className.equals(StackedActivity.class.getSimpleName())) {
            ((StackedActivity) getActivity()).updateNotification(isNew);
        }
    }

    /**
     * Clears the icon regardless of the loaded data, for callers outside this fragment.
     */
    public void removeNotificationIcon() {
        if (getActivity() == null) return;
        String className = getActivity().getClass().getSimpleName();
        if (className.equals(MainActivity.class.getSimpleName())) {
            ((MainActivity) getActivity()).updateNotification(false);
        } else if (className.equals(StackedActivity.class.getSimpleName())) {
            ((StackedActivity) getActivity()).updateNotification(false);
        }
    }

    /** Returns whether newest notification is not checked yet or not */
    private boolean hasNewNotification() {
        if (notifications.size() > 0) {
            // Only the newest (first) notification decides the icon; an empty list yields false.
            return notifications.get(0).isNew;
        }
        return false;
    }

    /** Show the load failure screen */
    private void failedToLoad() {
        // The failure screen replaces the list, the empty state, the scroll bar and the spinner.
        notificationNoneLayout.setVisibility(View.INVISIBLE);
        notificationRecycler.setVisibility(View.INVISIBLE);
        notificationScrollBar.setVisibility(View.INVISIBLE);
        notificationProgressBar.setVisibility(View.INVISIBLE);
        notificationLoadFailedLayout.setVisibility(View.VISIBLE);
    }

    /** Get notification data from server */
    private void getNotifications() {
        // The shared list is emptied before the request, so a first load or refresh always
        // rebuilds from the first page.
        notifications.clear();
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(),
                Request.Method.GET, "http://server.example/" + NOTIFICATION_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // Each key is read only when present and non-null; otherwise the value from an
                    // earlier response is kept.
                    if (responseObject.has("total_count") && !responseObject.isNull("total_count")) {
                        notificationCount = responseObject.getInt("total_count");
                    }
                    if (responseObject.has("has_before") && !responseObject.isNull("has_before")) {
                        notificationHasBefore = responseObject.getBoolean("has_before");
                    }
                    if (responseObject.has("has_after") && !responseObject.isNull("has_after")) {
                        notificationHasAfter = responseObject.getBoolean("has_after");
                    }
                    if (responseObject.has("first_id") && !responseObject.isNull("first_id")) {
                        notificationFirstId = responseObject.getInt("first_id");
                    }
                    if (responseObject.has("last_id") && !responseObject.isNull("last_id")) {
                        notificationLastId = responseObject.getInt("last_id");
                    }
                    // paginationUrl is replaced only when older items exist; for example, a
                    // last_id of 120 makes the next request use cursor 120.
                    if (notificationHasBefore) paginationUrl = "http://server.example/" + NOTIFICATION_URL + CURSOR_ID_URL + notificationLastId;

                    // A missing "data" array throws JSONException, which shows the failure screen.
                    JSONArray jsonArray = responseObject.getJSONArray("data");
                    Notification temp_notification;
                    for(int i = 0; i<jsonArray.length(); i++) {
                        temp_notification = JsonParser.getNotification(jsonArray.getJSONObject(i));
                        notifications.add(temp_notification);
                    }
                    changeDataSet(notifications);
                } catch(JSONException e) {
                    e.printStackTrace();
                    failedToLoad();
                }
                // Runs after both a successful parse and a JSON failure, ending the adapter's
                // loading state and the refresh spinner.
                notificationAdapter.setLoaded();
                notificationRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getString and the toast need an attached activity, so the message is skipped
                // when the fragment is detached.
                if (getActivity() != null) {
                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                }
                notificationAdapter.setLoaded();
                notificationRefreshLayout.setRefreshing(false);
                failedToLoad();
            }
        }));
    }

    /** Get more notification data by embedded url from server */
    private void getMoreNotifications() {
        // paginationUrl is set by an earlier response with has_before true; the onLoadMore guard
        // keeps this call from running otherwise.
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(),
                Request.Method.GET, paginationUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.has("total_count") && !responseObject.isNull("total_count")) {
                        notificationCount = responseObject.getInt("total_count");
                    }
                    if (responseObject.has("has_before") && !responseObject.isNull("has_before")) {
                        notificationHasBefore = responseObject.getBoolean("has_before");
                    }
                    if (responseObject.has("has_after") && !responseObject.isNull("has_after")) {
                        notificationHasAfter = responseObject.getBoolean("has_after");
                    }
                    if (responseObject.has("first_id") && !responseObject.isNull("first_id")) {
                        notificationFirstId = responseObject.getInt("first_id");
                    }
                    if (responseObject.has("last_id") && !responseObject.isNull("last_id")) {
                        notificationLastId = responseObject.getInt("last_id");
                    }
                    // The same key handling as the first page, so the cursor moves on to this
                    // page's last_id for the next load-more.
                    if (notificationHasBefore) paginationUrl = "http://server.example/" + NOTIFICATION_URL + CURSOR_ID_URL + notificationLastId;

                    // The placeholder is removed only after "data" parses; a failure before this
                    // point is handled by the catch, which removes it there.
                    JSONArray jsonArray = responseObject.getJSONArray("data");
                    // Remove the loading item
                    notificationAdapter.notificationCards.remove(notificationAdapter.notificationCards.size() - 1);
                    // After removal, the size equals the placeholder's old index, which is the
                    // position notifyItemRemoved needs.
                    notificationAdapter.notifyItemRemoved(notificationAdapter.notificationCards.size());
                    // Get more data
                    int currentSize = notifications.size();
                    int limitSize = currentSize + jsonArray.length();
                    // i runs past currentSize only to derive indexes: with 20 items and 10 new, i
                    // goes 21 to 30 and reads array entries 0 to 9.
                    for (int i = currentSize + 1; i <= limitSize; i++) {
                        Notification newNotification = JsonParser.getNotification(jsonArray.getJSONObject(i - currentSize - 1));
                        notifications.add(newNotification);
                    }
                    // Passing the combined list recomputes the empty state, the scroll bar and the
                    // icon for all pages.
                    changeDataSet(notifications);

                } catch(JSONException e) {
                    e.printStackTrace();
                    // Remove the loading item
                    notificationAdapter.notificationCards.remove(notificationAdapter.notificationCards.size() - 1);
                    notificationAdapter.notifyItemRemoved(notificationAdapter.notificationCards.size());
                }
                notificationAdapter.setLoaded();
                notificationRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) {
                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                }
                // Remove the loading item
                notificationAdapter.notificationCards.remove(notificationAdapter.notificationCards.size() - 1);
                notificationAdapter.notifyItemRemoved(notificationAdapter.notificationCards.size());
                notificationAdapter.setLoaded();
                notificationRefreshLayout.setRefreshing(false);
            }
        }));
    }
}
