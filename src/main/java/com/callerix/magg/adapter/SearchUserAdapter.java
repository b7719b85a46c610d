/*
 * A vertical list adapter for users found by search. Each user row shows the profile image,
 * username and about text. Tapping a row opens StackedActivity on that user's profile. A null
 * entry in the list is shown as a load-more row with its own layout and no bound data.
 */
package com.callerix.magg.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SearchUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int USER_TYPE = 0;
    public static final int LOAD_MORE_TYPE = 1;

    private Context context;
    private ArrayList<User> users;

    public SearchUserAdapter(Context context, ArrayList<User> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry selects the load-more row; any other entry is a user row.
        return users.get(position) == null ? LOAD_MORE_TYPE : USER_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case USER_TYPE:
                View fragmentSearchCardUserViewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_list, parent, false);
                return new ViewHolder(fragmentSearchCardUserViewHolder);
            case LOAD_MORE_TYPE:
                View fragmentLoadMoreUserViewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_load_more, parent, false);
                // The load-more row uses its own layout and a holder that keeps no view
                // references.
                return new LoadMoreHolder(fragmentLoadMoreUserViewHolder);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final User user = users.get(position);
        switch (viewHolder.getItemViewType()) {
            case USER_TYPE:
                ViewHolder holder = (ViewHolder) viewHolder;
                Glide.with(context).load(user.profile_image).into(holder.userCardProfileImage);
                holder.userCardUsername.setText(user.username);
                holder.userCardAbout.setText(user.about);
                // The subscribe button in the shared card layout is always hidden in search
                // results.
                holder.userCardSubscribeBtn.setVisibility(View.GONE);
                holder.userCardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The user object bound for this row is captured for the click, so the
                        // profile opened is the one shown.
                        goToUser(user);
                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_user_search");
                    }
                });
                break;
            case LOAD_MORE_TYPE:
                //empty
                break;
        }
    }

    private void goToUser(User user) {
        Intent intent = new Intent(context, StackedActivity.class);
        // Opens the profile screen with tab index 1 and passes the whole User as an extra, so User
        // has to be storable in an Intent.
        intent.putExtra("magg fragment type tag", StackedActivity.PROFILE_TYPE);
        intent.putExtra("magg activated tab tag", 1);
        intent.putExtra("magg user tag", user);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() { return users.size(); }

    /**
     * Replaces the list reference without copying, so later changes by the caller show on the next
     * redraw.
     */
    public void changeDataSet(ArrayList<User> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout userCardLayout;
        private CircleImageView userCardProfileImage;
        private TextView userCardUsername;
        private TextView userCardAbout;
        private ImageView userCardSubscribeBtn;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.userCardLayout = (LinearLayout) itemView.findViewById(R.id.userCardLayout);
            this.userCardProfileImage = (CircleImageView) itemView.findViewById(R.id.userCardProfileImage);
            this.userCardUsername = (TextView) itemView.findViewById(R.id.userCardUsername);
            this.userCardAbout = (TextView) itemView.findViewById(R.id.userCardAbout);
            this.userCardSubscribeBtn = (ImageView) itemView.findViewById(R.id.userCardSubscribeBtn);
        }
    }

    /**
     * Has nothing to bind; it exists only so the load-more layout has a holder.
     */
    private class LoadMoreHolder extends RecyclerView.ViewHolder {
        public LoadMoreHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
