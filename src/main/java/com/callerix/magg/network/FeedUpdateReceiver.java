/*
 * Turns progress broadcasts from upload, download and video overlay work into updates of one host
 * screen's progress UI, either MainActivity or StackedActivity as chosen by the constructor. Each
 * intent names its event in the PROCESS_TYPE extra, and progress events carry a percentage as an
 * int extra keyed by a tag constant. The host's receiverRegistered flag is read on every
 * broadcast, so the host must set it while registered and clear it when unregistering; events that
 * arrive while it is clear are dropped. Both branches handle each event the same way, except
 * VIDEO_PROCESS_START.
 */
package com.callerix.magg.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.callerix.magg.R;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.fragment.FeedFragment;
import com.callerix.magg.function.PhoneController;

public class FeedUpdateReceiver extends BroadcastReceiver {
    public static final String UPLOAD_INTENT_TAG = "magg page video process update intent tag";
    /**
     * PROCESS_TYPE is the extra key whose value selects the branch in onReceive, and UPLOAD_DONE,
     * UPLOAD_PROGRESS and DOWNLOAD_PROGRESS are also reused as keys of payload extras.
     */
    public static final String PROCESS_TYPE = "magg page process type tag";
    public static final String DOWNLOAD_START = "magg page download start tag";
    public static final String DOWNLOAD_PROGRESS = "magg page download progress tag";
    public static final String DOWNLOAD_DONE = "magg page download done tag";
    public static final String UPLOAD_START = "magg page upload start tag";
    public static final String UPLOAD_PROGRESS = "magg page upload process tag";
    public static final String UPLOAD_DONE = "magg page upload done tag";
    public static final String UPLOAD_FAIL = "magg page upload fail tag";
    public static final String VIDEO_PROCESS_START = "magg page video process start tag";
    public static final String OVERLAY_PROGRESS = "magg page overlay process tag";
    public static final String OVERLAY_DONE = "magg page overlay done tag";

    public static final String UPLOADED_PAGE = "magg uploaded page tag";

    /**
     * These values select which host field onReceive uses.
     */
    public static final int MAIN_ACTIVITY_TYPE = 0;
    public static final int STACKED_ACTIVITY_TYPE = 1;

    private MainActivity activity;
    private StackedActivity stackedActivity;
    /**
     * Defaults to MAIN_ACTIVITY_TYPE, so the no-argument and FeedFragment constructors leave
     * activity null and onReceive returns on every broadcast.
     */
    private int type = MAIN_ACTIVITY_TYPE;

    public FeedUpdateReceiver() {
        super();
    }
    public FeedUpdateReceiver(FeedFragment feedFragment) {
        super();
    }
    public FeedUpdateReceiver(MainActivity activity) {
        super();
        this.activity = activity;
        type = MAIN_ACTIVITY_TYPE;
    }

