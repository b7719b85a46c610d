/*
 * Serializable record of a tag: its id, two titles, tag_type and timestamps, plus a selected flag.
 * Each setter only assigns its field. selected starts false and changes only through setSelected
 * or a direct write, since every field is public.
 */
package com.callerix.magg.object;

import java.io.Serializable;

public class Tag implements Serializable {
    public int id;
    public String ko_title;
    public String en_title;
    public String tag_type;
    public String createdAt;
    public String updatedAt;
    public boolean selected = false;

    public void setId(int id) {
        this.id = id;
    }

    public void setKo_title(String ko_title) {
        this.ko_title = ko_title;
    }

    public void setEn_title(String en_title) {
        this.en_title = en_title;
    }

    public void setTag_type(String tag_type) {
        this.tag_type = tag_type;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
