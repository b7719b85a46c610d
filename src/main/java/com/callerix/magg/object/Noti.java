/*
 * An in-app notice record whose fields are filled through setters. Its buttons are built up by
 * addButton, which appends one NotiButton per call in call order. Serializing a Noti also
 * serializes every button in the list, so NotiButton must be serializable as well.
 */
package com.callerix.magg.object;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An in-app notice: type 0 is a banner, 1 a pop-up. buttons starts empty, never null.
 */
public class Noti implements Serializable {
    public int id;
    public String title;
    public String description;
    public int type;
    public String image;
    public String icon;
    public boolean isCancelable = false;
    /**
     * startDay and endDay are kept as raw strings; nothing here parses or compares them.
     */
    public String startDay;
    public String endDay;
    public String targetAndVersion;
    /**
     * addButton appends without any check, so duplicate and null entries are kept as given.
     */
    public ArrayList<NotiButton> buttons = new ArrayList<NotiButton>();

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setCancelable(boolean isCancelable) {
        this.isCancelable = isCancelable;
    }

    public void setStartDay(String startDay) {
        this.startDay = startDay;
    }

    public void setEndDay(String endDay) {
        this.endDay = endDay;
    }

    public void setTargetAndVersion(String targetAndVersion) {
        this.targetAndVersion = targetAndVersion;
    }

    public void addButton(NotiButton button) {
        this.buttons.add(button);
    }
}
