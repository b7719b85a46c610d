/*
 * Lists trending users, where a null entry in the list marks a load-more slot instead of a user.
 * The list belongs to the caller, and changeDataSet swaps it in and rebinds every row. A user card
 * shows that user's page preview (or a placeholder when there is no page), the profile image and
 * the username. Tapping it opens StackedActivity in profile mode for that user and logs an
 * analytics event.
 */
package com.callerix.magg.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.TrendingUser;
import com.callerix.magg.object.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class TrendingUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<TrendingUser> users;
    private static final int USER_TYPE = 0;
    private static final int LOAD_MORE_TYPE = 1;

    public TrendingUserAdapter(Context context, ArrayList<TrendingUser> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry becomes the load-more type, so every list position needs an element, even
        // if it is null.
        TrendingUser user = users.get(position);
        if (user == null) return LOAD_MORE_TYPE;
        else return USER_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case USER_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_trending_user, parent, false);
                return new TrendingUserAdapter.ViewHolder(view);
            case LOAD_MORE_TYPE:
                // The load-more slot inflates the user card too, but binding leaves it unfilled.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_trending_user, parent, false);
                return new TrendingUserAdapter.ViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // For a load-more slot this is null, and it is never dereferenced because that branch does
        // nothing.
        final TrendingUser user = users.get(position);
        switch (holder.getItemViewType()) {
            case USER_TYPE:
                TrendingUserAdapter.ViewHolder viewHolder = (TrendingUserAdapter.ViewHolder) holder;
                // A user with no page gets the placeholder drawable instead of a preview.
                if (user.page != null) {
                    Glide.with(context).load(user.page.preview_image)
                            .into(viewHolder.trendingUserFeed);
                } else {
                    Glide.with(context).load(R.drawable.img_page_placeholder)
                            .into(viewHolder.trendingUserFeed);
                }
                Glide.with(context).load(user.user.profile_image)
                        .into(viewHolder.trendingUserProfileImage);
                viewHolder.trendingUserUsername.setText(user.user.username);
                viewHolder.trendingUserCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user is captured when the row is bound, so a tap opens whoever was
                        // bound to this row most recently.
                        goToUser(user.user);
                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_trending_users_tab");
                    }
                });
                break;
            case LOAD_MORE_TYPE:
                // Do nothing
                break;
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }


    /**
     * The list is stored by reference rather than copied, and notifyDataSetChanged rebinds all
     * rows because no finer change is reported.
     */
    public void changeDataSet(ArrayList<TrendingUser> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    private void goToUser(User user) {
        Intent intent = new Intent(context, StackedActivity.class);
        // PROFILE_TYPE tells StackedActivity to show a profile, using the user passed below.
        intent.putExtra("magg fragment type tag", StackedActivity.PROFILE_TYPE);
        intent.putExtra("magg activated tab tag", 1);
        intent.putExtra("magg user tag", user);
        // NEW_TASK allows starting from a non-Activity context, and NO_ANIMATION suppresses the
        // transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout trendingUserCard;
        private ImageView trendingUserFeed;
        private CircleImageView trendingUserProfileImage;
        private TextView trendingUserUsername;

        public ViewHolder(View itemView) {
            super(itemView);
            trendingUserCard = itemView.findViewById(R.id.trendingUserCard);
            trendingUserFeed = itemView.findViewById(R.id.trendingUserFeed);
            trendingUserProfileImage = itemView.findViewById(R.id.trendingUserProfileImage);
            trendingUserUsername = itemView.findViewById(R.id.trendingUserUsername);
        }
    }
}
