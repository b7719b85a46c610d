/*
 * Lists users for the subscribers or subscribing view of a profile: a count header at position 0,
 * then one card per user, each with a button to subscribe or unsubscribe. The constructor wraps
 * the given users into userList and installs a scroll listener that calls the load-more listener
 * near the end; the caller must call setLoaded after each page. Subscribing posts JSON through the
 * shared Volley queue, and unsubscribing sends an OkHttp DELETE. On a true status, both update the
 * user's subs_state, patch every matching entry in userList, tell the owning
 * SubscribeUserListFragment, and rebind the list.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.fragment.SubscribeUserListFragment;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.User;
import com.callerix.magg.view.OnLoadMoreListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeUserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    public static final int USER_CARD_TYPE = 0;
    public static final int TITLE_CARD_TYPE = 1;
    public static final int LOAD_MORE_TYPE = 2;

    private Activity activity;
    private Fragment fragment;
    private Context context;
    /**
     * Compared with SubscribeUserListFragment.SUBSCRIBERS_TYPE and SUBSCRIBING_TYPE to pick the
     * header text; any other value leaves the header text as inflated.
     */
    private int type;
    /**
     * Users as given by the caller; the adapter renders userList, which init builds from this
     * list.
     */
    public ArrayList<User> users;
    /**
     * What the adapter renders: index 0 is the header entry and index i + 1 holds users[i]. A null
     * entry would render as the load-more card, though init never adds one.
     */
    public ArrayList<SubscribeUser> userList = new ArrayList<>();
    private int userId;
    /**
     * Total shown in the header. It is set by the caller, not counted from the list, so it can
     * exceed the number of loaded cards.
     */
    public int userCount;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * True from the moment a page is requested until setLoaded is called; while true, further
     * scrolling requests nothing.
     */
    private boolean loading;
    /**
     * Set by the caller; while false the scroll listener returns at once.
     */
    public boolean hasMore = false;
    private int lastVisibleItem, totalItemCount;
    /**
     * How close to the end, in rows, the last fully visible row may get before the next page is
     * requested.
     */
    private int visibleThreshold = 5;

    /**
     * Lets the header share the list with user rows: the header entry has isTitle true and a null
     * user.
     */
    private class SubscribeUser {
        private User user;
        private boolean isTitle = false;

        public SubscribeUser(User user, boolean isTitle) {
            this.user = user;
            this.isTitle = isTitle;
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout userCardLayout;
        private CircleImageView userCardProfileImage;
        private TextView userCardUsername;
        private TextView userCardAbout;
        private ImageView userCardSubscribeBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            userCardLayout = itemView.findViewById(R.id.userCardLayout);
            userCardProfileImage = itemView.findViewById(R.id.userCardProfileImage);
            userCardUsername = itemView.findViewById(R.id.userCardUsername);
            userCardAbout = itemView.findViewById(R.id.userCardAbout);
            userCardSubscribeBtn = itemView.findViewById(R.id.userCardSubscribeBtn);
        }
    }

    private class TitleHolder extends RecyclerView.ViewHolder {
        private TextView userCardTitleCount;
        private TextView userCardTitleText;

        public TitleHolder(View itemView) {
            super(itemView);
            userCardTitleCount = itemView.findViewById(R.id.userCardTitleCount);
            userCardTitleText = itemView.findViewById(R.id.userCardTitleText);
        }
    }

    private class LoadMoreHolder extends RecyclerView.ViewHolder {
        private LinearLayout userCardLayout;

        public LoadMoreHolder(View itemView) {
            super(itemView);
            userCardLayout = itemView.findViewById(R.id.userCardLayout);
        }
    }

    /**
     * Infinite scrolling is only wired when the layout manager is a LinearLayoutManager or a
     * subclass of it. Otherwise the list still renders but the load-more listener is never called.
     */
    public SubscribeUserListAdapter(Activity activity, Fragment fragment, Context context, ArrayList<User> users, int type, int userId, int userCount, RecyclerView recyclerView) {
        this.activity = activity;
        this.fragment = fragment;
        this.context = context;
        this.users = users;
        this.type = type;
        this.userId = userId;
        this.userCount = userCount;
        init(users);

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            if (!hasMore) return;
                            // Example: with 20 items and the last fully visible row at index 15,
                            // 20 <= 15 + 5, so a page is requested; at index 14 it is not. If no
                            // row is fully visible the index is -1, which triggers only when there
                            // are 4 or fewer items.
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // Close to the end of the list: request the next page
                                if (onLoadMoreListener!=null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                // loading is set even when no listener is registered, so nothing
                                // more is requested until setLoaded is called.
                                loading = true;
                            }
                        }
                    });
        }
    }

    /**
     * Clears and refills userList in place, so the public reference stays the same object. The
     * header is always re-added first, so an empty user list still shows the header with
     * userCount.
     */
    private void init(ArrayList<User> users) {
        userList.clear();
        userList.add(new SubscribeUser(null, true));
        for (int i = 0; i < users.size(); i++) {
            userList.add(new SubscribeUser(users.get(i), false));
        }
    }

    /**
     * Must be called after each load-more finishes, or the scroll listener will never request
     * another page.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        SubscribeUser user = userList.get(position);
        if (user == null)
            return LOAD_MORE_TYPE;
        else if (user.isTitle)
            return TITLE_CARD_TYPE;
        else
            return USER_CARD_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TITLE_CARD_TYPE:
                View featuredView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_list_title,
                        parent, false);
                return new TitleHolder(featuredView);
            case USER_CARD_TYPE:
                View postView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_list,
                        parent, false);
                return new ViewHolder(postView);
            case LOAD_MORE_TYPE:
                View loadMoreView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_load_more,
                        parent, false);
                return new LoadMoreHolder(loadMoreView);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final SubscribeUser listItem = userList.get(position);

        // Load-more rows have no case here, so their layout is shown as inflated.
        switch (holder.getItemViewType()) {
            case TITLE_CARD_TYPE:
                TitleHolder titleHolder = (TitleHolder)holder;

                titleHolder.userCardTitleCount.setText(String.valueOf(userCount));
                switch (type) {
                    case SubscribeUserListFragment.SUBSCRIBERS_TYPE:
                        titleHolder.userCardTitleText.setText(context.getString(R.string.subscribers));
                        break;
                    case SubscribeUserListFragment.SUBSCRIBING_TYPE:
                        titleHolder.userCardTitleText.setText(context.getString(R.string.subscribing));
                        break;
                }

                break;
            case USER_CARD_TYPE:
                ViewHolder viewHolder = (ViewHolder)holder;

                final User user = listItem.user;
                Glide.with(context).load(user.profile_image)
                        .into(viewHolder.userCardProfileImage);
                viewHolder.userCardUsername.setText(user.username);
                viewHolder.userCardAbout.setText(user.about);
                // The viewer's own card hides the button with INVISIBLE rather than GONE, so it
                // keeps its space in the layout.
                if (InfoSaver.getInstance(context).isUserMe(user)) {
                    viewHolder.userCardSubscribeBtn.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.userCardSubscribeBtn.setVisibility(View.VISIBLE);
                }
                // subs_state 0: not subscribed, 1: subscribed, 2: request pending
                if (user.subs_state == 0) {
                    viewHolder.userCardSubscribeBtn.setImageResource(R.drawable.btn_subscribe);
                } else if (user.subs_state == 1) {
                    viewHolder.userCardSubscribeBtn.setImageResource(R.drawable.btn_unsubscribe);
                } else if (user.subs_state == 2) {
                    viewHolder.userCardSubscribeBtn.setImageResource(R.drawable.btn_pending);
                }

                // Listeners are reset on every bind and capture this row's User object, so the
                // requests below change the same object that userList holds.
                viewHolder.userCardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToUser(user);
                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("go_user_from_subscribe_list");

                    }
                });
                viewHolder.userCardSubscribeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A pending request (2) is cancelled through the same unsubscribe call as
                        // an active subscription; any other state does nothing on tap.
                        if (user.subs_state == 0) {
                            subscribeUser(user);
                        } else if (user.subs_state == 1
                                || user.subs_state == 2) {
                            unsubscribeUser(user);
                        }
                    }
                });

                break;
        }
    }

    /**
     * Opens the profile screen for this user without a transition animation. The tab extra comes
     * from the owning fragment, or is 3 when there is none.
     */
    private void goToUser(User user) {
        Intent intent = new Intent(context, StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.PROFILE_TYPE);
        intent.putExtra("magg activated tab tag", getCurrentTab());
        intent.putExtra("magg user tag", user);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    private void subscribeUser(final User user) {

        // The body is {"r_user_id": id}; if building it throws, no request is sent.
        JSONObject jsonBody = new JSONObject();
        final String requestBody;
        try {
            jsonBody.put("r_user_id", user.id);
            requestBody = jsonBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        MaggSingleton.getInstance(context).getRequestQueue().add(new HeaderStringRequest(context,
                com.android.volley.Request.Method.POST, "https://api-server.example/api/subscribe",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = null;
                        // Volley delivers this on the main thread, so the list and views are
                        // updated directly. A missing or null status counts as false, and a false
                        // status changes nothing and shows no message.
                        try {
                            jsonObject = new JSONObject(response);
                            boolean status = false;
                            if (jsonObject.has("status") && !jsonObject.isNull("status")) {
                                status = jsonObject.getBoolean("status");
                            }
                            if (status) {
                                // Level 1 users need to approve the request first
                                if (user.level == 1) {
                                    user.subs_state = 2;
                                    String toastMsg = context.getString(R.string.subscribe_requested) + user.username;
                                    if (activity!=null)
                                        PhoneController.makeToast(activity, toastMsg, Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    user.subscribers_cnt++;
                                    user.subs_state = 1;
                                    String toastMsg = context.getString(R.string.subscribe_done) + user.username;
                                    if (activity!=null)
                                        PhoneController.makeToast(activity, toastMsg, Toast.LENGTH_SHORT).show();
                                }

                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("subscribe_user_from_subscribe_list");
                                // Passes the new state so every copy of this user in the list, and
                                // the fragment, match it.
                                updateUserSubscription(user, user.subs_state);
                            }

                        } catch (JSONException e) {
                            // A response that is not valid JSON shows the generic error toast and
                            // leaves the user's state as it was.
                            if (activity!=null)
                                PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors only show a toast; no state changes.
                        if (activity!=null)
                            PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                    }
                }
        ){
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Sends the JSON string as UTF-8 bytes, with the JSON content type set below, in
                // place of the base request's body and type.
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        });
    }

    private void unsubscribeUser(final User user) {

        // Uses a separate OkHttpClient instead of the Volley queue, with the stored token as a
        // Bearer header and r_user_id as a form body on a DELETE.
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("r_user_id", String.valueOf(user.id))
                .build();
        client.newCall(new Request.Builder()
                .url("https://api-server.example/api/subscribe")
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(context).getToken())
                .delete(body)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (activity!=null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    // A null body, or a false or missing status, ends here with no message and no
                    // state change.
                    if (responseBody!=null) {
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        boolean status = false;
                        if (jsonObject.has("status") && !jsonObject.isNull("status")) {
                            status = jsonObject.getBoolean("status");
                        }

                        if (status) {
                            // State changes happen only inside this posted block, so they are
                            // skipped when activity is null.
                            if (activity!=null) activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only an active subscription lowers the count, clamped at 0
                                    // (0 - 1 becomes 0); cancelling a pending request (2) leaves
                                    // the count alone. In both cases the state ends at 0.
                                    if (user.subs_state == 1) {
                                        user.subscribers_cnt--;
                                        if (user.subscribers_cnt< 0) user.subscribers_cnt = 0;
                                        String toastMsg = context.getString(R.string.unsubscribe_done) + user.username;
                                        if (activity!=null)
                                            PhoneController.makeToast(activity, toastMsg, Toast.LENGTH_SHORT).show();
                                    }
                                    else if (user.subs_state == 2) {
                                        String toastMsg = context.getString(R.string.unsubscribe_done) + user.username;
                                        if (activity!=null)
                                            PhoneController.makeToast(activity, toastMsg, Toast.LENGTH_SHORT).show();
                                    }
                                    user.subs_state = 0;

                                    FirebaseLogEvent.getInstance(context).sendFirebaseEvent("unsubscribe_user_from_subscribe_list");

                                    updateUserSubscription(user, user.subs_state);

                                }
                            });
                        }
                    }

                } catch (JSONException e) {
                    // Reached when the body is not valid JSON; shows the generic error toast.
                    if (activity!=null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Matches by user code, not object identity, so every row for the same user is updated; the
     * header entry is skipped because its user is null. The fragment is synced before the rebind.
     */
    private void updateUserSubscription(User user, int subscribeStateActivated) {
        for (int i = 0; i < userList.size(); i++) {
            SubscribeUser subscribeUser = userList.get(i);
            if (subscribeUser!=null && subscribeUser.user!=null && subscribeUser.user.code.equals(user.code)) {
                subscribeUser.user.subs_state = subscribeStateActivated;
            }
        }

        syncSubscribeData(user, subscribeStateActivated);

        notifyDataSetChanged();
    }

    /**
     * The fragment must be a SubscribeUserListFragment. This runs after every successful subscribe
     * or unsubscribe.
     */
    private void syncSubscribeData(User user, int subscribeStateActivated) {
        ((SubscribeUserListFragment)fragment).syncUserSubscription(user, subscribeStateActivated);
    }

    private boolean isUserMe() {
        return userId==InfoSaver.getInstance(context).getUser().id;
    }

    /**
     * With no fragment the tab value is 3; otherwise the fragment supplies it.
     */
    private int getCurrentTab() {
        if (fragment==null) return 3;
        return ((SubscribeUserListFragment)fragment).getCurrentTab();
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Replaces the users and rebuilds userList with a fresh header. hasMore, loading and userCount
     * are left for the caller to set.
     */
    public void changeDataSet(ArrayList<User> users){
        this.users = users;
        init(users);
        notifyDataSetChanged();
    }
}
