/*
 * Dialog that offers to block or unblock a profile's user, or to cancel. The constructor inflates
 * the layout and finds its views, then setButtons styles the block button from user.block_status
 * and wires the clicks. The block button calls blockUser or unblockUser on the owning fragment,
 * which must be a ProfileFragment, and closes the dialog; the context must be an Activity or the
 * constructor's cast throws.
 */
package com.callerix.magg.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callerix.magg.R;
import com.callerix.magg.object.User;

public class ProfileMoreDialog extends Dialog {

    private User user;
    private Activity activity;
    private Fragment fragment;

    private RelativeLayout profileMoreBackgroundLayout;
    private LinearLayout profileBlockBtn;
    private ImageView profileBlockImage;
    private TextView profileBlockText;
    private TextView profileMoreCancelBtn;

    public ProfileMoreDialog(Context context, Fragment fragment, User user) {
        super(context);
        // The title feature is requested before setContentView, as Android requires window
        // features to be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_profile_more);

        this.activity = (Activity) context;
        this.fragment = fragment;
        this.user = user;

        profileMoreBackgroundLayout = findViewById(R.id.profileMoreBackgroundLayout);
        profileBlockBtn = findViewById(R.id.profileBlockBtn);
        profileBlockImage = findViewById(R.id.profileBlockImage);
        profileBlockText = findViewById(R.id.profileBlockText);
        profileMoreCancelBtn = findViewById(R.id.profileMoreCancelBtn);

        // Back and touches outside the dialog close it.
        setCancelable(true);

        setButtons();

    }

    private void setButtons() {

        // A blocked user gets the unblock icon with black text; otherwise the block icon with red
        // text.
        if (user.block_status) {
            profileBlockImage.setImageResource(R.drawable.btn_unblock);
            profileBlockText.setTextColor(getContext().getResources().getColor(android.R.color.black));
            profileBlockText.setText(R.string.unblock);
        } else {
            profileBlockImage.setImageResource(R.drawable.btn_block);
            profileBlockText.setTextColor(getContext().getResources().getColor(R.color.redTextColor));
            profileBlockText.setText(R.string.block);
        }


        // Tapping the background layout or the cancel button only closes the dialog.
        profileMoreBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });

        profileMoreCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        profileBlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // block_status is read at click time to choose between blocking and unblocking.
                if (!user.block_status)
                    ((ProfileFragment) fragment).blockUser(user);
                else
                    ((ProfileFragment) fragment).unblockUser(user);
                dismiss();
            }
        });

    }

}
