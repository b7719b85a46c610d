/*
 * Shows a magazine's action menu in a dialog and routes each choice to another screen, a
 * confirmation dialog or a background service. The constructor inflates the layout, binds every
 * view and only then wires the click listeners, so every view field is set before any listener can
 * run. The menu panel and the share panel sit in one layout: the share button swaps them in place,
 * and every other action dismisses the dialog. Download and share choices pass through a
 * storage-permission check, then start MagazineDownloader with the magazine and an integer tag
 * that picks the action.
 */
package com.callerix.magg.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.callerix.magg.R;
import com.callerix.magg.activity.MagazinePageSelectorActivity;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.video.MagazineDownloader;

public class ProfileMagazineMoreDialog extends Dialog {
    private RelativeLayout profileMoreBackgroundLayout;
    private LinearLayout moreLayout, moreReportBtn, moreSubscribeBtn, moreDownloadBtn, moreShareBtn;
    private TextView moreCancelBtn, moreReportText, moreSubscribeText, moreDownloadText, moreShareText;
    private ImageView moreReportImage, moreSubscribeImage, moreDownloadImage, moreShareImage;
    private LinearLayout shareLayout, shareInstagramBtn, shareFacebookBtn, shareYoutubeBtn, shareTwitterBtn, shareLineBtn, shareKakaoTalkBtn, shareMoreBtn;
    private TextView shareCancelBtn;

    /**
     * Host activity, taken from the constructor's context; it launches the selector activity and
     * the downloader service and supplies strings for the toasts.
     */
    private Activity activity;
    /**
     * Passed unchanged to DeleteCheckingDialog; nothing else in this class reads it.
     */
    private Fragment fragment;

    private Magazine magazine;

