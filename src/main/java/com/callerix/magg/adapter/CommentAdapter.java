/*
 * Shows a list of comments in a RecyclerView and picks one of three row layouts per entry: a null
 * entry becomes a load-more row, a comment with no tagged parent becomes a plain comment row, and
 * a reply becomes a row that also shows its parent comment. A scroll listener added in the
 * constructor calls the load-more listener near the end of the list and sets a loading flag that
 * only setLoaded clears. Taps on a row go to the host activity's reply tagging, an options dialog,
 * a profile screen, or like/unlike network calls. On success those calls change the shared Comment
 * object and redraw its row through updateCommentLikeImage.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.fragment.CommentMoreDialog;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Comment;
import com.callerix.magg.object.User;
import com.callerix.magg.view.OnLoadMoreListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a mutable comment list that holds Comment rows and null placeholders; the host
 * drives paging through hasMore, setOnLoadMoreListener and setLoaded.
 */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; they must stay distinct.
     */
    public static final int COMMENT_TYPE = 0;
    public static final int COMMENT_REPLY_TYPE = 1;
    public static final int LOAD_MORE_TYPE = 2;

    /**
     * Values for the type constructor argument; likeComment only checks for MAGAZINE_TYPE, so any
     * other value is sent to the server as "feed".
     */
    public static final int FEED_TYPE = 0;
    public static final int MAGAZINE_TYPE = 1;

    /**
     * Path relative to the server base; likeComment and switchLikeComment POST to it and
     * unlikeComment sends a DELETE to it.
     */
    public static final String COMMENT_LIKE_URL = "api/comment_like";

    /**
     * The activity is kept for the host-specific casts and for runOnUiThread; context is the
     * application context and is used for Glide, strings and starting activities.
     */
    private Activity activity;
    private Context context;

    /**
     * Public and replaced wholesale by changeDataSet; a null element stands for the load-more row
     * and is skipped when searching by code.
     */
    public ArrayList<Comment> comments;
    private int type;

    /**
     * Load-more fires when totalItemCount <= lastVisibleItem + 5; with 20 items it fires once
     * position 15 is fully visible, since 20 <= 15 + 5.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Guards against firing onLoadMore on every scroll event while a page is being fetched; it is
     * set true on firing and cleared only by setLoaded.
     */
    private boolean loading;

    /**
     * Set by the caller; while false the scroll listener skips the threshold check entirely.
     */
    public boolean hasMore = false;

    private OnLoadMoreListener onLoadMoreListener;

    /**
     * The RecyclerView must already have its layout manager set, because the paging listener is
     * only attached when it is a LinearLayoutManager (including subclasses); otherwise paging
     * never triggers.
     */
    public CommentAdapter(Activity activity, ArrayList<Comment> comments,
                          RecyclerView recyclerView, int type){
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.comments = comments;
        this.type = type;

        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager){
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)
                    recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if(hasMore) {
                        // Counts are read from the layout manager at every scroll event, so rows
                        // added since the last event, including a null placeholder, are included.
                        totalItemCount = linearLayoutManager.getItemCount();
                        // This returns RecyclerView.NO_POSITION (-1) when no row is fully visible,
                        // which makes the check 4 >= total, so lists of up to 4 items trigger at
                        // once.
                        lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                        if(!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if(onLoadMoreListener != null)
                                onLoadMoreListener.onLoadMore();
                            // The flag is raised even when no listener is registered, so after
                            // that point no load fires until setLoaded is called.
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Must be called after a page has been appended (or has failed); without it the scroll
     * listener never fires onLoadMore again.
     */
    public void setLoaded(){
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * A null entry maps to the load-more row; otherwise the presence of tag_comment alone decides
     * between a plain comment and a reply.
     */
    @Override
    public int getItemViewType(int position) {
        Comment comment = comments.get(position);
        if(comment == null)
            return LOAD_MORE_TYPE;
        else if(comment.tag_comment == null)
            return COMMENT_TYPE;
        else
            return COMMENT_REPLY_TYPE;
    }

    /**
     * Each view type is inflated from its own layout without attaching to the parent, as
     * RecyclerView requires.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View commentView;
        switch(viewType){
            case COMMENT_TYPE:
                commentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_comment,
                        parent, false);
                return new CommentHolder(commentView);
            case COMMENT_REPLY_TYPE:
                commentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_comment_reply,
                        parent, false);
                return new CommentReplyHolder(commentView);
            case LOAD_MORE_TYPE:
                commentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_comment_load_more,
                        parent, false);
                return new LoadMoreHolder(commentView);
            default:
                break;
        }
        return null;
    }

    /**
     * Load-more rows fall through to the default branch and get no binding; listeners are
     * recreated on every bind so a recycled holder acts on the comment now shown, not the one it
     * held before.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        final Comment comment = comments.get(pos);
        switch(holder.getItemViewType()){
            case COMMENT_TYPE:
                final CommentHolder commentHolder = (CommentHolder)holder;

                // Clearing Glide and the name when there is no user stops a recycled row from
                // keeping the previous comment's avatar or a pending image load.
                if(comment.user != null) {
                    Glide.with(context).load(comment.user.profile_image).into(commentHolder.commentProfileImage);
                    commentHolder.commentUsername.setText(comment.user.username);
                } else {
                    Glide.with(context).clear(commentHolder.commentProfileImage);
                    commentHolder.commentUsername.setText("");
                }
                // The relative time is prefixed with a middle dot so it reads as a separator after
                // the username.
                commentHolder.commentTime.setText("\u00b7 "
                        + StringConverter.getTimeAgo(context, comment.createdAt));
                commentHolder.commentContent.setText(comment.content);
                // The icon only reflects like_status; updateCommentLikeImage triggers this rebind
                // after a like or unlike succeeds.
                if(comment.like_status)
                    commentHolder.commentLikeImage.setImageResource(R.drawable.btn_liked);
                else
                    commentHolder.commentLikeImage.setImageResource(R.drawable.btn_like);
                commentHolder.commentReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reply tagging is routed by the host's simple class name to one of three
                        // activities; any other host, or a missing activity, ignores the tap.
                        if (activity == null)
                            return;

                        String className = activity.getClass().getSimpleName();
                        if (className.equals("MainActivity")) {
                            ((MainActivity) activity).setTaggedComment(comment);
                        } else if (className.equals("StackedActivity")) {
                            ((StackedActivity) activity).setTaggedComment(comment);
                        } else if (className.equals("MagazineViewerActivity")) {
                            ((MagazineViewerActivity) activity).setTaggedComment(comment);
                        }
                    }
                });
                // Tapping the comment body opens the options dialog for this comment.
                commentHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCommentMoreDialog(comment);
                    }
                });
                // The current like_status picks the call: liked comments send a DELETE, others a
                // POST; the icon only changes after the server confirms.
                commentHolder.commentLikeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(comment.like_status)
                            unlikeComment(comment);
                        else
                            likeComment(comment);
                    }
                });
                commentHolder.commentProfileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToUser(comment.user);
                    }
                });
                commentHolder.commentUsername.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToUser(comment.user);
                    }
                });
                break;
            // The reply row binds the same fields as a plain comment plus the tagged parent's
            // user, time and content.
            case COMMENT_REPLY_TYPE:
                final CommentReplyHolder commentReplyHolder = (CommentReplyHolder)holder;

                if(comment.user != null) {
                    Glide.with(context).load(comment.user.profile_image).into(commentReplyHolder.commentProfileImage);
                    commentReplyHolder.commentUsername.setText(comment.user.username);
                } else {
                    Glide.with(context).clear(commentReplyHolder.commentProfileImage);
                    commentReplyHolder.commentUsername.setText("");
                }
                commentReplyHolder.commentTime.setText("\u00b7 "
                        + StringConverter.getTimeAgo(context, comment.createdAt));
                commentReplyHolder.commentContent.setText(comment.content);
                if(comment.like_status)
                    commentReplyHolder.commentLikeImage.setImageResource(R.drawable.btn_liked);
                else
                    commentReplyHolder.commentLikeImage.setImageResource(R.drawable.btn_like);

                // tag_comment is non-null here because getItemViewType only returns
                // COMMENT_REPLY_TYPE for such comments; only its user may be missing.
                if(comment.tag_comment.user != null) {
                    Glide.with(context).load(comment.tag_comment.user.profile_image)
                            .into(commentReplyHolder.commentParentProfileImage);
                    commentReplyHolder.commentParentUsername.setText(comment.tag_comment.user.username);
                } else {
                    Glide.with(context).clear(commentReplyHolder.commentParentProfileImage);
                    commentReplyHolder.commentParentUsername.setText("");
                }
                commentReplyHolder.commentParentTime.setText("\u00b7 "
                        + StringConverter.getTimeAgo(context, comment.tag_comment.createdAt));
                commentReplyHolder.commentParentContent.setText(comment.tag_comment.content);
                commentReplyHolder.commentReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity == null)
                            return;

                        String className = activity.getClass().getSimpleName();
                        if (className.equals("MainActivity")) {
                            ((MainActivity) activity).setTaggedComment(comment);
                        } else if (className.equals("StackedActivity")) {
                            ((StackedActivity) activity).setTaggedComment(comment);
                        } else if (className.equals("MagazineViewerActivity")) {
                            ((MagazineViewerActivity) activity).setTaggedComment(comment);
                        }
                    }
                });
                commentReplyHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCommentMoreDialog(comment);
                    }
                });
                commentReplyHolder.commentLikeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(comment.like_status)
                            unlikeComment(comment);
                        else
                            likeComment(comment);
                    }
                });
                commentReplyHolder.commentProfileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToUser(comment.user);
                    }
                });
                commentReplyHolder.commentUsername.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToUser(comment.user);
                    }
                });
                // Tapping the parent's avatar or name opens the parent author's profile, not the
                // reply author's.
                commentReplyHolder.commentParentProfileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToUser(comment.tag_comment.user);
                    }
                });
                commentReplyHolder.commentParentUsername.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToUser(comment.tag_comment.user);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Reads the host's current tab by the same simple-name dispatch as reply tagging, returning 0
     * when there is no activity or the host is not one of the three.
     */
    private int getActivatedTab() {
        if (activity == null)
            return 0;

        String className = activity.getClass().getSimpleName();
        if (className.equals("MainActivity")) {
            return ((MainActivity) activity).getCurrentTab();
        } else if (className.equals("StackedActivity")) {
            return ((StackedActivity) activity).getCurrentTab();
        } else if (className.equals("MagazineViewerActivity")) {
            return ((MagazineViewerActivity) activity).getCurrentTab();
        }

        return 0;
    }

    /**
     * Opens StackedActivity in profile mode and passes on the current tab; the user comes straight
     * from the comment and may be null. NEW_TASK is needed because the intent is started from the
     * application context, not an activity.
     */
    private void goToUser(User user) {
        Intent intent = new Intent(context, StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.PROFILE_TYPE);
        intent.putExtra("magg activated tab tag", getActivatedTab());
        intent.putExtra("magg user tag", user);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Linear scan that skips null placeholders and refreshes only the first row whose code
     * matches; the given comment's code must be non-null or equals throws.
     */
    private void updateCommentLikeImage(Comment comment) {
        for(int i = 0; i < comments.size(); i++) {
            Comment current = comments.get(i);
            if(current == null)
                continue;

            if(comment.code.equals(current.code)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Sends a JSON POST with the comment id and content type through the Volley queue; on a true
     * status it adds one like and marks the comment liked, then redraws its row.
     */
    private void likeComment(final Comment comment) {
        JSONObject body = new JSONObject();
        final String requestBody;

        try {
            // Only MAGAZINE_TYPE sends "magazine"; FEED_TYPE and any other value send "feed".
            String contentType = this.type == MAGAZINE_TYPE ? "magazine" : "feed";
            body.put("comment_id", comment.id);
            body.put("type", contentType);

            requestBody = body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String url = "https://server.example/" + COMMENT_LIKE_URL;
        HeaderStringRequest likeRequest = new HeaderStringRequest(context, com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject resObject = new JSONObject(response);

                            // A missing or JSON-null status counts as failure, and the method then
                            // returns without a toast or any state change.
                            boolean success = (resObject.has("status") && !resObject.isNull("status")) ?
                                    resObject.getBoolean("status") : false;
                            if(!success)
                                return;

                            // Volley delivers responses on the main thread, so the comment and the
                            // adapter can be updated here directly.
                            comment.likes_cnt += 1;
                            comment.like_status = true;
                            FirebaseLogEvent.getInstance(context).sendFirebaseEvent("like_comment");
                            updateCommentLikeImage(comment);
                        } catch (JSONException e) {
                            // Only a body that is not valid JSON or has a non-boolean status shows
                            // a toast here; network and HTTP errors go to the error listener
                            // below.
                            PhoneController.makeToast(activity, context.getString(R.string.error_toast_message),
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PhoneController.makeToast(activity, context.getString(R.string.error_toast_message),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            // Overrides make Volley send the prebuilt JSON string as a UTF-8 body instead of form
            // parameters.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }

                // Reached only if UTF-8 encoding throws, and then falls back to the base request's
                // body.
                return super.getBody();
            }
        };

        MaggSingleton.getInstance(context).getRequestQueue().add(likeRequest);
    }

    /**
     * Unlike goes through OkHttp rather than Volley: a DELETE with a form body holding only
     * comment_id, authorized with the bearer token stored by InfoSaver.
     */
    private void unlikeComment(final Comment comment) {
        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("comment_id", String.valueOf(comment.id))
                .build();

        Request request = new Request.Builder()
                .url("https://server.example/" + COMMENT_LIKE_URL)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(context).getToken())
                .delete(formBody)
                .build();

        Call call = client.newCall(request);
        // OkHttp runs these callbacks on a background thread, so every toast and adapter update
        // below is posted to the UI thread through the activity.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(activity == null)
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PhoneController.makeToast(activity, context.getString(R.string.error_toast_message),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    // A response with no body is dropped without any feedback, as is one whose
                    // status is missing or false.
                    if(responseBody != null){
                        JSONObject resObject = new JSONObject(responseBody.string());

                        boolean success = (resObject.has("status") && !resObject.isNull("status"))
                                ? resObject.getBoolean("status") : false;
                        if(!success)
                            return;

                        if(activity == null)
                            return;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The count is clamped so it cannot drop below zero: a comment
                                // shown liked with likes_cnt 0 goes to -1 and then back to 0.
                                comment.likes_cnt -= 1;
                                if(comment.likes_cnt < 0)
                                    comment.likes_cnt = 0;
                                comment.like_status = false;
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("unlike_comment");
                                updateCommentLikeImage(comment);
                            }
                        });
                    }
                } catch (JSONException e) {
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PhoneController.makeToast(activity,
                                        context.getString(R.string.error_toast_message),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Single POST whose server reply decides the state: result "like" marks the comment liked,
     * "delete" marks it unliked, and any other value leaves like_status unchanged.
     */
    private void switchLikeComment(final Comment comment) {
        JSONObject body = new JSONObject();
        final String requestBody;

        try {
            body.put("comment_id", comment.id);

            requestBody = body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String url = "https://server.example/" + COMMENT_LIKE_URL;
        HeaderStringRequest likeRequest = new HeaderStringRequest(context, com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resObject = new JSONObject(response);

                    boolean success = (resObject.has("status") && !resObject.isNull("status")) ?
                            resObject.getBoolean("status") : false;
                    if(!success)
                        return;
                    // A success status without a result returns before any state change, event or
                    // redraw.
                    if(!resObject.has("result") || resObject.isNull("result"))
                        return;

                    String result = resObject.getString("result");
                    if(result.equals("like")) {
                        comment.like_status = true;
                    } else if(result.equals("delete")) {
                        comment.like_status = false;
                    }

                    if(comment.like_status)
                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("unlike_comment");
                    else
                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("like_comment");
                    updateCommentLikeImage(comment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Errors on this request are ignored: no toast and no state change.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }

                return super.getBody();
            }
        };

        MaggSingleton.getInstance(context).getRequestQueue().add(likeRequest);
    }

    /**
     * The dialog is shown before its window is changed; the current attributes are copied and only
     * the width is replaced, so the dialog spans the screen width on a transparent background.
     */
    private void showCommentMoreDialog(Comment comment) {
        CommentMoreDialog commentMoreDialog = new CommentMoreDialog(activity, comment);
        commentMoreDialog.show();

        commentMoreDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(commentMoreDialog.getWindow().getAttributes());
        layoutParams.width= WindowManager.LayoutParams.MATCH_PARENT;
        commentMoreDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * The count includes null load-more placeholders, since each one takes up a row.
     */
    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Swaps the list reference and rebinds every row; it does not reset the loading flag or
     * hasMore, so the caller manages paging state separately.
     */
    public void changeDataSet(ArrayList<Comment> newComments) {
        comments = newComments;
        notifyDataSetChanged();
    }

    /**
     * Caches the plain comment row's views once per inflation so binding does no lookups.
     */
    private class CommentHolder extends RecyclerView.ViewHolder{
        private LinearLayout commentLayout;
        private CircleImageView commentProfileImage;
        private TextView commentUsername;
        private TextView commentTime;
        private TextView commentContent;
        private TextView commentReply;
        private ImageView commentLikeImage;
        public CommentHolder(View v) {
            super(v);
            commentLayout = v.findViewById(R.id.commentLayout);
            commentProfileImage = v.findViewById(R.id.commentProfileImage);
            commentUsername = v.findViewById(R.id.commentUsername);
            commentTime = v.findViewById(R.id.commentTime);
            commentContent = v.findViewById(R.id.commentContent);
            commentReply = v.findViewById(R.id.commentReply);
            commentLikeImage = v.findViewById(R.id.commentLikeImage);
        }
    }

    /**
     * Same views as the plain comment row plus the four views that show the tagged parent comment.
     */
    private class CommentReplyHolder extends RecyclerView.ViewHolder{
        private LinearLayout commentLayout;
        private CircleImageView commentProfileImage;
        private TextView commentUsername;
        private TextView commentTime;
        private TextView commentContent;
        private TextView commentReply;
        private ImageView commentLikeImage;
        private CircleImageView commentParentProfileImage;
        private TextView commentParentUsername;
        private TextView commentParentTime;
        private TextView commentParentContent;
        public CommentReplyHolder(View v) {
            super(v);
            commentLayout = v.findViewById(R.id.commentLayout);
            commentProfileImage = v.findViewById(R.id.commentProfileImage);
            commentUsername = v.findViewById(R.id.commentUsername);
            commentTime = v.findViewById(R.id.commentTime);
            commentContent = v.findViewById(R.id.commentContent);
            commentReply = v.findViewById(R.id.commentReply);
            commentLikeImage = v.findViewById(R.id.commentLikeImage);
            commentParentProfileImage = v.findViewById(R.id.commentParentProfileImage);
            commentParentUsername = v.findViewById(R.id.commentParentUsername);
            commentParentTime = v.findViewById(R.id.commentParentTime);
            commentParentContent = v.findViewById(R.id.commentParentContent);
        }
    }

    /**
     * Holds the load-more row, which has no data to bind.
     */
    private class LoadMoreHolder extends RecyclerView.ViewHolder{
        public LoadMoreHolder(View v) {
            super(v);
        }
    }
}
