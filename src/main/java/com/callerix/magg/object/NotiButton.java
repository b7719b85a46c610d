/*
 * Describes a button on a notification: its label, an action code from the constants below, and
 * the feed, user or URL the action targets.
 */
package com.callerix.magg.object;

import com.callerix.magg.network.JsonParser;

import java.io.Serializable;

import org.json.JSONObject;

public class NotiButton implements Serializable {
    public static final int CLOSE = -1;
    public static final int MOVE_TO_STORE = 0;
    public static final int FEED = 1;
    public static final int USER = 2;
    public static final int DISCOVER = 3;
    public static final int WEB = 4;

    public String text;
    public int feedId;
    public Page feed;
    public User user;
    public int action;
    /**
     * The raw JSON objects are transient, so after serialization only the Page and User parsed
     * from them remain.
     */
    public transient JSONObject feed_data;
    public transient JSONObject user_data;
    public String url_data;

    public void setText(String text) {
        this.text = text;
    }

    public void setFeedId(int feedId) {
        this.feedId = feedId;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setFeed_data(JSONObject feed_data) {
        this.feed_data = feed_data;
        // Parsing happens here, so feed is filled only when feed_data goes through this setter;
        // the same holds for user in setUser_data.
        this.feed = JsonParser.getPage(this.feed_data);
    }

    public void setUser_data(JSONObject user_data) {
        this.user_data = user_data;
        this.user = JsonParser.getUser(this.user_data);
    }

    public void setUrl_data(String url_data) {
        this.url_data = url_data;
    }
}
