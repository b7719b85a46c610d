/*
 * Lists blocked users in a RecyclerView, where a null entry in the list stands for a loading row.
 * A scroll listener asks the OnLoadMoreListener for the next page when the end comes near, and the
 * loading flag blocks repeat requests until setLoaded is called. Tapping a user's unblock button
 * sends a DELETE request with the user's id. When the response reports success, that user is
 * removed from the list and the shortened list is handed to BlockedUserActivity.changeDataSet on
 * the UI thread.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.BlockedUserActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.object.User;
import com.callerix.magg.view.OnLoadMoreListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Activity activity;
    /**
     * Shared, not copied: removals in updateUnblockUser change the caller's list too. Null entries
     * become load-more rows.
     */
    public ArrayList<User> users;

    /**
     * Relative endpoint path, appended to the base address in unblockUser.
     */
    public final static String BLOCK_USER_URL = "api/block_user";
    public final static int USER_TYPE = 0;
    public final static int LOAD_MORE_TYPE = 1;

    public BlockedUserAdapter(Activity activity, ArrayList<User> users, RecyclerView recyclerView) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.users = users;

        // Paging only works with a LinearLayoutManager; with any other layout manager no scroll
        // listener is added.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // hasMore starts false, so nothing loads until the owner sets it true.
                    if (!hasMore)
                        return;

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // Triggers when the last fully visible position is within visibleThreshold of
                    // the end, e.g. 20 items with position 15 fully visible gives 20 <= 15 + 5,
                    // which asks for more.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null)
                            onLoadMoreListener.onLoadMore();
                        // Set even with no listener attached; stays true until the owner calls
                        // setLoaded after adding the next page.
                        loading = true;
                    }
                }
            });
        }
    }

    private OnLoadMoreListener onLoadMoreListener;
    private boolean loading;
    /**
     * How many rows before the end the next page is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    public boolean hasMore = false;

    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the load-more row; any other entry is a user row.
        User user = users.get(position);
        if (user == null)
            return LOAD_MORE_TYPE;
        else
            return USER_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case LOAD_MORE_TYPE:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_load_more, parent, false);
                return new LoadMoreHolder(view);
            case USER_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_blocked_user_list, parent, false);
                return new ViewHolder(view);
            default:
                // Only the two view types above occur, since getItemViewType returns nothing else.
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int position) {
        final User user = users.get(position);

        // Load-more rows need no binding; user is null for them and is not read.
        if (viewHolder.getItemViewType() == USER_TYPE) {
            final ViewHolder holder = (ViewHolder) viewHolder;
            Glide.with(context).load(user.profile_image).into(holder.userCardProfileImage);
            holder.userCardUsername.setText(user.username);
            holder.userCardAbout.setText(user.about);

            holder.userCardUnblockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unblockUser(user);
                    // Dims the button at once as feedback; the row is only removed once the server
                    // reports success.
                    holder.userCardUnblockBtn.setAlpha(0.3f);
                }
            });
        }
    }

    private void unblockUser(final User user) {
        OkHttpClient client = new OkHttpClient();
        // Sends the user's numeric id as form field b_user_id in the body of a DELETE request,
        // with the saved token as a bearer token.
        FormBody formBody = new FormBody.Builder()
                .add("b_user_id", String.valueOf(user.id))
                .build();

        Request.Builder builder = new Request.Builder()
                .url("http://api.example/" + BLOCK_USER_URL)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(context).getToken())
                .delete(formBody);

        // Runs asynchronously; the callbacks arrive on an OkHttp worker thread, not the UI thread.
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        JSONObject jsonRoot = new JSONObject(body.string());
                        // Success needs a "status" key that is present, not null and true;
                        // anything else leaves the list unchanged.
                        boolean isSucceed = jsonRoot.has("status") && !jsonRoot.isNull("status") && jsonRoot.getBoolean("status");
                        if (isSucceed)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUnblockUser(user);
                                }
                            });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    private void updateUnblockUser(User user) {
        // Matches by code, not by object identity or id, removes only the first match and then
        // stops.
        for (int i = 0; i < users.size(); i++)
            if (users.get(i).code.equals(user.code)) {
                users.remove(i);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BlockedUserActivity)activity).changeDataSet(users);
                    }
                });
                return;
            }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void changeDataSet(ArrayList<User> users) {
        // Replaces the list reference and redraws every row.
        this.users = users;
        notifyDataSetChanged();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout userCardLayout;
        private CircleImageView userCardProfileImage;
        private TextView userCardUsername;
        private TextView userCardAbout;
        private TextView userCardUnblockBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            userCardLayout = itemView.findViewById(R.id.userCardLayout);
            userCardProfileImage = itemView.findViewById(R.id.userCardProfileImage);
            userCardUsername = itemView.findViewById(R.id.userCardUsername);
            userCardAbout = itemView.findViewById(R.id.userCardAbout);
            userCardUnblockBtn = itemView.findViewById(R.id.userCardUnblockBtn);
        }
    }

    /**
     * Holder for the loading row; it carries no user data.
     */
    private class LoadMoreHolder extends RecyclerView.ViewHolder {

        private LinearLayout userCardLayout;

        public LoadMoreHolder(View itemView) {
            super(itemView);
            userCardLayout = itemView.findViewById(R.id.userCardLayout);
        }
    }
}
