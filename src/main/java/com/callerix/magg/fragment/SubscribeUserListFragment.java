/*
 * Shows a paged list of the users who subscribe to, or are subscribed to by, one user, chosen by
 * the type passed to newInstance. onCreate reads the arguments, and onCreateView wires the views
 * and adapter, then fetches the first page. Swipe-to-refresh fetches the first page again, and
 * reaching the last bound row appends older pages through a cursor built from the server's
 * last_id. Subscription changes go up to the parent fragment and come back through
 * updateUserSubscription, which patches the list and the shown count. requestGeneration lets page
 * responses that were started before a refresh be ignored.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.callerix.magg.adapter.SubscribeUserListAdapter;
import com.callerix.magg.function.InfoSaver;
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

public class SubscribeUserListFragment extends Fragment {
  public final static String SUBSCRIBE_TYPE_TAG = "magg subscribe type tag";
  public final static String USER_ID_TAG = "magg user id tag";
  public final static String USER_COUNT_TAG = "magg user count tag";

  // subscribe urls
  public final static String SUBSCRIBE_USER_URL = "api/subscribe";
  /**
   * The URL pieces are joined by getUrl and the pagination code, so the leading '?' or '&' in each
   * must stay as written to form a valid query string.
   */
  public final static String USER_ID_URL = "&user_id=";
  public final static String SUBSCRIBERS_URL = "?type=subscribers";
  public final static String SUBSCRIBING_URL = "?type=subscribings";
  public final static String CURSOR_ID_URL = "&direction=before&cursor_id=";

  /**
   * Only these two values change the query in getUrl; any other type adds no type parameter.
   */
  public final static int SUBSCRIBERS_TYPE = 0;
  public final static int SUBSCRIBING_TYPE = 1;

  private View view;
  private RecyclerView subscribeUserRecycler;
  private ProgressBar subscribeUserProgressBar;
  private LinearLayout subscribeUserNoneLayout;
  private SwipeRefreshLayout subscribeUserRefreshLayout;
  private SubscribeUserListAdapter subscribeUserListAdapter;

  private int userId;
  private int type;
  /**
   * Holds the rows loaded so far; getUsers clears it and getMoreUsers appends to it, so every page
   * ends up in one list.
   */
  private ArrayList<User> users = new ArrayList<>();
  /**
   * Taken from the server's has_before flag; it decides whether load-more sends a request and
   * whether the adapter is told more rows exist.
   */
  private boolean userHasBefore;
  private boolean userHasAfter;
  private int userFirstId;
  private int userLastId;
  /**
   * Request URL for the next older page; it is rebuilt only when has_before is true, so otherwise
   * it keeps its previous value.
   */
  private String paginationUrl;
  private int userCount = 0;
  /**
   * Bumped on every full reload; a load-more request records it and drops its response if a reload
   * started since.
   */
  private int requestGeneration = 0;

  /**
   * Packs the three values into the argument bundle so the fragment can read them again when the
   * system recreates it.
   */
  public static SubscribeUserListFragment newInstance(int userId, int type, int userCount) {
    SubscribeUserListFragment fragment = new SubscribeUserListFragment();
    Bundle args = new Bundle();
    args.putInt(USER_ID_TAG, userId);
    args.putInt(SUBSCRIBE_TYPE_TAG, type);
    args.putInt(USER_COUNT_TAG, userCount);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Without arguments the fields keep their defaults, so userId is 0 and type is 0, which equals
    // SUBSCRIBERS_TYPE.
    if (getArguments() != null) {
      userId = getArguments().getInt(USER_ID_TAG);
      type = getArguments().getInt(SUBSCRIBE_TYPE_TAG);
      userCount = getArguments().getInt(USER_COUNT_TAG);

    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_subscribe_user_list, container, false);

    // recycler
    subscribeUserNoneLayout = view.findViewById(R.id.subscribeUserNoneLayout);
    subscribeUserRefreshLayout = view.findViewById(R.id.subscribeUserRefreshLayout);
    subscribeUserRecycler = view.findViewById(R.id.subscribeUserRecycler);
    subscribeUserProgressBar = view.findViewById(R.id.subscribeUserProgressBar);

    // setRecycler must run before getUsers, because the response handlers call into
    // subscribeUserListAdapter.
    setLayout();
    setRecycler();
    getUsers();

    return view;
  }

  private void setLayout() {
    subscribeUserRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent);
    subscribeUserRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        getUsers();
      }
    });
  }

  private void setRecycler() {
    subscribeUserRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    subscribeUserListAdapter = new SubscribeUserListAdapter(getActivity(), this, getContext(), users, type, userId, userCount, subscribeUserRecycler);
    subscribeUserRecycler.setAdapter(subscribeUserListAdapter);

    // setOnLoadMoreListener is called when the last object of the user list has been bound
    subscribeUserListAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
      @Override
      public void onLoadMore() {
        // With no older page left, nothing is added or requested, so the list keeps no spinner
        // row.
        if (!userHasBefore) return;
        // add progress bar
        subscribeUserListAdapter.userList.add(null);
        subscribeUserListAdapter.notifyItemInserted(subscribeUserListAdapter.userList.size() - 1);
        getMoreUsers();
      }
    });
  }

  /**
   * Shows the list, hides the spinner, and shows the empty layout when there are zero rows. It
   * then pushes the paging flag, count and rows into the adapter.
   */
  private void changeDataSet(ArrayList<User> data) {
    // set variables
    users = data;
    subscribeUserRecycler.setVisibility(View.VISIBLE);
    subscribeUserProgressBar.setVisibility(View.INVISIBLE);

    // show none_user_layout
    if (data.size() == 0) subscribeUserNoneLayout.setVisibility(View.VISIBLE);
    else subscribeUserNoneLayout.setVisibility(View.INVISIBLE);

    subscribeUserListAdapter.hasMore = userHasBefore;
    subscribeUserListAdapter.userCount = userCount;
    subscribeUserListAdapter.changeDataSet(data);
  }

  /**
   * Passes the change to the parent, which is expected to be a SubscribeUserFragment; without a
   * parent fragment the change goes nowhere.
   */
  public void syncUserSubscription(User user, int subsState) {
    if (getParentFragment() == null) return;
    ((SubscribeUserFragment) getParentFragment()).syncUserSubscription(user, subsState);
  }

  /**
   * Users are matched by code. A match updates subs_state in place, and the count changes only
   * when this is the signed-in user's own subscribing list: +1 for state 1, -1 for state 0.
   */
  public void updateUserSubscription(User user, int subsState) {
    for (int i = 0; i < users.size(); i++) {
      User compare = users.get(i);
      if (compare.code.equals(user.code)) {
        // update item
        compare.subs_state = subsState;

        if (isUserMe() && type == SUBSCRIBING_TYPE) {
          // add count
          if (subsState == 1) userCount++;
            // remove count
          else if (subsState == 0) userCount--;
        }

        changeDataSet(users);
        return;
      }
    }

    // add subscribe object
    if (isUserMe() && (type == SUBSCRIBING_TYPE) && (subsState == 1)) {
      users.add(0, user);

      // add count
      userCount++;

      changeDataSet(users);
    }
  }

  /**
   * Compares against the signed-in user stored by InfoSaver, so this fragment knows whether it is
   * showing the device owner's own lists.
   */
  private boolean isUserMe() {
    return userId == InfoSaver.getInstance(getContext()).getUser().id;
  }

  private void failedToLoad() {
    subscribeUserNoneLayout.setVisibility(View.VISIBLE);
    subscribeUserRecycler.setVisibility(View.INVISIBLE);
    subscribeUserProgressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Example: for type SUBSCRIBERS_TYPE and userId 7 the path part becomes
   * api/subscribe?type=subscribers&user_id=7.
   */
  private String getUrl() {
    String url = "https://server.example/" + SUBSCRIBE_USER_URL;
    if (type == SUBSCRIBERS_TYPE) {
      url += SUBSCRIBERS_URL;
    } else if (type == SUBSCRIBING_TYPE) {
      url += SUBSCRIBING_URL;
    }
    url += USER_ID_URL + userId;
    return url;
  }

  /**
   * Reloads from the first page. Bumping requestGeneration first makes any load-more still in
   * flight discard its result.
   */
  private void getUsers() {
    requestGeneration++;
    users.clear();
    String url = getUrl();

    HeaderStringRequest stringRequest = new HeaderStringRequest(getContext(), Request.Method.GET, url,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              JSONObject object = new JSONObject(response);

              // Each paging field is overwritten only when the key exists and is not null;
              // otherwise the value from the previous page stays.
              if (object.has("total_count") && !object.isNull("total_count")) userCount = object.getInt("total_count");
              if (object.has("has_before") && !object.isNull("has_before")) userHasBefore = object.getBoolean("has_before");
              if (object.has("has_after") && !object.isNull("has_after")) userHasAfter = object.getBoolean("has_after");
              if (object.has("first_id") && !object.isNull("first_id")) userFirstId = object.getInt("first_id");
              if (object.has("last_id") && !object.isNull("last_id")) userLastId = object.getInt("last_id");

              // next pagination url
              if (userHasBefore) {
                // Example: userId 7, subscribing type, last_id 42 gives
                // ...?type=subscribings&user_id=7&direction=before&cursor_id=42.
                paginationUrl = getUrl() + CURSOR_ID_URL + userLastId;
              }

              // users
              JSONArray data = object.getJSONArray("data");
              for (int i = 0; i < data.length(); i++) {
                User newUser = JsonParser.getUser(data.getJSONObject(i));
                users.add(newUser);
              }

              changeDataSet(users);
            } catch (JSONException e) {
              e.printStackTrace();
              failedToLoad();
            }

            // Runs on both success and parse failure, so the adapter can ask for more again and
            // the refresh spinner stops.
            subscribeUserListAdapter.setLoaded();
            subscribeUserRefreshLayout.setRefreshing(false);
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (getActivity() != null) PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
        subscribeUserListAdapter.setLoaded();
        subscribeUserRefreshLayout.setRefreshing(false);
        failedToLoad();
      }
    });

    MaggSingleton.getInstance(getContext()).getRequestQueue().add(stringRequest);
  }

  /**
   * Fetches the page older than userLastId and appends it. It relies on paginationUrl having been
   * set by an earlier response that reported has_before.
   */
  private void getMoreUsers() {
    final int generation = requestGeneration;
    HeaderStringRequest stringRequest = new HeaderStringRequest(getContext(), Request.Method.GET, paginationUrl,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            if (generation != requestGeneration) return;
            try {
              JSONObject object = new JSONObject(response);

              if (object.has("total_count") && !object.isNull("total_count")) userCount = object.getInt("total_count");
              if (object.has("has_before") && !object.isNull("has_before")) userHasBefore = object.getBoolean("has_before");
              if (object.has("has_after") && !object.isNull("has_after")) userHasAfter = object.getBoolean("has_after");
              if (object.has("first_id") && !object.isNull("first_id")) userFirstId = object.getInt("first_id");
              if (object.has("last_id") && !object.isNull("last_id")) userLastId = object.getInt("last_id");

              // next pagination url
              if (userHasBefore) {
                paginationUrl = getUrl() + CURSOR_ID_URL + userLastId;
              }

              // remove progress bar
              JSONArray data = object.getJSONArray("data");
              // The loading row added in onLoadMore is the last entry, so it is removed before new
              // rows are appended.
              subscribeUserListAdapter.userList.remove(subscribeUserListAdapter.userList.size() - 1);
              subscribeUserListAdapter.notifyItemRemoved(subscribeUserListAdapter.userList.size());

              // users
              int first = users.size();
              int last = users.size() + data.length();
              for (int i = first + 1; i <= last; i++) {
                User newUser = JsonParser.getUser(data.getJSONObject(i - first - 1));
                users.add(newUser);
              }
              changeDataSet(users);
            } catch (JSONException e) {
              e.printStackTrace();
              // On a parse failure only the loading row is removed; the rows already loaded stay
              // on screen.
              subscribeUserListAdapter.userList.remove(subscribeUserListAdapter.userList.size() - 1);
              subscribeUserListAdapter.notifyItemRemoved(subscribeUserListAdapter.userList.size());
            }

            subscribeUserListAdapter.setLoaded();
            subscribeUserRefreshLayout.setRefreshing(false);
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (generation != requestGeneration) return;
        if (getActivity() != null) PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
        subscribeUserListAdapter.userList.remove(subscribeUserListAdapter.userList.size() - 1);
        subscribeUserListAdapter.notifyItemRemoved(subscribeUserListAdapter.userList.size());
        subscribeUserListAdapter.setLoaded();
        subscribeUserRefreshLayout.setRefreshing(false);
      }
    });

    MaggSingleton.getInstance(getContext()).getRequestQueue().add(stringRequest);
  }

  // scroll the list back to the top
  public void scrollToTop() {
    subscribeUserRecycler.smoothScrollToPosition(0);
  }

  /**
   * Asks the hosting activity for its current tab when it is MainActivity or StackedActivity;
   * otherwise, and with no activity, it returns 3.
   */
  public int getCurrentTab() {
    if (getActivity() == null) return 3;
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
