/*
 * Holds one content item's texts, videos and background, and turns each video's stored w, h, x and
 * y into integer pixel sizes and positions on a 720 by 960 frame. The size getters multiply by 720
 * or 960, truncate, and bump odd results up by one so sizes stay even. The position getters scale
 * x or y the same way, or, when the value equals -1.0f, center the video using the matching size
 * getter. Every getter returns 0 when idx is past the end of videos, but a negative idx still
 * reaches ArrayList.get and throws. The Magazine-prefixed getters compute the same values as the
 * plain ones.
 */
package com.callerix.magg.object;

import java.io.Serializable;
import java.util.ArrayList;

public class Content implements Serializable {
    public Text dateText = null;
    public Text contentText = null;
    public Text titleText = null;
    public ArrayList<Text> texts = new ArrayList<>();
    public ArrayList<Video> videos = new ArrayList<>();
    public String background;
    public Color background_color;

    public void setDateText(Text dateText) {
        this.dateText = dateText;
    }

    public void setContentText(Text contentText) {
        this.contentText = contentText;
    }

    public void setTitleText(Text titleText) {
        this.titleText = titleText;
    }

    public void addText(Text text) {
        this.texts.add(text);
    }

    public void addVideo(Video video) {
        this.videos.add(video);
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setBackground_color(Color background_color) {
        this.background_color = background_color;
    }

    public int getOverlayVideoWidth(int idx) {
        if (idx >= videos.size()) return 0;

        // For w = 0.3125f, 0.3125 * 720 is 225, which is odd, so 226 is returned; a fractional
        // product is truncated before the even check, so 100.9 becomes 100.
        int w = (int)(videos.get(idx).w*720.0f);
        if (w%2 != 0) w++;
        return w;
    }

    public int getOverlayVideoHeight(int idx) {
        if (idx >= videos.size()) return 0;

        int h = (int)(videos.get(idx).h*960.0f);
        if (h%2 != 0) h++;
        return h;
    }

    public int getOverlayVideoX(int idx) {
        if (idx >= videos.size()) return 0;

        Video video = videos.get(idx);

        // A stored -1.0f means centered: with a width of 226 this gives 360 - 113 = 247.
        if (video.x == -1.0f)
            return 360 - getOverlayVideoWidth(idx)/2;
        else
            return (int)(video.x*720);
    }

    public int getOverlayVideoY(int idx) {
        if (idx >= videos.size()) return 0;

        Video video = videos.get(idx);

        if (video.y == -1.0f)
            return 480 - getOverlayVideoHeight(idx)/2;
        else
            return (int)(video.y*960);
    }

    public int getMagazineOverlayVideoWidth(int idx) {
        if (idx >= videos.size()) return 0;

        int w = (int)(videos.get(idx).w*720.0f);
        if (w%2 != 0) w++;
        return w;
    }

    public int getMagazineOverlayVideoHeight(int idx) {
        if (idx >= videos.size()) return 0;

        int h = (int)(videos.get(idx).h*960.0f);
        if (h%2 != 0) h++;
        return h;
    }

    public int getMagazineOverlayVideoX(int idx) {
        if (idx >= videos.size()) return 0;

        Video video = videos.get(idx);

        if (video.x == -1.0f)
            return 360 - getOverlayVideoWidth(idx)/2;
        else
            return (int)(video.x*720);
    }

    public int getMagazineOverlayVideoY(int idx) {
        if (idx >= videos.size()) return 0;

        Video video = videos.get(idx);

        if (video.y == -1.0f)
            return 480 - getOverlayVideoHeight(idx)/2;
        else
            return (int)(video.y*960);
    }
}
