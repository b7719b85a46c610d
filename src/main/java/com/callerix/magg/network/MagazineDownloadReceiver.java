/*
 * Relays download and video-processing progress broadcasts to a MagazineViewerActivity. Each
 * broadcast carries a Magazine under MAGAZINE_TAG and a stage string under PROCESS_TYPE. onReceive
 * drops the broadcast unless the activity is set, still registered and showing a magazine with the
 * same code. It then maps the stage to the activity's progress text, its progress bar or a toast.
 */
package com.callerix.magg.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.object.Magazine;

public class MagazineDownloadReceiver extends BroadcastReceiver {
    /**
     * Stays null when the receiver is built with no activity or with null, and onReceive then
     * ignores every broadcast.
     */
    private MagazineViewerActivity activity;
    public static final String MAGAZINE_TAG = "magg magazine tag";
    public static final String PROCESS_TYPE = "magg magazine process type tag";
    public static final String DOWNLOAD_START = "magg magazine download start tag";
    public static final String DOWNLOAD_PROGRESS = "magg magazine download progress tag";
    public static final String DOWNLOAD_DONE = "magg magazine download done tag";

    public static final String VIDEO_PROCESS_START = "magg magazine video process start tag";
    public static final String VIDEO_PROCESS_PROGRESS = "magg magazine video progress tag";
    public static final String VIDEO_PROCESS_DONE = "magg magazine video process done tag";
    public static final String VIDEO_PROCESS_FAIL = "magg magazine video process fail tag";
    public static final String MAGAZINE_INTENT_TAG = "magg magazine download udpate intent tag";

    public MagazineDownloadReceiver(MagazineViewerActivity activity )
    {
        if ( activity != null ) {
            this.activity = activity;
        }
    }

    public MagazineDownloadReceiver() {}
    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked first so that a broadcast arriving after the activity unregistered does not
        // touch its views.
        if ( activity == null || !activity.receiverRegistered ) return;
        Magazine magazine;
        String process_type;
        magazine = (Magazine)intent.getSerializableExtra(MAGAZINE_TAG);
        process_type = intent.getStringExtra(PROCESS_TYPE);

        // Drops broadcasts meant for other magazines; a missing extra and a code mismatch both end
        // handling silently.
        if ( magazine == null || process_type == null || activity.magazine == null || !activity.magazine.code.equals(magazine.code) ) return;

        // Stage strings not matched below fall through every branch and change nothing.
        if ( process_type.equals(DOWNLOAD_START)) {
            activity.showUploadProgress(context.getString(R.string.downloading));
        } else if (process_type.equals(DOWNLOAD_PROGRESS) ) {
            // The percentage is stored under the same key as the stage name, and -1 marks a
            // missing value, in which case neither the text nor the bar changes. Example: progress
            // 40 shows the downloading text followed by " 40%" and sets the bar to 40.
            int progress = intent.getIntExtra(DOWNLOAD_PROGRESS, -1);
            if ( progress != -1 ) {
                activity.showUploadProgress(context.getString(R.string.downloading) + " " + progress + "%");
                activity.setUploadProgressBar(progress);
            }
        } else if ( process_type.equals(DOWNLOAD_DONE)) {
            activity.hideUploadProcess();
        } else
        if ( process_type.equals(VIDEO_PROCESS_START)) {
            activity.showUploadProgress(context.getString(R.string.processing_video));
        } else if (process_type.equals(VIDEO_PROCESS_PROGRESS) ) {
            int progress = intent.getIntExtra(VIDEO_PROCESS_PROGRESS, -1);
            if ( progress != -1 ) {
                activity.showUploadProgress(context.getString(R.string.processing_video) + " " + progress + "%");
                activity.setUploadProgressBar(progress);
            }
        } else if ( process_type.equals(VIDEO_PROCESS_DONE)) {
            // Both the done and the fail stages hide the progress display before showing their
            // toast.
            activity.hideUploadProcess();
            if ( activity.receiverRegistered ) {
                PhoneController.makeToast(activity, context.getString(R.string.download_done_message), Toast.LENGTH_SHORT).show();
            }
        } else if ( process_type.equals(VIDEO_PROCESS_FAIL)) {
            activity.hideUploadProcess();
            PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
        }

    }
}