    public FeedUpdateReceiver(StackedActivity stackedActivity) {
        super();
        this.stackedActivity = stackedActivity;
        type = STACKED_ACTIVITY_TYPE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (type == MAIN_ACTIVITY_TYPE) {
            // Both checks drop broadcasts that arrive after the host was cleared or unregistered,
            // before any UI is touched.
            if (activity == null) return;
            if (activity.receiverRegistered == false) return;

            // The sender must set PROCESS_TYPE, since the value is compared without a null check.
            String processType = intent.getStringExtra(PROCESS_TYPE);
            if (processType.equals(UPLOAD_DONE)) {
                // Only a true UPLOAD_DONE flag hides the progress UI; a false or missing flag
                // leaves it showing.
                boolean boolResult = intent.getBooleanExtra(UPLOAD_DONE, false);
                if (boolResult) {
                    activity.hideUploadProcess();
                }
            } else if (processType.equals(UPLOAD_START)) {
                activity.showUploadProgress(context.getString(R.string.uploading));
            } else if (processType.equals(UPLOAD_PROGRESS)) {
                // A missing extra reads as -1, so a progress event without a percentage changes
                // nothing; with 40, the label reads the uploading string plus " 40%" and the bar
                // is set to 40.
                int progress = intent.getIntExtra(UPLOAD_PROGRESS, -1);
                if (progress != -1) {
                    activity.showUploadProgress(context.getString(R.string.uploading)+ " " + progress + "%");
                    activity.setUploadProgressBar(progress);
                }
            } else if (processType.equals(UPLOAD_FAIL)) {
                // A failure both hides the progress UI and shows the host's failure toast.
                activity.hideUploadProcess();
                activity.uploadFailedToast();
            } else if (processType.equals(DOWNLOAD_START)) {
                activity.showUploadProgress(context.getString(R.string.downloading));
            } else if (processType.equals(DOWNLOAD_PROGRESS)) {
                int progress = intent.getIntExtra(DOWNLOAD_PROGRESS, -1);
                if (progress != -1) {
                    activity.showUploadProgress(context.getString(R.string.downloading) + " " + progress + "%");
                    activity.setUploadProgressBar(progress);
                }
            } else if (processType.equals(DOWNLOAD_DONE)) {
                activity.hideUploadProcess();
            } else if (processType.equals(VIDEO_PROCESS_START)) {
                activity.showUploadProgress(context.getString(R.string.processing_video));
            } else if (processType.equals(OVERLAY_PROGRESS)) {
                // Overlay progress is read from the UPLOAD_PROGRESS key rather than
                // OVERLAY_PROGRESS, so senders must put the percentage there.
                int progress = intent.getIntExtra(UPLOAD_PROGRESS, -1);
                if (progress != -1) {
                    activity.showUploadProgress(context.getString(R.string.processing_video)+ " " + progress + "%");
                    activity.setUploadProgressBar(progress);
                }
            } else if (processType.equals(OVERLAY_DONE)) {
                activity.hideUploadProcess();
            }
        }
        else if (type == STACKED_ACTIVITY_TYPE) {
            if (stackedActivity == null) return;
            if (stackedActivity.receiverRegistered == false) return;

            String processType = intent.getStringExtra(PROCESS_TYPE);
            if (processType.equals(UPLOAD_DONE)) {
                boolean boolResult = intent.getBooleanExtra(UPLOAD_DONE, false);
                if (boolResult) {
                    stackedActivity.hideUploadProcess();
                }
            } else if (processType.equals(UPLOAD_START)) {
                stackedActivity.showUploadProgress(context.getString(R.string.uploading));
            } else if (processType.equals(UPLOAD_PROGRESS)) {
                int progress = intent.getIntExtra(UPLOAD_PROGRESS, -1);
                if (progress != -1) {
                    stackedActivity.showUploadProgress(context.getString(R.string.uploading)+ " " + progress + "%");
                    stackedActivity.setUploadProgressBar(progress);
                }
            } else if (processType.equals(UPLOAD_FAIL)) {
                stackedActivity.hideUploadProcess();
                stackedActivity.uploadFailedToast();
            } else if (processType.equals(DOWNLOAD_START)) {
                stackedActivity.showUploadProgress(context.getString(R.string.downloading));
            } else if (processType.equals(DOWNLOAD_PROGRESS)) {
                Log.d("1232123","ccccc");
                int progress = intent.getIntExtra(DOWNLOAD_PROGRESS, -1);
                if (progress != -1) {
                    stackedActivity.showUploadProgress(context.getString(R.string.downloading) + " " + progress + "%");
                    stackedActivity.setUploadProgressBar(progress);
                }
            } else if (processType.equals(DOWNLOAD_DONE)) {
                stackedActivity.hideUploadProcess();
            } else if (processType.equals(VIDEO_PROCESS_START)) {
                // In this host, the processing label is shown and hidden at once, and a short
                // toast announces the start instead, so no progress UI stays up.
                stackedActivity.showUploadProgress(context.getString(R.string.processing_video));
                stackedActivity.hideUploadProcess();
                PhoneController.makeToast(stackedActivity, context.getString(R.string.process_start_toast_message), Toast.LENGTH_SHORT).show();
            } else if (processType.equals(OVERLAY_PROGRESS)) {
                // As in the main branch, the percentage is read from the UPLOAD_PROGRESS key.
                int progress = intent.getIntExtra(UPLOAD_PROGRESS, -1);
                if (progress != -1) {
                    stackedActivity.showUploadProgress(context.getString(R.string.processing_video)+ " " + progress + "%");
                    stackedActivity.setUploadProgressBar(progress);
                }
            } else if (processType.equals(OVERLAY_DONE)) {
                stackedActivity.hideUploadProcess();
            }
        }
    }
}
