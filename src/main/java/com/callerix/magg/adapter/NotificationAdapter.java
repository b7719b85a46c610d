/*
 * Turns a list of notifications into the rows of a RecyclerView: rows for notifications, one
 * leading "new" header, day-group headers, and load-more rows. init rebuilds the row list from the
 * notification list, and the view-type, bind and count methods all read that row list. Taps on a
 * row open a profile, a feed page or a magazine. They can also send subscribe, unsubscribe, accept
 * or decline requests, using Volley for PUT/POST/GET and OkHttp for DELETE. Replies come back and
 * update the shared row list and user objects in place before the adapter is notified. Loading
 * more rows is driven by a scroll listener: it calls the registered listener once and waits for
 * setLoaded before it can fire again.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Notification;
import com.callerix.magg.object.Page;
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

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Relative path appended to the server base address. The PUT that accepts a subscription
     * request and the DELETE that declines one both use it.
     */
    public final static String SUBSCRIBE_REQUEST_URL = "api/subscribe/requests";
    public final static String SINGLE_PAGE_URL = "api/feed/one?feed_id=";
    /**
     * View-type codes. getItemViewType returns them, and onCreateViewHolder and onBindViewHolder
     * switch on them to choose a layout and a binding.
     */
    public final static int NOTIFICATION_TYPE = 0;
    public final static int NEW_TYPE = 1;
    public final static int DATE_TYPE = 2;
    public final static int LOAD_MORE_TYPE = 3;

    private Context context;
    private Activity activity;

    /**
     * The caller's notification list, kept by reference. declineSubscriptionRequest removes items
     * from it directly, and changeDataSet replaces it.
     */
    public ArrayList<Notification> notifications;
    /**
     * The rows actually displayed, built by init. Each entry is either a notification row, the
     * single "new" header (isNew true), a date header (date set), or a null entry, which
     * getItemViewType shows as a load-more row.
     */
    public ArrayList<NotificationCard> notificationCards;

    /**
     * Public flag the owner sets. While it is false the scroll listener returns at once, so
     * onLoadMore is never requested.
     */
    public boolean hasMore = false;
    // 아래는 loadMore 를 위한 변수들
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set to true when a load-more request fires, and back to false only by setLoaded. This stops
     * every scroll event near the end from firing onLoadMore again.
     */
    private boolean loading;
    /**
     * How many rows before the end counts as near enough to load more.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    /**
     * Keeps the application context for resources, Glide and intents, and the Activity for toasts
     * and runOnUiThread. It builds the rows at once, then attaches a load-more scroll listener
     * only when the RecyclerView already has a LinearLayoutManager.
     */
    public NotificationAdapter(Activity activity, ArrayList<Notification> notificationData, RecyclerView recyclerView) {
        notificationCards = new ArrayList<>();
        this.activity = activity;
        context = activity.getApplicationContext();
        this.notifications = notificationData;
        init(notificationData);

        // With any other layout manager, or none, no scroll listener is added and onLoadMore is
        // never triggered by this adapter.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                    super.onScrolled(recyclerView, dx, dy);
                    if (!hasMore) return;
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // Fires when the last fully visible position is within visibleThreshold of the
                    // end. Example: 20 items with item 15 fully visible gives 20 <= 15 + 5, so it
                    // fires; with item 14 visible, 20 <= 19 is false, so it does not.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null)
                            onLoadMoreListener.onLoadMore();
                        // Set even when no listener is registered, so loading stays true until
                        // setLoaded is called.
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * Rebuilds notificationCards from scratch. First an optional "new" header, then one row per
     * notification in the given order, then date headers inserted in front of the first row of
     * each day group. The grouping assumes the list is ordered newest first, because each header
     * is added only once, at the first matching row.
     */
    private void init(ArrayList<Notification> notificationDataSet) {
        notificationCards.clear();

        // Each counter is only ever 0 or 1, and records whether that header has been inserted yet.
        int newAdded = 0, todayAdded = 0, yesterdayAdded = 0, thisWeekAdded = 0, previousAdded = 0;

        // The "new" header is added only when the very first notification is new. A new item later
        // in the list does not produce a header.
        if (notificationDataSet.size() > 0 && notificationDataSet.get(0).isNew) {
            notificationCards.add(new NotificationCard(null, true, null));
            newAdded++;
        }

        for (int i = 0; i < notificationDataSet.size(); i++) {
            notificationCards.add(new NotificationCard(notificationDataSet.get(i), false, null));
        }

        // Counts the rows to skip before adding date headers: the header itself plus the run of
        // leading new notifications. Example: isNew flags true, true, false give newCount 3, so
        // dating starts at row 3, the first old notification. Without a "new" header, newCount
        // stays 0 and every row is dated.
        int newCount = 0;
        if (newAdded != 0) {
            newCount = 1;
            for (int i = 0; i < notificationDataSet.size(); i++) {
                if (notificationDataSet.get(i).isNew) newCount++;
                else break;
            }
        }

        // The loop bound is re-read on each pass because inserting headers grows the list while
        // iterating.
        for (int i = newCount; i < notificationCards.size(); i++) {
            NotificationCard notificationCard = notificationCards.get(i);
            if (notificationCard.notification != null) {
                // Days since createdAt, as computed by StringConverter. Under 1 goes to today,
                // under 2 to yesterday, under 7 to this week, and over 7 to previous.
                int daysAgo = StringConverter.getDaysAgo(notificationCard.notification.createdAt);
                if (daysAgo < 1) { // 오늘
                    if (todayAdded == 0) {
                        notificationCards.add(i, new NotificationCard(context.getString(R.string.today)));
                        // After inserting at i, the notification has shifted to i + 1.
                        // Incrementing here, plus the loop's own increment, moves past both the
                        // header and that notification, so the header is not examined again.
                        i++;
                        todayAdded++;
                    }
                } else if (daysAgo < 2) { // 어제
                    if (yesterdayAdded == 0) {
                        notificationCards.add(i, new NotificationCard(context.getString(R.string.yesterday)));
                        i++;
                        yesterdayAdded++;
                    }
                } else if (daysAgo < 7) { // 이번 주
                    if (thisWeekAdded == 0) {
                        notificationCards.add(i, new NotificationCard(context.getString(R.string.this_week)));
                        i++;
                        thisWeekAdded++;
                    }
                } else if (daysAgo > 7) { // 이전
                    // Once the previous header exists, the loop ends at the next row older than 7
                    // days, since no later header can follow.
                    if (previousAdded == 0) {
                        notificationCards.add(i, new NotificationCard(context.getString(R.string.previous)));
                        i++;
                        previousAdded++;
                    }
                    else break;
                }
            }
        }
    }

    /**
     * The owner calls this after appending the loaded items. It re-arms the scroll listener.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * The listener is held until replaced. Passing null makes the scroll check fire nothing, while
     * loading is still set to true.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }


    /**
     * The order of checks matters. Null entries are tested first, so they never reach the field
     * access, and a row holding a notification counts as a notification even if its other fields
     * are set.
     */
    @Override
    public int getItemViewType(int position) {
        NotificationCard notificationCard = notificationCards.get(position);
        if (notificationCard == null) return LOAD_MORE_TYPE;
        if (notificationCard.notification != null) return NOTIFICATION_TYPE;
        if (notificationCard.isNew) return NEW_TYPE;
        if (notificationCard.date != null) return DATE_TYPE;
        return super.getItemViewType(position);
    }

    /**
     * Inflates one layout per view type, and each holder finds its own child views once here.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case LOAD_MORE_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_notification_load_more, parent, false);
                return new LoadMoreHolder(v);
            case NOTIFICATION_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_notification, parent, false);
                return new ViewHolder(v);
            case NEW_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_notification_new, parent, false);
                return new NewHolder(v);
            case DATE_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_notification_date, parent, false);
                return new DateHolder(v);
        }
        return null;
    }


    /**
     * Only notification and date rows need binding. The "new" header and load-more rows have fixed
     * layouts.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder inputHolder, int position) {
        final NotificationCard notificationCard = notificationCards.get(position);

        switch (inputHolder.getItemViewType()) {
            case NEW_TYPE:
                break;
            case NOTIFICATION_TYPE:
                ViewHolder viewHolder = (ViewHolder)inputHolder;
                final Notification notification = notificationCard.notification;

                // Without a user, a local placeholder is loaded so a recycled holder never keeps
                // the previous row's avatar.
                if (notification.user != null)
                    Glide.with(context).load(notification.user.profile_image).into(viewHolder.notificationUserImage);
                else
                    Glide.with(context).load(R.drawable.img_profile_placeholder).into(viewHolder.notificationUserImage);

                // Picks the right-hand image in priority order: page preview, then magazine cover,
                // then a subscribe, unsubscribe or pending button based on the user's subs_state.
                // If none applies, the view keeps whatever the recycled holder last showed.
                if (notification.page != null) {
                    Glide.with(context).load(notification.page.preview_image).error(R.drawable.img_page_placeholder).into(viewHolder.notificationImage);
                } else if (notification.magazine != null) {
                    Glide.with(context).load(notification.magazine.image).error(R.drawable.img_page_placeholder).into(viewHolder.notificationImage);
                } else if (notification.user != null) {
                    if (notification.user.subs_state == 0) {
                        viewHolder.notificationImage.setImageResource(R.drawable.btn_subscribe);
                    } else if (notification.user.subs_state == 1) {
                        viewHolder.notificationImage.setImageResource(R.drawable.btn_unsubscribe);
                    } else if (notification.user.subs_state == 2) {
                        viewHolder.notificationImage.setImageResource(R.drawable.btn_pending);
                    }
                }

                // Visibility is reset on every bind because holders are reused. The type switch
                // below then hides or shows views just for subscription and subscription-request
                // rows.
                viewHolder.notificationImage.setVisibility(View.VISIBLE);

                // 아래 두 개는 구독 요청 왔을 때 사용함.
                viewHolder.notificationSubscribeImage.setVisibility(View.INVISIBLE);
                viewHolder.notificationSubscribeBtnLayout.setVisibility(View.GONE);
                // 구독 요청은 buttonLayout 이 보여야함.

                if (notification.user != null) {
                    String username = notification.user.username;
                    String verb = "";
                    String content = "";
                    // Picks the verb resource per notification type. Comment-related types also
                    // add the comment text after a leading space. Unknown types leave verb and
                    // content empty, so only the name and time show.
                    switch(notification.type) {
                        case 100:
                            // 매거진 좋아요
                            verb = context.getString(R.string.notification_magazine_like_message);
                            break;
                        case 101:
                            // 매거진 댓글
                            verb = context.getString(R.string.notification_magazine_comment_message);
                            content = " " + notification.content;
                            break;
                        case 102:
                            // 매거진 대댓글
                            verb = context.getString(R.string.notification_reply_comment_message);
                            content = " " + notification.content;
                            break;
                        case 103:
                            // 매거진 댓글 좋아요
                            verb = context.getString(R.string.notification_like_comment_message);
                            content = " " + notification.content;
                            break;
                        // Subscription rows swap the plain image for the subscribe-state button.
                        // The image layout's click handler then toggles the subscription.
                        case 0:
                            // 구독
                            verb = context.getString(R.string.notification_subscribe_message);
                            viewHolder.notificationImage.setVisibility(View.INVISIBLE);
                            viewHolder.notificationSubscribeImage.setVisibility(View.VISIBLE);
                            if (notification.user.subs_state == 0) {
                                viewHolder.notificationSubscribeImage.setImageResource(R.drawable.btn_subscribe);
                            } else if (notification.user.subs_state == 1) {
                                viewHolder.notificationSubscribeImage.setImageResource(R.drawable.btn_unsubscribe);
                            } else if (notification.user.subs_state == 2) {
                                viewHolder.notificationSubscribeImage.setImageResource(R.drawable.btn_pending);
                            }
                            break;
                        case 1:
                            // 좋아요
                            verb = context.getString(R.string.notification_like_message);
                            break;
                        case 2:
                            // 스크랩
                            verb = context.getString(R.string.notification_scrap_message);
                            break;
                        case 3:
                            // 댓글
                            verb = context.getString(R.string.notification_comment_message);
                            content = " " + notification.content;
                            break;
                        case 4:
                            // 대댓글
                            verb = context.getString(R.string.notification_reply_comment_message);
                            content = " " + notification.content;
                            break;
                        case 5:
                            // 댓글 좋아요
                            verb = context.getString(R.string.notification_like_comment_message);
                            content = " " + notification.content;
                            break;
                        // Subscription-request rows hide both images and show the accept/delete
                        // buttons instead.
                        case 6:
                            // 구독 요청
                            verb = context.getString(R.string.notification_subscription_request_message);
                            viewHolder.notificationSubscribeBtnLayout.setVisibility(View.VISIBLE);
                            viewHolder.notificationImage.setVisibility(View.INVISIBLE);
                            viewHolder.notificationSubscribeImage.setVisibility(View.INVISIBLE);
                            break;
                    }
                    // Two spaces separate the message from the short relative time.
                    String before = "  ";
                    String time = StringConverter.getTimeAgoShort(context, notification.createdAt);
                    String text = username + verb + content + before + time;

                    // The text is username, then verb, then content, then spacing and time, and
                    // each span below colours one of those parts by summed lengths. Example:
                    // username length 3, verb 6, content 0 gives black over [0,3), grey over
                    // [3,9), an empty black span [9,9), and the time colour from 9 to the end.
                    Spannable spannable = new SpannableString(text);

                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.black)), 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.profileGreyTextColor)), username.length(), username.length() + verb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.black)), username.length() + verb.length(), username.length() + verb.length() + content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.notificationTimeTextColor)), username.length() + verb.length() + content.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    viewHolder.notificationMessage.setText(spannable);
                } else {
                    // A notification without a user cannot build the message, so the generic error
                    // text is shown instead.
                    viewHolder.notificationMessage.setText(context.getString(R.string.error_toast_message));
                }

                // Listeners are set again on every bind so they capture this row's notification,
                // not the one a recycled holder showed before.
                viewHolder.notificationUserImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToUser(notification.user);
                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("go_user_from_notification");
                    }
                });

                // These buttons are visible only on type 6 rows, but the listeners are attached
                // for every type.
                viewHolder.notificationSubscribeAcceptBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acceptSubscriptionRequest(notification);
                    }
                });

                viewHolder.notificationSubscribeDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        declineSubscriptionRequest(notification);
                    }
                });

                // A tap on the row body routes by type. Type 0 and 6 open the sender's profile,
                // types 1 and 2 open the page, 3 to 5 open the page with comments, 100 opens the
                // magazine, and 101 to 103 open the magazine with comments. All except 6 and 103
                // log an analytics event.
                viewHolder.notificationCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch(notification.type) {
                            case 0:
                                goToUser(notification.user);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_subscribe_notification");
                                break;
                            case 1:
                                goToFeed(notification.page);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_like_notification");
                                break;
                            case 2:
                                goToFeed(notification.page);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_scrap_notification");
                                break;
                            case 3:
                                goToFeedAndOpenComment(notification.page);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_comment_notification");
                                break;
                            case 4:
                                goToFeedAndOpenComment(notification.page);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_comment_reply_notification");
                                break;
                            case 5:
                                goToFeedAndOpenComment(notification.page);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_comment_like_notification");
                                break;
                            case 6:
                                goToUser(notification.user);
                                break;
                            case 100:
                                goToMagazine(notification.magazine);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_magazine_like_notification");
                                break;
                            case 101:
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_magazine_comment_notification");
                                goToMagazineAndOpenComment(notification.magazine);
                                break;
                            case 102:
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_magazine_comment_notification");
                                goToMagazineAndOpenComment(notification.magazine);
                                break;
                            case 103:
                                goToMagazineAndOpenComment(notification.magazine);
                                break;
                        }
                    }
                });

                // A tap on the right-hand image mostly mirrors the row tap. The difference is type
                // 0, where it subscribes or unsubscribes instead of opening the profile, and it
                // logs no events for magazine types.
                viewHolder.notificationImageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch(notification.type) {
                            case 0:
                                // State 0 (subscribe button showing) sends a subscribe. States 1
                                // and 2, subscribed or pending, both send the DELETE, which
                                // cancels either one.
                                if (notification.user.subs_state == 0) {
                                    subscribeUser(notification.user); // 구독
                                } else if (notification.user.subs_state == 1 || notification.user.subs_state == 2) {
                                    unsubscribeUser(notification.user); // 구독 취소
                                }
                                break;
                            case 1:
                                goToFeed(notification.page);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_like_notification");
                                break;
                            case 2:
                                goToFeed(notification.page);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_scrap_notification");
                                break;
                            case 3:
                                goToFeedAndOpenComment(notification.page);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_comment_notification");
                                break;
                            case 4:
                                goToFeedAndOpenComment(notification.page);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_comment_reply_notification");
                                break;
                            case 5:
                                goToFeedAndOpenComment(notification.page);
                                FirebaseLogEvent.getInstance(context).sendFirebaseEvent("click_comment_like_notification");
                                break;
                            case 6:
                                goToUser(notification.user);
                                break;
                            case 100:
                                goToMagazine(notification.magazine);
                                break;
                            case 101:
                                goToMagazineAndOpenComment(notification.magazine);
                                break;
                            case 102:
                                goToMagazineAndOpenComment(notification.magazine);
                                break;
                            case 103:
                                goToMagazineAndOpenComment(notification.magazine);
                                break;
                        }
                    }
                });
                break;
            case DATE_TYPE:
                DateHolder dateHolder = (DateHolder)inputHolder;
                dateHolder.notificationDateText.setText(notificationCard.date);
                break;
            case LOAD_MORE_TYPE:
                break;
        }
    }

    /**
     * Linear search of the rows by Notification.equals, returning -1 when the notification is no
     * longer listed. Callers use it to find the adapter position after an asynchronous reply.
     */
    private int getPosition(Notification targetData) {
        for (int i = 0; i < notificationCards.size(); i++) {
            NotificationCard notificationCard = notificationCards.get(i);
            if (notificationCard.notification != null && notificationCard.notification.equals(targetData)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the notification id and sender id as JSON in a PUT. On a successful reply with a
     * non-null result, the row is turned into a plain subscription notification in place.
     */
    private void acceptSubscriptionRequest(final Notification notification) {
        JSONObject jsonObject = new JSONObject();
        final String requestBody;

        try {
            jsonObject.put("notification_id", notification.id);
            jsonObject.put("send_user_id", notification.user.id);
            requestBody = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // HeaderStringRequest is given the context, likely to add authentication headers. The
        // anonymous subclass below supplies the JSON body and content type that a plain string
        // request would not send.
        HeaderStringRequest request = new HeaderStringRequest(context, com.android.volley.Request.Method.PUT, "http://backend.example/" + SUBSCRIBE_REQUEST_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or null status field counts as failure. A failed status gives no
                    // toast; only parse errors and network errors show one.
                    boolean status = jsonObject.has("status") && !jsonObject.isNull("status") ? jsonObject.getBoolean("status") : false;
                    if (status) {
                        if (jsonObject.has("result") && !jsonObject.isNull("result")) {
                            // Changing the type to 0 makes the next bind draw the row as a
                            // subscription notification, hiding the accept/delete buttons.
                            notification.type = 0;
                            int position = getPosition(notification);
                            if (position != -1) notifyItemChanged(position);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (activity != null)
                        PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (activity != null)
                    PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Encodes the prepared JSON as UTF-8. requestBody is always set here, because the
            // method returns earlier if building it fails.
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        MaggSingleton.getInstance(context).getRequestQueue().add(request);
    }

    /**
     * Sends a DELETE with a form body through OkHttp, adding the bearer token by hand. On success,
     * the notification is removed from both the source list and the rows.
     */
    private void declineSubscriptionRequest(final Notification notification) {
        // A new client is built for each call.
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("notification_id", String.valueOf(notification.id))
                .add("send_user_id", String.valueOf(notification.user.id))
                .build();

        Request deleteRequest = new Request.Builder()
                .url("http://backend.example/" + SUBSCRIBE_REQUEST_URL)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(context).getToken())
                .delete(formBody)
                .build();

        // OkHttp runs these callbacks on a background thread. Every toast and every change to the
        // adapter's lists is therefore posted to the UI thread.
        client.newCall(deleteRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // With no activity there is no thread to post to, so the failure is dropped
                // silently.
                if(activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        // The body is read on the background thread, because string() performs the
                        // blocking read.
                        final JSONObject jsonObject = new JSONObject(body.string());
                        boolean status = jsonObject.has("status") && !jsonObject.isNull("status") ? jsonObject.getBoolean("status") : false;
                        if (status) {
                            if(activity != null)
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The position is looked up before removing from the list.
                                        // Date headers are not rebuilt, so a header can remain
                                        // with no rows under it.
                                        int position = getPosition(notification);
                                        notifications.remove(notification);
                                        if (position != -1) {
                                            notificationCards.remove(position);
                                            notifyItemRemoved(position);
                                        }
                                    }
                                });
                        }
                    }
                } catch (JSONException e) {
                    if(activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the profile screen in StackedActivity. FLAG_ACTIVITY_NEW_TASK is required because the
     * intent is started from the application context, not an Activity.
     */
    private void goToUser(User user) {
        if (user == null) return;
        Intent intent = new Intent(context, StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.PROFILE_TYPE);
        // Every intent built here passes 2 under this key, unchanged.
        intent.putExtra("magg activated tab tag", 2);
        intent.putExtra("magg user tag", user);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Both wrappers ignore a null page, so page-less notifications of these types do nothing when
     * tapped.
     */
    private void goToFeed(Page page) {
        if (page == null) return;
        goToFeedActivity(page);
    }

    private void goToFeedAndOpenComment(Page page) {
        if (page == null) return;
        goToFeedActivityAndOpenComment(page);
    }

    /**
     * Wraps the single page in a one-item list at position 0, the list form that the feed screen
     * reads.
     */
    private void goToFeedActivity(Page page) {
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(page);

        Intent intent = new Intent(context, StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.FEED_TYPE);
        intent.putExtra("magg activated tab tag", 2);
        intent.putExtra("magg pages tag", pages);
        intent.putExtra("magg position tag", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Same as goToFeedActivity, plus the flag asking the feed screen to open the comments.
     */
    private void goToFeedActivityAndOpenComment(Page page) {
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(page);

        Intent intent = new Intent(context, StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.FEED_TYPE);
        intent.putExtra("magg activated tab tag", 2);
        intent.putExtra("magg pages tag", pages);
        intent.putExtra("magg position tag", 0);
        intent.putExtra("magg have to open comment", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * The notification's magazine is used only for its id. The full magazine is fetched from the
     * server and parsed with JsonParser before the viewer opens.
     */
    private void goToMagazine(final Magazine magazine) {
        String url = "http://backend.example/api/magazine/specific?magazineId=" + magazine.id;
        HeaderStringRequest request = new HeaderStringRequest(context, com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean status = jsonObject.has("status") && !jsonObject.isNull("status") ? jsonObject.getBoolean("status") : false;
                    if (status) {
                        // Only a true status with a non-null data object opens the viewer. Any
                        // other reply, or a parse error, leaves the user on this screen with no
                        // message.
                        JSONObject data = jsonObject.has("data") && !jsonObject.isNull("data") ? jsonObject.getJSONObject("data") : null;
                        if (data != null) {
                            Magazine magazine = JsonParser.getMagazine(data);
                            Intent intent = new Intent(context, MagazineViewerActivity.class);
                            intent.putExtra("magg magazine tag", magazine);
                            intent.putExtra("magg position tag", 0);
                            intent.putExtra("magg activated tab tag", 2);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are ignored, so the tap has no visible effect.
            @Override
            public void onErrorResponse(VolleyError error) { }
        });

        MaggSingleton.getInstance(context).getRequestQueue().add(request);
    }

    /**
     * Identical fetch to goToMagazine. The only difference is the extra asking the viewer to open
     * comments.
     */
    private void goToMagazineAndOpenComment(final Magazine magazine) {
        String url = "http://backend.example/api/magazine/specific?magazineId=" + magazine.id;
        HeaderStringRequest request = new HeaderStringRequest(context, com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean status = jsonObject.has("status") && !jsonObject.isNull("status") ? jsonObject.getBoolean("status") : false;
                    if (status) {
                        JSONObject data = jsonObject.has("data") && !jsonObject.isNull("data") ? jsonObject.getJSONObject("data") : null;
                        if (data != null) {
                            Magazine magazine = JsonParser.getMagazine(data);
                            Intent intent = new Intent(context, MagazineViewerActivity.class);
                            intent.putExtra("magg magazine tag", magazine);
                            intent.putExtra("magg position tag", 0);
                            intent.putExtra("magg activated tab tag", 2);
                            intent.putExtra("magg have to open comment", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }
        });

        MaggSingleton.getInstance(context).getRequestQueue().add(request);
    }

    /**
     * Posts the target user's id as JSON. On success it updates the same User object in place,
     * then spreads the new state to every row from that user.
     */
    private void subscribeUser(final User user) {
        JSONObject jsonObject = new JSONObject();
        final String requestBody;

        try {
            jsonObject.put("r_user_id", user.id);
            requestBody = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HeaderStringRequest request = new HeaderStringRequest(context, com.android.volley.Request.Method.POST, "http://backend.example/api/subscribe", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean status = jsonObject.has("status") && !jsonObject.isNull("status") ? jsonObject.getBoolean("status") : false;
                    if (status) {
                        String msg;
                        // Level 1 users get a pending state (2) and a "requested" toast. Otherwise
                        // the subscription is immediate: state 1 and the subscriber count goes up
                        // by one.
                        if (user.level == 1) {
                            user.subs_state = 2; // 펜딩
                            msg = context.getString(R.string.subscribe_requested) + user.username;
                            if (activity != null)
                                PhoneController.makeToast(activity, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            user.subscribers_cnt++;
                            user.subs_state = 1; // unsubscribe 버튼
                            msg = context.getString(R.string.subscribe_done) + user.username;
                            if (activity != null)
                                PhoneController.makeToast(activity, msg, Toast.LENGTH_SHORT).show();
                        }
                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("subscribe_user_from_notification");
                        // Volley delivers this on the main thread, so updating the rows and
                        // calling notifyDataSetChanged directly needs no thread hop.
                        updateUserSubscription(user, user.subs_state);
                    }
                } catch (JSONException e) {
                    if (activity != null)
                        PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (activity != null)
                    PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        MaggSingleton.getInstance(context).getRequestQueue().add(request);
    }

    /**
     * Sends a DELETE with the target id as a form body. This one call serves both for ending a
     * subscription (state 1) and for withdrawing a pending request (state 2).
     */
    private void unsubscribeUser(final User user) {
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("r_user_id", String.valueOf(user.id))
                .build();

        Request deleteRequest = new Request.Builder()
                .url("http://backend.example/api/subscribe")
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(context).getToken())
                .delete(formBody)
                .build();

        client.newCall(deleteRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        final JSONObject jsonObject = new JSONObject(body.string());
                        boolean status = jsonObject.has("status") && !jsonObject.isNull("status") ? jsonObject.getBoolean("status") : false;
                        if (status) {
                            if (activity != null)
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg;
                                        // The subscriber count is decreased only for a real
                                        // subscription, and clamped at 0. A pending request only
                                        // shows the "canceled" toast.
                                        if (user.subs_state == 1) {
                                            user.subscribers_cnt--;
                                            if (user.subscribers_cnt < 0)
                                                user.subscribers_cnt = 0;
                                            msg = context.getString(R.string.unsubscribe_done) + user.username;
                                            PhoneController.makeToast(activity, msg, Toast.LENGTH_SHORT).show();
                                        } else if (user.subs_state == 2) {
                                            msg = context.getString(R.string.subscribe_request_canceled);
                                            PhoneController.makeToast(activity, msg, Toast.LENGTH_SHORT).show();
                                        }
                                        // The state becomes 0 whatever it was before, so the row
                                        // shows the subscribe button again.
                                        user.subs_state = 0; // subscribe
                                        FirebaseLogEvent.getInstance(context).sendFirebaseEvent("unsubscribe_user_from_notification");
                                        updateUserSubscription(user, user.subs_state);
                                    }
                                });
                        }
                    }
                } catch (JSONException e) {
                    if(activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A user can appear in several notifications as separate User objects. Matching on code copies
     * the new state to all of them, so each row shows the same button. A row whose user code is
     * null would throw here.
     */
    private void updateUserSubscription(User targetUser, int subs_state) {
        for (int i = 0; i < notificationCards.size(); i++) {
            NotificationCard notificationCard = notificationCards.get(i);
            if (notificationCard.notification != null) {
                Notification notification = notificationCard.notification;
                if (notification.user != null && targetUser != null) {
                    if (notification.user.code.equals(targetUser.code)) {
                        notification.user.subs_state = subs_state;
                    }
                }
            }
        }

        // A full refresh is used because any number of rows may have changed.
        notifyDataSetChanged();
    }

    /**
     * Adds one fixed card height per row of every kind, including null load-more rows. The result
     * is the row count times notification_card_height.
     */
    public int getRecyclerHeight() {
        int height = 0;
        for (int i = 0; i < notificationCards.size(); i++) {
            NotificationCard notificationCard = notificationCards.get(i);
            if (notificationCard == null) height += context.getResources().getDimensionPixelSize(R.dimen.notification_card_height);
            else if (notificationCard.notification != null) height += context.getResources().getDimensionPixelSize(R.dimen.notification_card_height);
            else if (notificationCard.isNew) height += context.getResources().getDimensionPixelSize(R.dimen.notification_card_height);
            else if (notificationCard.date != null) height += context.getResources().getDimensionPixelSize(R.dimen.notification_card_height);
        }
        return height;
    }

    /**
     * The count is the number of rows, including headers, not the number of notifications.
     */
    @Override
    public int getItemCount() {
        return notificationCards.size();
    }


    /**
     * Holds every child view of a notification row. The subscribe image and the accept/delete
     * button layout overlap the main image area, and bind switches between them.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView notificationMessage, notificationSubscribeAcceptBtn, notificationSubscribeDeleteBtn;
        CircleImageView notificationUserImage;
        ImageView notificationImage, notificationSubscribeImage;
        RelativeLayout notificationImageLayout;
        LinearLayout notificationCard, notificationSubscribeBtnLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            notificationCard = (LinearLayout)itemView.findViewById(R.id.notificationCard);
            notificationUserImage = (CircleImageView)itemView.findViewById(R.id.notificationUserImage);
            notificationMessage = (TextView)itemView.findViewById(R.id.notificationMessage);

            notificationImageLayout = (RelativeLayout)itemView.findViewById(R.id.notificationImageLayout);
            notificationImage = (ImageView)itemView.findViewById(R.id.notificationImage);
            notificationSubscribeImage = (ImageView)itemView.findViewById(R.id.notificationSubscribeImage);

            // 구독 요청 레이아웃
            notificationSubscribeBtnLayout = (LinearLayout)itemView.findViewById(R.id.notificationSubscribeBtnLayout);
            notificationSubscribeAcceptBtn = (TextView)itemView.findViewById(R.id.notificationSubscribeAcceptBtn);
            notificationSubscribeDeleteBtn = (TextView)itemView.findViewById(R.id.notificationSubscribeDeleteBtn);
        }
    }

    /**
     * The "new" header has no dynamic content, so the holder keeps no views.
     */
    private class NewHolder extends RecyclerView.ViewHolder {
        public NewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds only the label that onBindViewHolder fills with the card's date text.
     */
    private class DateHolder extends RecyclerView.ViewHolder {
        TextView notificationDateText;

        public DateHolder(View itemView) {
            super(itemView);
            notificationDateText = (TextView)itemView.findViewById(R.id.notificationDateText);
        }
    }

    /**
     * Load-more rows are static, so the holder keeps no views.
     */
    private class LoadMoreHolder extends RecyclerView.ViewHolder {
        public LoadMoreHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One displayed row. A row with a notification is a notification row, one with isNew set and
     * no notification is the "new" header, and one with only date set is a date header.
     */
    private class NotificationCard {
        private Notification notification;
        private boolean isNew = false;
        private String date = null;

        public NotificationCard(Notification notification, boolean isNew, String date) {
            this.notification = notification;
            this.isNew = isNew;
            this.date = date;
        }

        /**
         * Shorthand for a date header: no notification and not new.
         */
        public NotificationCard(String date) {
            this.notification = null;
            this.isNew = false;
            this.date = date;
        }
    }

    /**
     * Replaces the notification list and rebuilds every row, headers included, before a full
     * refresh. The loading flag and hasMore are left unchanged.
     */
    public void changeDataSet(ArrayList<Notification> notificationData) {
        this.notifications = notificationData;
        init(notificationData);
        notifyDataSetChanged();
    }
}
