/*
 * Asks the user to confirm leaving the current screen. Cancel only dismisses the dialog; confirm
 * dismisses it, runs the optional onConfirm callback, logs the "click_upload_cancel" event and
 * finishes the activity the dialog was built with.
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
import com.callerix.magg.network.FirebaseLogEvent;

public class ActivityExitCheckingDialog extends Dialog {

    private RelativeLayout activityExitCancelBtn;
    private RelativeLayout activityExitConfirmBtn;

    private Activity activity;
    private Runnable onConfirm;

    public ActivityExitCheckingDialog(@NonNull Context context) {
        super(context);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_page_editor_exit_checking);

        // The constructor context is cast to Activity, so passing an application or other
        // non-activity context throws here.
        activity = (Activity) context;
        activityExitCancelBtn = (RelativeLayout) findViewById(R.id.activityExitCancelBtn);
        activityExitConfirmBtn = (RelativeLayout) findViewById(R.id.activityExitConfirmBtn);

        setCancelable(true);
        setButtons();
    }

    /**
     * As above, and runs onConfirm when the user confirms leaving, before the activity finishes.
     */
    public ActivityExitCheckingDialog(@NonNull Context context, Runnable onConfirm) {
        this(context);
        this.onConfirm = onConfirm;
    }

    private void setButtons() {
        activityExitCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        activityExitConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // onConfirm is null when the one-argument constructor was used, so confirm then
                // only logs the event and finishes the activity.
                if (onConfirm != null) onConfirm.run();
                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("click_upload_cancel");
                activity.finish();
            }
        });
    }
}
