/*
 * Shows a pop-up of actions for one comment and hands the chosen action back to the screen that
 * opened it. The constructor builds the view, then shows Delete only to the comment's author and
 * Report only to others. Delete sends an HTTP DELETE carrying the comment id and the stored bearer
 * token, and on reply asks the host to reload its comments; Reply asks the host to tag the
 * comment. The host is reached by matching its simple class name, and the dialog closes
 * afterwards.
 */
package com.callerix.magg.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.object.Comment;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CommentMoreDialog extends Dialog {

    private RelativeLayout commentBackgroundLayout;
    private TextView commentCancelBtn, commentDeleteBtn, commentReplyBtn, commentReportBtn;

    private Activity activity;
    private Comment comment;

    public CommentMoreDialog(Context context, Comment comment) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_comment_more);

        // The context is cast to Activity, so the dialog must be built from an activity; the
        // reference is kept for runOnUiThread and the host callbacks.
        activity = (Activity) context;
        this.comment = comment;
        commentBackgroundLayout = findViewById(R.id.commentBackgroundLayout);
        commentCancelBtn = findViewById(R.id.commentCancelBtn);
        commentDeleteBtn = findViewById(R.id.commentDeleteBtn);
        commentReplyBtn = findViewById(R.id.commentReplyBtn);
        commentReportBtn = findViewById(R.id.commentReportBtn);

        setCancelable(true);
        setButtons();
    }

    private void setButtons() {
        if (InfoSaver.getInstance(getContext()).isUserMe(comment.user)) {
            commentReportBtn.setVisibility(View.GONE);
        } else {
            commentDeleteBtn.setVisibility(View.GONE);
        }
        // Tapping the background layout closes the dialog, the same as Cancel.
        commentBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        commentCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        commentDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteComment(comment);
            }
        });


        commentReplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagComment();
            }
        });

        commentReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneController.makeToast(activity, getContext().getString(R.string.report_done), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }

    private void deleteComment(Comment comment) {
        OkHttpClient client = new OkHttpClient();
        // The comment id travels as a form-encoded body on the DELETE request.
        FormBody formBody = new FormBody.Builder()
                .add("id", String.valueOf(comment.id))
                .build();
        Request request = new Request.Builder()
                .url("https://server.example/api/comment")
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getContext()).getToken())
                .delete(formBody)
                .build();
        // enqueue runs the call on OkHttp's worker threads and returns at once; the dialog stays
        // open until a response arrives.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls onResponse for every HTTP status on a background thread, so the
                // reload and dismiss are moved to the main thread, where view and dialog work must
                // happen.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadComments();
                    }
                });
            }
        });
    }

    /**
     * Picks the host's reload method by simple class name: StackedActivity uses loadComments,
     * MagazineViewerActivity uses getComments. Any other host, or a subclass whose simple name
     * differs, is not reloaded, but the dialog is still dismissed.
     */
    private void loadComments() {
        if (activity == null) {
            return;
        }
        String activityName = activity.getClass().getSimpleName();
        if (activityName.equals("StackedActivity")) {
            ((StackedActivity) activity).loadComments();
        } else if (activityName.equals("MagazineViewerActivity")) {
            ((MagazineViewerActivity) activity).getComments();
        }
        dismiss();
    }

    /**
     * Passes this comment to the host as the one being replied to, dispatching by simple class
     * name as loadComments does, then closes.
     */
    private void tagComment() {
        if (activity == null) {
            return;
        }
        String activityName = activity.getClass().getSimpleName();
        if (activityName.equals("StackedActivity")) {
            ((StackedActivity) activity).setTaggedComment(comment);
        } else if (activityName.equals("MagazineViewerActivity")) {
            ((MagazineViewerActivity) activity).setTaggedComment(comment);
        }
        dismiss();
    }
}
