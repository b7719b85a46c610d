/*
 * Serializable record of one magazine built from parsed data, holding its ids, media paths,
 * timestamps, counters, owner and pages. Each setter only assigns its field. addPage appends, so
 * pages keeps insertion order and accepts duplicates. The counters start at 0 and like_status at
 * false until set, and the timestamps stay plain strings with no parsing here.
 */
package com.callerix.magg.object;

import java.io.Serializable;
import java.util.ArrayList;

public class Magazine implements Serializable {
    public int id;
    public String code;
    public String content;
    public boolean is_ready;
    public String image;
    public String video;
    public String original_video;
    public String createdAt;
    public String updatedAt;
    public int layout_id;
    public int user_id;
    public int like_cnt = 0;
    public int comment_cnt = 0;
    public int download_cnt = 0;
    public boolean like_status = false;
    /**
     * user and user_id are set by separate calls; nothing here keeps them in step.
     */
    public User user;
    /**
     * Created empty with each instance, so addPage never meets a null list; serialization carries
     * the pages along, so Page must stay Serializable.
     */
    public ArrayList<Page> pages = new ArrayList<Page>();

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIs_ready(boolean is_ready) {
        this.is_ready = is_ready;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setOriginal_video(String original_video) {
        this.original_video = original_video;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setLayout_id(int layout_id) {
        this.layout_id = layout_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setLike_cnt(int like_cnt) {
        this.like_cnt = like_cnt;
    }

    public void setComment_cnt(int comment_cnt) {
        this.comment_cnt = comment_cnt;
    }

    public void setDownload_cnt(int download_cnt) {
        this.download_cnt = download_cnt;
    }

    public void setLike_status(boolean like_status) {
        this.like_status = like_status;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void addPage(Page page) {
        this.pages.add(page);
    }
}