    /**
     * The context must be an Activity, because the activity assignment below casts it and throws
     * ClassCastException otherwise. requestWindowFeature has to come before setContentView, since
     * Android rejects window features once content is set.
     */
    public ProfileMagazineMoreDialog(@NonNull Context context, Fragment fragment, Magazine magazine) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_profile_magazine_more);

        activity = (Activity) context;
        this.fragment = fragment;
        this.magazine = magazine;

        // findViewById only resolves views after setContentView above. If an id is missing from
        // dialog_profile_magazine_more, its field stays null, and setButtons then throws for any
        // button among them.
        profileMoreBackgroundLayout = findViewById(R.id.profileMoreBackgroundLayout);

        moreLayout = findViewById(R.id.moreLayout);
        moreReportBtn = findViewById(R.id.moreReportBtn);
        moreSubscribeBtn = findViewById(R.id.moreSubscribeBtn);
        moreDownloadBtn = findViewById(R.id.moreDownloadBtn);
        moreShareBtn = findViewById(R.id.moreShareBtn);
        moreCancelBtn = findViewById(R.id.moreCancelBtn);
        moreReportImage = findViewById(R.id.moreReportImage);
        moreSubscribeImage = findViewById(R.id.moreSubscribeImage);
        moreDownloadImage = findViewById(R.id.moreDownloadImage);
        moreShareImage = findViewById(R.id.moreShareImage);
        moreReportText = findViewById(R.id.moreReportText);
        moreSubscribeText = findViewById(R.id.moreSubscribeText);
        moreDownloadText = findViewById(R.id.moreDownloadText);
        moreShareText = findViewById(R.id.moreShareText);

        shareLayout = findViewById(R.id.shareLayout);
        shareInstagramBtn = findViewById(R.id.shareInstagramBtn);
        shareFacebookBtn = findViewById(R.id.shareFacebookBtn);
        shareYoutubeBtn = findViewById(R.id.shareYoutubeBtn);
        shareTwitterBtn = findViewById(R.id.shareTwitterBtn);
        shareLineBtn = findViewById(R.id.shareLineBtn);
        shareKakaoTalkBtn = findViewById(R.id.shareKakaoTalkBtn);
        shareMoreBtn = findViewById(R.id.shareMoreBtn);
        shareCancelBtn = findViewById(R.id.shareCancelBtn);

        // Lets the back key cancel the dialog, alongside the background tap and the two cancel
        // buttons.
        setCancelable(true);

        // Must run last, once every view field it uses has been bound.
        setButtons();
    }

    private void setButtons() {
        // Tapping the background layer closes the dialog the same way a cancel button does.
        profileMoreBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        moreSubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMagazinePageSelector();
                dismiss();
            }
        });

        moreDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 0 asks for a plain download. dismiss runs only after the permission check
                // has shown its toast or issued the startService call.
                checkPermissionBeforeSharing(0);
                dismiss();
            }
        });

        moreShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not dismiss. It hides the menu panel and reveals the share panel in the
                // same dialog, which makes the share buttons below reachable.
                showShareLayout();
            }
        });

        moreReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is dismissed first, so the DeleteCheckingDialog opened next is the only
                // dialog on screen.
                dismiss();
                showDeleteDialog();
            }
        });

        moreCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        shareInstagramBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tags 1 to 7 go to the share buttons in order, from Instagram through the generic
                // more button. Each tag is passed unchanged to MagazineDownloader.
                checkPermissionBeforeSharing(1);
                dismiss();
            }
        });

        shareFacebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(2);
                dismiss();
            }
        });

        shareYoutubeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(3);
                dismiss();
            }
        });

        shareTwitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(4);
                dismiss();
            }
        });

        shareLineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(5);
                dismiss();
            }
        });

        shareKakaoTalkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(6);
                dismiss();
            }
        });

        shareMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionBeforeSharing(7);
                dismiss();
            }
        });

        shareCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Builds the intent from the application context and adds the magazine plus a duration extra
     * of 0. The extra keys are literal strings, so the receiving activity must read them with
     * exactly the same spelling.
     */
    private void goMagazinePageSelector() {
        Intent goSelector = new Intent(activity.getApplicationContext(), MagazinePageSelectorActivity.class);
        goSelector.putExtra("magg magazine tag", magazine);
        goSelector.putExtra("magg magazine duration tag", 0);
        // The result goes to the host activity's onActivityResult, not to the fragment.
        activity.startActivityForResult(goSelector, MagazinePageSelectorActivity.MAGAZINE_EDITING_REQUEST_CODE);
    }

    private void showShareLayout() {
        // INVISIBLE rather than GONE keeps the menu panel's space reserved in the layout while the
        // share panel shows.
        moreLayout.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Window changes are made after show(). The background is made transparent, so only the dialog
     * layout's own drawing is visible. The current attributes are copied first, so only the width
     * changes to full screen width, and gravity, height and flags keep their values.
     */
    private void showDeleteDialog() {
        DeleteCheckingDialog deleteCheckingDialog = new DeleteCheckingDialog(activity, fragment, magazine);
        deleteCheckingDialog.show();

        deleteCheckingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(deleteCheckingDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        Window dialogWindow = deleteCheckingDialog.getWindow();
        dialogWindow.setAttributes(layoutParams);
    }

    // tag 0 is a plain download, 1-7 select the share target
    private void checkPermissionBeforeSharing(int tag) {
        // This only checks the grant and never requests it. Without the permission the user sees
        // the error toast, and nothing is downloaded or shared.
        if(checkFileWritePermission()) {
            shareMagazine(tag);
        } else {
            PhoneController.makeToast(activity, activity.getString(R.string.permission_error_toast_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queries WRITE_EXTERNAL_STORAGE through ContextCompat and returns true only when it is
     * granted.
     */
    private boolean checkFileWritePermission() {
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void shareMagazine(int tag) {
        // The toast comes first, so the user gets feedback before the service starts.
        PhoneController.makeToast(activity, activity.getString(R.string.process_start_toast_message), Toast.LENGTH_SHORT).show();

        Intent downloader = new Intent(activity.getApplicationContext(), MagazineDownloader.class);

        // Both extras use literal keys. The Magazine object must be Parcelable or Serializable for
        // putExtra to accept it, and tag carries 0 to 7 from the callers above.
        downloader.putExtra("magg magazine tag", magazine);
        downloader.putExtra("magg type tag", tag);

        // startService returns at once, so the work happens in MagazineDownloader, outside this
        // dialog's lifecycle.
        activity.startService(downloader);
    }
}
