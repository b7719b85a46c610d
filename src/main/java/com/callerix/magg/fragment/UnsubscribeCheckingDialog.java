/*
 * Confirmation dialog shown before unsubscribing from a user. Each constructor records either a
 * feed-page fragment or a profile fragment along with the target user, inflates the shared layout
 * and wires the two buttons. Confirming passes the user back to whichever fragment was recorded
 * and then closes the dialog. Cancelling only closes it.
 */
package com.callerix.magg.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.callerix.magg.R;
import com.callerix.magg.object.User;

public class UnsubscribeCheckingDialog extends Dialog {
    public static final int PAGE_TYPE = 0;

    private Activity activity;
    private ProfileFragment profileFragment;
    private FeedPageFragment feedPageFragment;

    private User user;

    // UI components
    private RelativeLayout unsubscribeCheckingDialogCancelBtn;
    private RelativeLayout unsubscribeCheckingDialogUnsubscribeBtn;

    public UnsubscribeCheckingDialog(@NonNull Context context, FeedPageFragment feedPageFragment, User unsubscribeTargetUser) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_unsubscribe_checking);

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        activity = (Activity) context;
        // Only the feed-page fragment is set here, so profileFragment stays null and the confirm
        // button routes to the feed page.
        this.feedPageFragment = feedPageFragment;
        this.user = unsubscribeTargetUser;

        unsubscribeCheckingDialogCancelBtn = findViewById(R.id.unsubscribeCheckingDialogCancelBtn);
        unsubscribeCheckingDialogUnsubscribeBtn = findViewById(R.id.unsubscribeCheckingDialogUnsubscribeBtn);

        // The dialog is cancelable, so Back or an outside tap dismisses it without unsubscribing.
        setCancelable(true);
        setButtons();
    }

    public UnsubscribeCheckingDialog(@NonNull Context context, ProfileFragment profileFragment, User unsubscribeTargetUser) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_unsubscribe_checking);

        activity = (Activity) context;
        // Only the profile fragment is set here, so feedPageFragment stays null.
        this.profileFragment = profileFragment;
        this.user = unsubscribeTargetUser;

        unsubscribeCheckingDialogCancelBtn = findViewById(R.id.unsubscribeCheckingDialogCancelBtn);
        unsubscribeCheckingDialogUnsubscribeBtn = findViewById(R.id.unsubscribeCheckingDialogUnsubscribeBtn);

        setCancelable(true);
        setButtons();
    }

    private void setButtons() {
        unsubscribeCheckingDialogCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        unsubscribeCheckingDialogUnsubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each constructor sets at most one fragment, and the profile fragment is checked
                // first. If the fragment passed in was null, confirming just closes the dialog.
                if(profileFragment != null) {
                    profileFragment.unsubscribeUser(user);
                }
                else if(feedPageFragment != null) {
                    feedPageFragment.unsubscribeUser(user);
                }

                dismiss();
            }
        });
    }
}
