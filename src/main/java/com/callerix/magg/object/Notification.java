/*
 * A notification record whose public fields are set one at a time through setters. The Page, User
 * and Magazine references are stored as given, so serializing a Notification also pulls in
 * whichever of them are non-null.
 */
package com.callerix.magg.object;

import java.io.Serializable;

/**
 * user is the sender. page and magazine are null unless the notice is about one.
 */
public class Notification implements Serializable {
    public int id;
    public String code;
    /**
     * Kept as a bare int; no value is interpreted in this class.
     */
    public int type;
    /**
     * Starts false until setIsNew is called.
     */
    public boolean isNew = false;
    public String content;
    public String createdAt;
    public String updatedAt;
    public Page page;
    public User user;
    public Magazine magazine;

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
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

    public void setPage(Page page) {
        this.page = page;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setMagazine(Magazine magazine) {
        this.magazine = magazine;
    }
}
