/*
 * Shows a confirm-before-delete dialog either for the current feed page or for a magazine, and
 * sends the confirm tap to whichever owner was passed in at construction. Each constructor
 * inflates the same layout, records a type and the owner, sets the message text and then wires
 * both buttons through setButtons. On delete, a page goes to the feed fragment, and a magazine
 * goes to the profile magazines fragment if one was given, otherwise to the hosting activity. A
 * magazine delete also logs an analytics event.
 */
package com.callerix.magg.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Magazine;

public class DeleteCheckingDialog extends Dialog {

    /**
     * Values stored in type; setButtons uses them to choose which owner receives the delete.
     */
    public static final int PAGE_TYPE = 0;
    public static final int MAGAZINE_TYPE = 1;

    // General
    private Activity activity = null;
    /**
     * Set once by the constructor and never changed, so a dialog always deletes the same kind of
     * item.
     */
    private int type;

    // View
    private TextView deleteCheckingDialogMessage;
    private RelativeLayout deleteCheckingDialogCancelBtn;
    private RelativeLayout deleteCheckingDialogDeleteBtn;

    // Fragment
    private NewFeedFragment feedFragment = null;
    private Magazine magazine = null;
    private ProfileFragment profileFragment = null;
    private ProfileMagazinesFragment profileMagazinesFragment = null;

    public DeleteCheckingDialog(Context context, NewFeedFragment fragment) {
        super(context);
        // Must come before setContentView, because Android throws if a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_checking);

        // The context must be an Activity, or this cast throws ClassCastException; the magazine
        // path later casts it further.
        this.activity = (Activity) context;
        this.feedFragment = fragment;

        this.type = PAGE_TYPE;

        deleteCheckingDialogMessage = findViewById(R.id.deleteCheckingDialogMessage);
        deleteCheckingDialogCancelBtn = findViewById(R.id.deleteCheckingDialogCancelBtn);
        deleteCheckingDialogDeleteBtn = findViewById(R.id.deleteCheckingDialogDeleteBtn);

        deleteCheckingDialogMessage.setText(R.string.delete_page);
        setCancelable(true);
        setButtons();
    }

    /**
     * profileMagazinesFragment stays null here, so confirming falls back to the activity path,
     * which needs the context to be a MagazineViewerActivity.
     */
    public DeleteCheckingDialog(Context context, Magazine magazine) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_checking);

        this.activity = (Activity) context;
        this.magazine = magazine;

        this.type = MAGAZINE_TYPE;

        deleteCheckingDialogMessage = findViewById(R.id.deleteCheckingDialogMessage);
        deleteCheckingDialogCancelBtn = findViewById(R.id.deleteCheckingDialogCancelBtn);
        deleteCheckingDialogDeleteBtn = findViewById(R.id.deleteCheckingDialogDeleteBtn);

        deleteCheckingDialogMessage.setText(R.string.delete_magazine);
        setCancelable(true);
        setButtons();
    }

    public DeleteCheckingDialog(Context context, Fragment fragment, Magazine magazine) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_checking);

        this.activity = (Activity) context;
        // Any fragment that is not a ProfileMagazinesFragment makes this cast throw.
        this.profileMagazinesFragment = (ProfileMagazinesFragment) fragment;
        this.magazine = magazine;

        this.type = MAGAZINE_TYPE;

        deleteCheckingDialogMessage = findViewById(R.id.deleteCheckingDialogMessage);
        deleteCheckingDialogCancelBtn = findViewById(R.id.deleteCheckingDialogCancelBtn);
        deleteCheckingDialogDeleteBtn = findViewById(R.id.deleteCheckingDialogDeleteBtn);

        deleteCheckingDialogMessage.setText(R.string.delete_magazine);
        setCancelable(true);
        setButtons();
    }

    private void setButtons() {
        deleteCheckingDialogCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        deleteCheckingDialogDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the field matching type was set by the constructor, so in PAGE_TYPE
                // feedFragment is the only owner available.
                if (type == PAGE_TYPE)
                    feedFragment.deleteCurrentPage();
                else if (type == MAGAZINE_TYPE) {
                    // A supplied profile fragment takes priority over the activity, so the
                    // three-argument constructor never touches the activity cast.
                    if (profileMagazinesFragment != null)
                        profileMagazinesFragment.deleteMagazine(magazine);
                    else
                        ((MagazineViewerActivity) activity).deleteMagazine();
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("delete_magazine");
                }
                // Runs after either branch, so the dialog closes once the delete has been handed
                // off.
                dismiss();
            }
        });
    }
}
