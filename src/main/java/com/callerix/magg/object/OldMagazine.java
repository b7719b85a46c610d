/*
 * A magazine record in public fields, filled by setters, with its pages collected through addPage
 * in call order. pages_cnt is a separate counter that only setPages_cnt changes. addPage does not
 * touch it, so pages_cnt matches pages.size() only if the caller keeps the two in step.
 */
package com.callerix.magg.object;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The earlier magazine shape, with a title and a layout. pages starts empty, never null.
 */
public class OldMagazine implements Serializable {
    public int id;
    public String code;
    public String title;
    public String content;
    public String image;
    public String video;
    public String selected_video;
    public String selected_image;
    /**
     * Starts at 0 until setPages_cnt is called.
     */
    public int pages_cnt = 0;
    public String createdAt;
    public String updatedAt;
    /**
     * Serializing an OldMagazine also serializes user, every page and layout when they are
     * non-null.
     */
    public User user;
    /**
     * addPage appends without any check, so duplicate or null pages are kept.
     */
    public ArrayList<Page> pages = new ArrayList<Page>();
    public Layout layout;

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setSelected_video(String selected_video) {
        this.selected_video = selected_video;
    }

    public void setSelected_image(String selected_image) {
        this.selected_image = selected_image;
    }

    public void setPages_cnt(int pages_cnt) {
        this.pages_cnt = pages_cnt;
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

    public void addPage(Page page) {
        this.pages.add(page);
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }
}
