/*
 * Blocking dialog that asks the user to update the app. It loads a remote background image with
 * Glide and offers a single button that opens the app's store listing. The dialog cannot be
 * cancelled, and dismissing it finishes the host activity, so the user either goes to the store or
 * leaves that screen.
 */
package com.callerix.magg.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;

public class UpdateNotiDialog extends Dialog {
    private Activity activity;

    // UI components
    private ImageView updateNotiBackgroundImage;
    private LinearLayout updateNotiGoPlayStoreBtn;

    public UpdateNotiDialog(@NonNull Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_noti);

        activity = (Activity) context;

        updateNotiBackgroundImage = findViewById(R.id.updateNotiBackgroundImage);
        updateNotiGoPlayStoreBtn = findViewById(R.id.updateNotiGoPlayStoreBtn);

        // Because it is not cancelable, Back and outside taps do nothing. The only way out is
        // dismiss(), which ends the activity underneath.
        setCancelable(false);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });

        Glide.with(getContext()).load("https://resources.example/update_noti_background.png").into(updateNotiBackgroundImage);
        setButtons();
    }

    private void setButtons() {
        updateNotiGoPlayStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening the store does not dismiss the dialog, so the host activity stays alive
                // behind it.
                goPlayStore();
            }
        });
    }

    private void goPlayStore() {
        String packageName = activity.getPackageName();

        try {
            // The market: scheme opens the store app for this package. When no app handles it,
            // ActivityNotFoundException triggers the browser URL for the same listing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch(ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
