/*
 * Serializable record of one user as parsed from data, holding identity and profile strings,
 * timestamps, a level, a subscription state, activity and block counters, and flags. Every setter
 * only assigns its field, and all fields are public, so values can also be written directly.
 * Defaults apply when a setter is never called: counters at 0, flags at false, subs_state at 0 and
 * level at 2.
 */
package com.callerix.magg.object;

import java.io.Serializable;

public class User implements Serializable {
    public int id;
    public String code;
    public String email;
    public String username;
    public String profile_image;
    public String provider;
    public String about;
    public String createdAt;
    public String updatedAt;
    /**
     * is_me starts false, so a User counts as someone else until setIs_me(true) is called.
     */
    public boolean is_me = false;
    public String url;
    /**
     * level starts at 2 rather than 0, so code reading level gets 2 for users whose level was
     * never set.
     */
    public int level = 2;
    /**
     * subs_state is a plain int with no named values defined here.
     */
    public int subs_state = 0;
    public int feeds_cnt = 0;
    public int magazines_cnt = 0;
    public int subscribings_cnt = 0;
    public int subscribers_cnt = 0;
    public int block_users_cnt = 0;
    public int block_feeds_cnt = 0;
    public int comments_cnt = 0;
    public boolean block_status = false;
    /**
     * Both inducement flags start false and change only through their setters or direct writes.
     */
    public boolean has_seen_first_magazine_inducement = false;
    public boolean has_seen_last_month_magazine_inducement = false;

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setProfile_image(String profile_image) {
        this.profile_image = profile_image;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setIs_me(boolean is_me) {
        this.is_me = is_me;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setSubs_state(int subs_state) {
        this.subs_state = subs_state;
    }

    public void setFeeds_cnt(int feeds_cnt) {
        this.feeds_cnt = feeds_cnt;
    }

    public void setMagazines_cnt(int magazines_cnt) {
        this.magazines_cnt = magazines_cnt;
    }

    public void setSubscribings_cnt(int subscribings_cnt) {
        this.subscribings_cnt = subscribings_cnt;
    }

    public void setSubscribers_cnt(int subscribers_cnt) {
        this.subscribers_cnt = subscribers_cnt;
    }

    public void setBlock_users_cnt(int block_users_cnt) {
        this.block_users_cnt = block_users_cnt;
    }

    public void setBlock_feeds_cnt(int block_feeds_cnt) {
        this.block_feeds_cnt = block_feeds_cnt;
    }

    public void setComments_cnt(int comments_cnt) {
        this.comments_cnt = comments_cnt;
    }

    public void setBlock_status(boolean block_status) {
        this.block_status = block_status;
    }

    public void setHas_seen_first_magazine_inducement(boolean has_seen_first_magazine_inducement) {
        this.has_seen_first_magazine_inducement = has_seen_first_magazine_inducement;
    }

    public void setHas_seen_last_month_magazine_inducement(boolean has_seen_last_month_magazine_inducement) {
        this.has_seen_last_month_magazine_inducement = has_seen_last_month_magazine_inducement;
    }
}
