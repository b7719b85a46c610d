/*
 * Holds one layout record in public fields, each with a setter that stores its argument unchanged.
 * Because the class is Serializable, serializing a Layout also serializes its Content when content
 * is non-null, so Content has to be serializable too. The timestamps are kept as raw strings and
 * nothing here parses them.
 */
package com.callerix.magg.object;

import java.io.Serializable;

public class Layout implements Serializable {
    public int id;
    public String code;
    public String type;
    public String title;
    public String thumbnail;
    /**
     * Starts false, so a record whose setIs_new is never called reads as not new.
     */
    public boolean is_new = false;
    public Content content;
    public String createdAt;
    public String updatedAt;

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setIs_new(boolean is_new) {
        this.is_new = is_new;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
