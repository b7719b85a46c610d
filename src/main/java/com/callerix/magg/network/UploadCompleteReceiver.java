/*
 * Narrows the shared upload broadcast to finished uploads that carry a type. It then reads the
 * extra for that type and calls the matching showUploadDoneNotice overload on the bound activity.
 */
package com.callerix.magg.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Page;

/**
 * Listens on the same action as FeedUpdateReceiver and, when a builder reports a finished upload,
 * shows the activity's upload-done notice for the uploaded page or magazine. Upload type 0 carries
 * a Page under UPLOADED_PAGE, type 1 a Magazine under UPLOADED_MAGAZINE. A done broadcast without
 * a type (OverlayBuilder's plain one) shows nothing here.
 */
public class UploadCompleteReceiver extends BroadcastReceiver {
    public static final String UPLOAD_TYPE = "magg upload type tag";
    /**
     * Key for the Magazine extra; a page uses FeedUpdateReceiver's UPLOADED_PAGE key instead.
     */
    public static final String UPLOADED_MAGAZINE = "magg uploaded oldMagazine tag";

    public static final int PAGE_UPLOAD_TYPE = 0;
    public static final int MAGAZINE_UPLOAD_TYPE = 1;

    private MainActivity activity;
    private StackedActivity stackedActivity;

    public UploadCompleteReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    public UploadCompleteReceiver(StackedActivity stackedActivity) {
        super();
        this.stackedActivity = stackedActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both the process-type string and the UPLOAD_DONE boolean must hold, so other broadcasts
        // on the same action fail one of these two tests.
        if (!FeedUpdateReceiver.UPLOAD_DONE.equals(intent.getStringExtra(FeedUpdateReceiver.PROCESS_TYPE))) return;
        if (!intent.getBooleanExtra(FeedUpdateReceiver.UPLOAD_DONE, false)) return;

        // Drops the broadcast once the bound activity has cleared receiverRegistered; the check
        // for the other, null field is skipped.
        if (activity != null && !activity.receiverRegistered) return;
        if (stackedActivity != null && !stackedActivity.receiverRegistered) return;

        // -1 when no type was put, which matches neither constant, so nothing is shown.
        int uploadType = intent.getIntExtra(UPLOAD_TYPE, -1);
        if (uploadType == PAGE_UPLOAD_TYPE) {
            // A missing extra gives null and returns quietly; a different Serializable stored
            // under this key makes the cast throw ClassCastException.
            Page page = (Page) intent.getSerializableExtra(FeedUpdateReceiver.UPLOADED_PAGE);
            if (page == null) return;
            if (activity != null) activity.showUploadDoneNotice(page);
            else if (stackedActivity != null) stackedActivity.showUploadDoneNotice(page);
        } else if (uploadType == MAGAZINE_UPLOAD_TYPE) {
            // Same handling as the page branch, read from this class's own key.
            Magazine magazine = (Magazine) intent.getSerializableExtra(UPLOADED_MAGAZINE);
            if (magazine == null) return;
            if (activity != null) activity.showUploadDoneNotice(magazine);
            else if (stackedActivity != null) stackedActivity.showUploadDoneNotice(magazine);
        }
    }
}
