/*
 * Serializable data for one comment: its id, code and text, timestamps, author, the comment it
 * replies to, and its like state, filled in through the setters.
 */
package com.callerix.magg.object;

import java.io.Serializable;

/**
 * tag_comment is the comment this one replies to, or null.
 */
public class Comment implements Serializable {
    public int id;
    public String code;
    public String content;
    public String createdAt;
    public String updatedAt;
    public User user;
    /**
     * Java serialization follows references, so serializing a reply also writes the comment it
     * replies to and that comment's user.
     */
    public Comment tag_comment;
    /**
     * These defaults hold until the setters run, so a comment built without them shows as not
     * liked with 0 likes.
     */
    public boolean like_status = false;
    public int likes_cnt = 0;

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setTag_comment(Comment tag_comment) {
        this.tag_comment = tag_comment;
    }

    public void setLike_status(boolean like_status) {
        this.like_status = like_status;
    }

    public void setLikes_cnt(int likes_cnt) {
        this.likes_cnt = likes_cnt;
    }
}
