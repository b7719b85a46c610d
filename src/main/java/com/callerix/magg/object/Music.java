/*
 * A music record held in public fields, with one setter per field that stores its argument as
 * given. It refers to no other model type.
 */
package com.callerix.magg.object;

import java.io.Serializable;

public class Music implements Serializable {
    public int id;
    public String title;
    public String url;
    /**
     * Starts false until setIs_new is called.
     */
    public boolean is_new = false;
    public String createdAt;
    public String updatedAt;

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIs_new(boolean is_new) {
        this.is_new = is_new;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
