/*
 * Lists the saved accounts inside SwitchAccountDialog and lets the user switch between them. Each
 * row is compared by user code with the current user from InfoSaver. Tapping the current account
 * only closes the dialog, and tapping any other passes that account's token and user to the
 * dialog's logoutServer. The current row is drawn with a grey background, the primary text color
 * and a check mark. The first row uses a drawable with rounded bottom corners, and the other rows
 * use a flat color.
 */
package com.callerix.magg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.fragment.SwitchAccountDialog;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.object.LoginInfo;
import com.callerix.magg.object.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class LoggedInUserAdapter extends RecyclerView.Adapter<LoggedInUserAdapter.ViewHolder> {

    private SwitchAccountDialog dialog;
    private Context context;
    /**
     * Each LoginInfo pairs a saved token with its User; the list order is the display order.
     */
    private ArrayList<LoginInfo> users;

    public LoggedInUserAdapter(SwitchAccountDialog dialog, Context context, ArrayList<LoginInfo> users) {
        this.dialog = dialog;
        this.context = context;
        this.users = users;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.card_logged_in_user, parent, false);

        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout switchAccountUserBtn;
        private CircleImageView switchAccountImage;
        private TextView switchAccountUsername;
        private ImageView switchAccountChecked;

        public ViewHolder(View view) {
            super(view);
            switchAccountUserBtn = view.findViewById(R.id.switchAccountUserBtn);
            switchAccountImage = view.findViewById(R.id.switchAccountImage);
            switchAccountUsername = view.findViewById(R.id.switchAccountUsername);
            switchAccountChecked = view.findViewById(R.id.switchAccountChecked);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final LoginInfo user = users.get(position);

        // Read on every bind and used by code as the identity, so InfoSaver must hold a user with
        // a non-null code while the dialog is open.
        final User loggedInUser = InfoSaver.getInstance(context).getUser();

        // Shows the placeholder when the profile image fails to load.
        Glide.with(context).load(user.user.profile_image)
                .error(R.drawable.img_profile_placeholder).into(holder.switchAccountImage);
        holder.switchAccountUsername.setText(user.user.username);

        holder.switchAccountUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares against the user captured when the row was bound, not a fresh read at
                // tap time.
                if (loggedInUser.code.equals(user.user.code)) {
                    dialog.dismiss();
                } else {
                    // The selected account's token and user are handed to the dialog, which
                    // decides how the switch proceeds.
                    dialog.logoutServer(user.token, user.user);
                }
            }
        });

        // Both branches set the background, text color and check visibility, so a recycled row
        // never keeps the previous account's look; only row 0 gets the rounded-bottom drawables.
        if (loggedInUser.code.equals(user.user.code)) {
            if (position == 0) {
                holder.switchAccountUserBtn.setBackgroundResource(R.drawable.bottom_round_rect_grey_100);
            } else {
                holder.switchAccountUserBtn.setBackgroundResource(R.color.magg_grey100);
            }
            holder.switchAccountUsername.setTextColor(context.getResources().getColor(R.color.magg_primary));
            holder.switchAccountChecked.setVisibility(View.VISIBLE);
        } else {
            if (position == 0) {
                holder.switchAccountUserBtn.setBackgroundResource(R.drawable.bottom_round_rect_white);
            } else {
                holder.switchAccountUserBtn.setBackgroundResource(R.color.white);
            }
            holder.switchAccountUsername.setTextColor(context.getResources().getColor(R.color.magg_grey_900));
            holder.switchAccountChecked.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
