/*
 * Serializable, cloneable record of a single page. It holds ids, layout, media paths, lists of
 * videos, images and original videos, its owner, counters, and the viewer's like and scrap flags.
 * Setters assign one field each, and the add methods append to lists that start empty, keeping
 * order and duplicates. layout_id and layout are set by separate calls, with no link kept between
 * them.
 */
package com.callerix.magg.object;

import java.io.Serializable;
import java.util.ArrayList;

public class Page implements Serializable, Cloneable {
    public int id;
    public String code;
    public int user_id;
    public String content;
    /**
     * is_ready starts false and the counts start at 0, so a Page whose setters for these are never
     * called keeps false and 0.
     */
    public boolean is_ready = false;
    public int music_id;
    public String createdAt;
    public String updatedAt;

    public int layout_id;
    public Layout layout;

    public String image;
    public String video;
    public String overlay_image;
    public String overlay_video;

    /**
     * The videos, images and originalVideos lists sit beside the single video, image and
     * original_video fields; the add methods fill only the lists and leave the single fields
     * untouched.
     */
    public ArrayList<String> videos = new ArrayList<String>();
    public ArrayList<String> images = new ArrayList<String>();

    public String original_video;
    public ArrayList<String> originalVideos = new ArrayList<>();

    public String preview_video;
    public String preview_image;

    /**
     * User must stay Serializable for Page to serialize, as must Layout.
     */
    public User user;

    public int likes_cnt = 0;
    public int scraps_cnt = 0;
    public int comments_cnt = 0;

    public boolean like_status = false;
    public boolean scrap_status = false;

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void addVideo(String video) {
        this.videos.add(video);
    }

    public void addImage(String image) {
        this.images.add(image);
    }

    public void setOverlay_video(String overlay_video) {
        this.overlay_video = overlay_video;
    }

    public void setOverlay_image(String overlay_image) {
        this.overlay_image = overlay_image;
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

    public void setLayout_id(int layout_id) {
        this.layout_id = layout_id;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    public void setMusic_id(int music_id) {
        this.music_id = music_id;
    }

    public void setIs_ready(boolean is_ready) {
        this.is_ready = is_ready;
    }

    public void addOriginalVideo(String originalVideo) {
        this.originalVideos.add(originalVideo);
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setLikes_cnt(int likes_cnt) {
        this.likes_cnt = likes_cnt;
    }

    public void setScraps_cnt(int scraps_cnt) {
        this.scraps_cnt = scraps_cnt;
    }

    public void setComments_cnt(int comments_cnt) {
        this.comments_cnt = comments_cnt;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setLike_status(boolean like_status) {
        this.like_status = like_status;
    }

    public void setScrap_status(boolean scrap_status) {
        this.scrap_status = scrap_status;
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

    public void setPreview_video(String preview_video) {
        this.preview_video = preview_video;
    }

    public void setPreview_image(String preview_image) {
        this.preview_image = preview_image;
    }

    @Override
    public Page clone() {
        Page object = null;
        try {
            // Object.clone copies fields one by one, so the copy shares the same videos, images
            // and originalVideos lists, User and Layout as the original; adding to a list through
            // one Page shows up in the other.
            object = (Page) super.clone();
        } catch(CloneNotSupportedException e) {
            return null;
        }
        return object;
    }
}
