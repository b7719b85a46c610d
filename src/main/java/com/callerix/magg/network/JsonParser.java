/*
 * Turns JSON objects from server responses into the app's model objects, and pulls error fields
 * out of the body of a failed Volley request. Every model parser creates an empty model and copies
 * each known key only when it is present and not JSON null, then returns the model. Parsers for
 * larger records call the smaller ones: a page pulls in its layout and user, a layout pulls in its
 * content, and content pulls in texts, videos and colors. Each parser wraps all its reads in one
 * try block, so a value of the wrong type stops copying at that key, prints the stack trace and
 * returns the partly filled model instead of throwing. All methods are static and share no state.
 */
package com.callerix.magg.network;

import com.android.volley.VolleyError;
import com.callerix.magg.object.Color;
import com.callerix.magg.object.Comment;
import com.callerix.magg.object.Content;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Music;
import com.callerix.magg.object.Noti;
import com.callerix.magg.object.NotiButton;
import com.callerix.magg.object.Notification;
import com.callerix.magg.object.OldMagazine;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.Tag;
import com.callerix.magg.object.Text;
import com.callerix.magg.object.User;
import com.callerix.magg.object.Video;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so it can be called from any thread with no setup.
 */
public class JsonParser {

    /**
     * Decodes the error response body as UTF-8, parses it as a JSON object and returns its
     * "message" string. It returns an empty string when error, its networkResponse or the body is
     * null, when the body is not JSON, or when "message" is missing. For example, a body of
     * {"message":"bad token"} gives "bad token", and a body of "<html>" gives "".
     */
    public static String getErrorMessage(VolleyError error){
        String message = "";

        if(error != null && error.networkResponse != null && error.networkResponse.data != null){
            try {
                // Passing the charset by name is what makes the UnsupportedEncodingException catch
                // below necessary. The body bytes are treated as UTF-8 text.
                String response = new String(error.networkResponse.data, "utf-8");
                JSONObject obj = new JSONObject(response);
                // getString throws when the key is absent, so a JSON body without "message" goes
                // to the catch and message stays "".
                message = obj.getString("message");
            }catch (JSONException e) {
                e.printStackTrace();
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }

        return message;
    }

    /**
     * Works the same way as getErrorMessage but reads the "result" key. A body of
     * {"result":"fail"} gives "fail", and a missing body or key gives "".
     */
    public static String getErrorResult(VolleyError error){
        String result = "";

        if(error != null && error.networkResponse != null && error.networkResponse.data != null){
            try {
                String response = new String(error.networkResponse.data, "utf-8");
                JSONObject obj = new JSONObject(response);
                // A body that has "message" but no "result" still returns "" here, because the two
                // error readers look up their keys independently.
                result = obj.getString("result");
            }catch (JSONException e) {
                e.printStackTrace();
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Builds a User from a user JSON object. Note the key mappings: "name" goes to the username
     * and "profile_img" goes to the profile image. obj must be non-null, because the first has
     * call on null throws NullPointerException, which is not caught. Keys the object lacks keep
     * whatever defaults User starts with.
     */
    public static User getUser(JSONObject obj){

        User user = new User();

        try{

            // The has-and-not-null guard used on every key below treats a missing key and an
            // explicit JSON null the same way: both leave the field untouched. Only a value of the
            // wrong type, such as "id":"abc", throws and ends parsing of the remaining keys.
            if(obj.has("id") && !obj.isNull("id")){
                // getInt coerces numeric values, so 7.9 becomes 7 and the string "7" becomes 7. A
                // non-numeric string throws.
                int id = obj.getInt("id");
                user.setId(id);
            }

            if(obj.has("code") && !obj.isNull("code")){
                String code = obj.getString("code");
                user.setCode(code);
            }

            if(obj.has("email") && !obj.isNull("email")){
                String email = obj.getString("email");
                user.setEmail(email);
            }

            if(obj.has("name") && !obj.isNull("name")){
                String name = obj.getString("name");
                user.setUsername(name);
            }

            if(obj.has("profile_img") && !obj.isNull("profile_img")){
                String profile_img = obj.getString("profile_img");
                user.setProfile_image(profile_img);
            }

            if(obj.has("provider") && !obj.isNull("provider")){
                String provider = obj.getString("provider");
                user.setProvider(provider);
            }

            if(obj.has("about") && !obj.isNull("about")){
                String about = obj.getString("about");
                user.setAbout(about);
            }

            if(obj.has("createdAt") && !obj.isNull("createdAt")){
                String created_at = obj.getString("createdAt");
                user.setCreatedAt(created_at);
            }

            if(obj.has("updatedAt") && !obj.isNull("updatedAt")){
                String updated_at = obj.getString("updatedAt");
                user.setUpdatedAt(updated_at);
            }

            // getBoolean accepts true/false or the strings "true"/"false". A number such as 1
            // throws here, so url, block_status and every count after this key stay unset.
            if(obj.has("is_me") && !obj.isNull("is_me")){
                boolean isMe = obj.getBoolean("is_me");
                user.setIs_me(isMe);
            }

            if(obj.has("url") && !obj.isNull("url")){
                String url = obj.getString("url");
                user.setUrl(url);
            }

            if(obj.has("block_status") && !obj.isNull("block_status")){
                boolean block_status = obj.getBoolean("block_status");
                user.setBlock_status(block_status);
            }

            // level and subs_state are copied as plain ints with no range check.
            if(obj.has("level") && !obj.isNull("level")){
                int level = obj.getInt("level");
                user.setLevel(level);
            }

            if(obj.has("subs_state") && !obj.isNull("subs_state")){
                int subs_state = obj.getInt("subs_state");
                user.setSubs_state(subs_state);
            }

            if(obj.has("feeds_cnt") && !obj.isNull("feeds_cnt")){
                int feeds_cnt = obj.getInt("feeds_cnt");
                user.setFeeds_cnt(feeds_cnt);
            }

            if(obj.has("magazines_cnt") && !obj.isNull("magazines_cnt")){
                int magazines_cnt = obj.getInt("magazines_cnt");
                user.setMagazines_cnt(magazines_cnt);
            }

            if(obj.has("subscribings_cnt") && !obj.isNull("subscribings_cnt")){
                int subscribings_cnt = obj.getInt("subscribings_cnt");
                user.setSubscribings_cnt(subscribings_cnt);
            }

            if(obj.has("subscribers_cnt") && !obj.isNull("subscribers_cnt")){
                int subscribers_cnt = obj.getInt("subscribers_cnt");
                user.setSubscribers_cnt(subscribers_cnt);
            }

            if(obj.has("block_users_cnt") && !obj.isNull("block_users_cnt")){
                int block_users_cnt = obj.getInt("block_users_cnt");
                user.setBlock_users_cnt(block_users_cnt);
            }

            if(obj.has("block_feeds_cnt") && !obj.isNull("block_feeds_cnt")){
                int block_feeds_cnt = obj.getInt("block_feeds_cnt");
                user.setBlock_feeds_cnt(block_feeds_cnt);
            }

            if(obj.has("comments_cnt") && !obj.isNull("comments_cnt")){
                int comments_cnt = obj.getInt("comments_cnt");
                user.setComments_cnt(comments_cnt);
            }
            // The two inducement flags are the last keys read. A type error in any earlier key
            // leaves them at their defaults.
            if(obj.has("has_seen_first_magazine_inducement") && !obj.isNull("has_seen_first_magazine_inducement")){
                boolean has_seen_first_magazine_inducement = obj.getBoolean("has_seen_first_magazine_inducement");
                user.setHas_seen_first_magazine_inducement(has_seen_first_magazine_inducement);
            }
            if(obj.has("has_seen_last_month_magazine_inducement") && !obj.isNull("has_seen_last_month_magazine_inducement")){
                boolean has_seen_last_month_magazine_inducement = obj.getBoolean("has_seen_last_month_magazine_inducement");
                user.setHas_seen_last_month_magazine_inducement(has_seen_last_month_magazine_inducement);
            }

        } catch (JSONException e){
            // The exception is only printed, so the caller gets a non-null User that may be only
            // partly filled.
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Builds a Page from a feed JSON object. Scalar media URLs, the "videos", "images" and
     * "org_videos" lists, counters, like and scrap flags, and a nested layout and user are copied
     * in the order written. A type error stops the remaining keys, but a malformed nested layout
     * or user is handled inside its own parser and does not stop this one.
     */
    public static Page getPage(JSONObject obj){
        Page page = new Page();

        ArrayList<String> videos = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();
        ArrayList<String> org_videos = new ArrayList<String>();

        try{

            if(obj.has("id") && !obj.isNull("id")){
                int id = obj.getInt("id");
                page.setId(id);
            }

            if(obj.has("code") && !obj.isNull("code")){
                String code = obj.getString("code");
                page.setCode(code);
            }

            if(obj.has("image") && !obj.isNull("image")){
                String image = obj.getString("image");
                page.setImage(image);
            }

            if(obj.has("video") && !obj.isNull("video")){
                String video = obj.getString("video");
                page.setVideo(video);
            }

            if(obj.has("original_video") && !obj.isNull("original_video")){
                String original_video = obj.getString("original_video");
                page.setOriginal_video(original_video);
            }

            if(obj.has("preview_video") && !obj.isNull("preview_video")){
                String preview_video = obj.getString("preview_video");
                page.setPreview_video(preview_video);
            }

            // The server key "thumbnail" fills the page's preview image field.
            if(obj.has("thumbnail") && !obj.isNull("thumbnail")){
                String preview_image = obj.getString("thumbnail");
                page.setPreview_image(preview_image);
            }

            if(obj.has("overlay_video") && !obj.isNull("overlay_video")){
                String overlay_video = obj.getString("overlay_video");
                page.setOverlay_video(overlay_video);
            }

            if(obj.has("overlay_image") && !obj.isNull("overlay_image")){
                String overlay_image = obj.getString("overlay_image");
                page.setOverlay_image(overlay_image);
            }

            // Each array entry is read with getString and appended with addVideo in array order. A
            // videos array of ["a","b"] adds "a" then "b".
            if(obj.has("videos") && !obj.isNull("videos")){
                JSONArray array = obj.getJSONArray("videos");
                for(int i = 0; i < array.length(); i++){
                    page.addVideo(array.getString(i));
                }
            }

            // Images are appended in array order, in the same way as videos.
            if(obj.has("images") && !obj.isNull("images")){
                JSONArray array = obj.getJSONArray("images");
                for(int i = 0; i < array.length(); i++){
                    page.addImage(array.getString(i));
                }
            }

            if(obj.has("content") && !obj.isNull("content")){
                String content = obj.getString("content");
                page.setContent(content);
            }

            if(obj.has("createdAt") && !obj.isNull("createdAt")){
                String created_at = obj.getString("createdAt");
                page.setCreatedAt(created_at);
            }

            if(obj.has("updatedAt") && !obj.isNull("updatedAt")){
                String updated_at = obj.getString("updatedAt");
                page.setUpdatedAt(updated_at);
            }

            if(obj.has("likes_cnt") && !obj.isNull("likes_cnt")){
                int likes_cnt = obj.getInt("likes_cnt");
                page.setLikes_cnt(likes_cnt);
            }

            if(obj.has("scraps_cnt") && !obj.isNull("scraps_cnt")){
                int scraps_cnt = obj.getInt("scraps_cnt");
                page.setScraps_cnt(scraps_cnt);
            }

            // The server key is "comment_cnt" (singular), while the setter is setComments_cnt.
            // Renaming either side would silently leave the count unset.
            if(obj.has("comment_cnt") && !obj.isNull("comment_cnt")){
                int comment_cnt = obj.getInt("comment_cnt");
                page.setComments_cnt(comment_cnt);
            }

            if(obj.has("user_id") && !obj.isNull("user_id")){
                int user_id = obj.getInt("user_id");
                page.setUser_id(user_id);
            }

            if(obj.has("layout_id") && !obj.isNull("layout_id")){
                int layout_id = obj.getInt("layout_id");
                page.setLayout_id(layout_id);
            }

            // getJSONObject throws if "layout" is not an object, such as a string, which skips
            // every later key of the page. An object with bad fields inside is handled by
            // getLayout's own catch.
            if(obj.has("layout") && !obj.isNull("layout")){
                JSONObject layout = obj.getJSONObject("layout");
                page.setLayout(getLayout(layout));
            }

            if(obj.has("music_id") && !obj.isNull("music_id")){
                int music_id = obj.getInt("music_id");
                page.setMusic_id(music_id);
            }

            if(obj.has("is_ready") && !obj.isNull("is_ready")){
                boolean is_ready = obj.getBoolean("is_ready");
                page.setIs_ready(is_ready);
            }

            // "org_videos" is a list that fills the original videos through addOriginalVideo. It
            // is separate from the single "original_video" string read earlier.
            if(obj.has("org_videos") && !obj.isNull("org_videos")){
                JSONArray array = obj.getJSONArray("org_videos");
                for(int i = 0; i < array.length(); i++){
                    page.addOriginalVideo(array.getString(i));
                }
            }

            // getUser catches its own errors, so a malformed user still yields a User and parsing
            // continues with like_status and scrap_status.
            if(obj.has("user") && !obj.isNull("user")){
                JSONObject user = obj.getJSONObject("user");
                page.setUser(getUser(user));
            }

            if(obj.has("like_status") && !obj.isNull("like_status")){
                boolean like_status = obj.getBoolean("like_status");
                page.setLike_status(like_status);
            }

            if(obj.has("scrap_status") && !obj.isNull("scrap_status")){
                boolean scrap_status = obj.getBoolean("scrap_status");
                page.setScrap_status(scrap_status);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return page;
    }

    /**
     * Builds a Music track from id, title, url, the is_new flag and timestamps. A type error in
     * any key leaves the keys after it unset.
     */
    public static Music getMusic(JSONObject obj){
        Music music = new Music();

        try{

            if(obj.has("id") && !obj.isNull("id")){
                int id = obj.getInt("id");
                music.setId(id);
            }

            if(obj.has("title") && !obj.isNull("title")){
                String title = obj.getString("title");
                music.setTitle(title);
            }

            if(obj.has("url") && !obj.isNull("url")){
                String url = obj.getString("url");
                music.setUrl(url);
            }

            if(obj.has("is_new") && !obj.isNull("is_new")){
                boolean is_new = obj.getBoolean("is_new");
                music.setIs_new(is_new);
            }

            if(obj.has("createdAt") && !obj.isNull("createdAt")){
                String created_at = obj.getString("createdAt");
                music.setCreatedAt(created_at);
            }

            if(obj.has("updatedAt") && !obj.isNull("updatedAt")){
                String updated_at = obj.getString("updatedAt");
                music.setUpdatedAt(updated_at);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return music;
    }

    /**
     * Builds the older magazine shape. Its pages come from the "feeds" array, its page count comes
     * from "feeds_cnt", and it also carries selected media and a layout object. getMagazine reads
     * a different page key and no layout object.
     */
    public static OldMagazine getOldMagazine(JSONObject obj){
        OldMagazine magazine = new OldMagazine();

        ArrayList<Page> pages = new ArrayList<Page>();
        try{

            if(obj.has("id") && !obj.isNull("id")){
                int id = obj.getInt("id");
                magazine.setId(id);
            }

            if(obj.has("code") && !obj.isNull("code")){
                String code = obj.getString("code");
                magazine.setCode(code);
            }

            if(obj.has("title") && !obj.isNull("title")){
                String title = obj.getString("title");
                magazine.setTitle(title);
            }

            if(obj.has("content") && !obj.isNull("content")){
                String content = obj.getString("content");
                magazine.setContent(content);
            }

            if(obj.has("image") && !obj.isNull("image")){
                String image = obj.getString("image");
                magazine.setImage(image);
            }

            if(obj.has("video") && !obj.isNull("video")){
                String video = obj.getString("video");
                magazine.setVideo(video);
            }

            if(obj.has("selected_video") && !obj.isNull("selected_video")){
                String selected_video = obj.getString("selected_video");
                magazine.setSelected_video(selected_video);
            }

            if(obj.has("selected_image") && !obj.isNull("selected_image")){
                String selected_image = obj.getString("selected_image");
                magazine.setSelected_image(selected_image);
            }

            // The page count is taken from the server's feeds_cnt value, not from the size of the
            // feeds array, so the two can disagree.
            if(obj.has("feeds_cnt") && !obj.isNull("feeds_cnt")){
                int pages_cnt = obj.getInt("feeds_cnt");
                magazine.setPages_cnt(pages_cnt);
            }

            if(obj.has("createdAt") && !obj.isNull("createdAt")){
                String created_at = obj.getString("createdAt");
                magazine.setCreatedAt(created_at);
            }

            if(obj.has("updatedAt") && !obj.isNull("updatedAt")){
                String updated_at = obj.getString("updatedAt");
                magazine.setUpdatedAt(updated_at);
            }

            if(obj.has("user") && !obj.isNull("user")){
                JSONObject user = obj.getJSONObject("user");
                magazine.setUser(getUser(user));
            }

            // Each element must be a JSON object. A number or string makes getJSONObject throw,
            // which ends the loop and skips the layout key after it, while the pages added so far
            // stay on the magazine.
            if(obj.has("feeds") && !obj.isNull("feeds")){
                JSONArray array = obj.getJSONArray("feeds");
                for(int i = 0; i < array.length(); i++){
                    magazine.addPage(getPage(array.getJSONObject(i)));
                }
            }

            if(obj.has("layout") && !obj.isNull("layout")){
                JSONObject layout = obj.getJSONObject("layout");
                magazine.setLayout(getLayout(layout));
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return magazine;
    }

    /**
     * Builds the current magazine shape. It copies media, counters, the like flag and the owner,
     * and takes its pages from "magFeeds", each parsed by getPage. Unlike getOldMagazine, it reads
     * layout_id as a number and reads no layout object.
     */
    public static Magazine getMagazine(JSONObject obj){
        Magazine magazine = new Magazine();

        ArrayList<Page> pages = new ArrayList<Page>();
        try{

            if(obj.has("id") && !obj.isNull("id")){
                int id = obj.getInt("id");
                magazine.setId(id);
            }

            if(obj.has("code") && !obj.isNull("code")){
                String code = obj.getString("code");
                magazine.setCode(code);
            }

            if(obj.has("content") && !obj.isNull("content")){
                String content = obj.getString("content");
                magazine.setContent(content);
            }

            if(obj.has("is_ready") && !obj.isNull("is_ready")){
                boolean is_ready = obj.getBoolean("is_ready");
                magazine.setIs_ready(is_ready);
            }

            if(obj.has("image") && !obj.isNull("image")){
                String image = obj.getString("image");
                magazine.setImage(image);
            }

            if(obj.has("video") && !obj.isNull("video")){
                String video = obj.getString("video");
                magazine.setVideo(video);
            }

            if(obj.has("original_video") && !obj.isNull("original_video")){
                String original_video = obj.getString("original_video");
                magazine.setOriginal_video(original_video);
            }

            if(obj.has("createdAt") && !obj.isNull("createdAt")){
                String created_at = obj.getString("createdAt");
                magazine.setCreatedAt(created_at);
            }

            if(obj.has("updatedAt") && !obj.isNull("updatedAt")){
                String updated_at = obj.getString("updatedAt");
                magazine.setUpdatedAt(updated_at);
            }

            if(obj.has("layout_id") && !obj.isNull("layout_id")){
                int layout_id = obj.getInt("layout_id");
                magazine.setLayout_id(layout_id);
            }

            if(obj.has("user_id") && !obj.isNull("user_id")){
                int user_id = obj.getInt("user_id");
                magazine.setUser_id(user_id);
            }

            // The counter keys here are "like_cnt", "comment_cnt" and "download_cnt", which differ
            // from the Page keys "likes_cnt" and "scraps_cnt".
            if(obj.has("like_cnt") && !obj.isNull("like_cnt")){
                int like_cnt = obj.getInt("like_cnt");
                magazine.setLike_cnt(like_cnt);
            }

            if(obj.has("comment_cnt") && !obj.isNull("comment_cnt")){
                int comment_cnt = obj.getInt("comment_cnt");
                magazine.setComment_cnt(comment_cnt);
            }

            if(obj.has("download_cnt") && !obj.isNull("download_cnt")){
                int download_cnt = obj.getInt("download_cnt");
                magazine.setDownload_cnt(download_cnt);
            }

            if(obj.has("like_status") && !obj.isNull("like_status")){
                boolean like_status = obj.getBoolean("like_status");
                magazine.setLike_status(like_status);
            }

            if(obj.has("user") && !obj.isNull("user")){
                JSONObject user = obj.getJSONObject("user");
                magazine.setUser(getUser(user));
            }

            // Pages come only from "magFeeds". A response that uses the older "feeds" key gives a
            // Magazine with no pages.
            if(obj.has("magFeeds") && !obj.isNull("magFeeds")){
                JSONArray array = obj.getJSONArray("magFeeds");
                for(int i = 0; i < array.length(); i++){
                    magazine.addPage(getPage(array.getJSONObject(i)));
                }
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return magazine;
    }

    /**
     * Builds a Comment with its author and, when present, the comment it is tagged to. That tagged
     * comment is parsed by this same method.
     */
    public static Comment getComment(JSONObject obj){

        Comment comment = new Comment();

        try{

            if(obj.has("id") && !obj.isNull("id")){
                int id = obj.getInt("id");
                comment.setId(id);
            }

            if(obj.has("code") && !obj.isNull("code")){
                String code = obj.getString("code");
                comment.setCode(code);
            }

            if(obj.has("content") && !obj.isNull("content")){
                String content = obj.getString("content");
                comment.setContent(content);
            }

            if(obj.has("createdAt") && !obj.isNull("createdAt")){
                String created_at = obj.getString("createdAt");
                comment.setCreatedAt(created_at);
            }

            if(obj.has("updatedAt") && !obj.isNull("updatedAt")){
                String updated_at = obj.getString("updatedAt");
                comment.setUpdatedAt(updated_at);
            }

            if(obj.has("user") && !obj.isNull("user")){
                JSONObject user = obj.getJSONObject("user");
                comment.setUser(getUser(user));
            }

            // The recursion follows the JSON nesting and stops at the first nested object without
            // tag_comment. For example, {"id":3,"tag_comment":{"id":1}} gives comment 3 whose
            // tagged comment is 1, which has no tagged comment of its own.
            if(obj.has("tag_comment") && !obj.isNull("tag_comment")){
                JSONObject tag_comment = obj.getJSONObject("tag_comment");
                comment.setTag_comment(getComment(tag_comment));
            }

            if(obj.has("like_status") && !obj.isNull("like_status")){
                boolean like_status = obj.getBoolean("like_status");
                comment.setLike_status(like_status);
            }

            if(obj.has("likes_cnt") && !obj.isNull("likes_cnt")){
                int likes_cnt = obj.getInt("likes_cnt");
                comment.setLikes_cnt(likes_cnt);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return comment;
    }

    /**
     * Builds a Notification. The related record is read from "feed" as a Page, the sender from
     * "send_user" and the magazine from "magazine". The "new" flag defaults to true when it is
     * missing or null.
     */
    public static Notification getNotification(JSONObject obj){

        Notification notification = new Notification();

        try{

            if(obj.has("id") && !obj.isNull("id")){
                int id = obj.getInt("id");
                notification.setId(id);
            }

            if(obj.has("code") && !obj.isNull("code")){
                String code = obj.getString("code");
                notification.setCode(code);
            }

            // type is read as an int here, while getLayout reads its own "type" as a string.
            if(obj.has("type") && !obj.isNull("type")){
                int type = obj.getInt("type");
                notification.setType(type);
            }

            // The first branch takes a present, non-null value as given, so {"new":false} gives
            // false.
            if(obj.has("new") && !obj.isNull("new")){
                boolean is_new = obj.getBoolean("new");
                notification.setIsNew(is_new);
            } else if(obj.isNull("new")){
                notification.setIsNew(true);
            }

            if(obj.has("content") && !obj.isNull("content")){
                String content = obj.getString("content");
                notification.setContent(content);
            }

            if(obj.has("createdAt") && !obj.isNull("createdAt")){
                String created_at = obj.getString("createdAt");
                notification.setCreatedAt(created_at);
            }

            if(obj.has("updatedAt") && !obj.isNull("updatedAt")){
                String updated_at = obj.getString("updatedAt");
                notification.setUpdatedAt(updated_at);
            }

            // The key "feed" holds the page the notification refers to and is parsed with getPage,
            // so its own layout and user are parsed too.
            if(obj.has("feed") && !obj.isNull("feed")){
                JSONObject page = obj.getJSONObject("feed");
                notification.setPage(getPage(page));
            }

            if(obj.has("send_user") && !obj.isNull("send_user")){
                JSONObject user = obj.getJSONObject("send_user");
                notification.setUser(getUser(user));
            }

            if(obj.has("magazine") && !obj.isNull("magazine")){
                JSONObject magazine = obj.getJSONObject("magazine");
                // The nested magazine is parsed with the current-shape getMagazine, so its pages
                // must be under "magFeeds".
                notification.setMagazine(getMagazine(magazine));
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return notification;
    }

    /**
     * Builds a Layout from its id, code, string type, title, thumbnail and is_new flag. Its visual
     * description is read only from "android_data", which getContent turns into texts, videos, a
     * background and colors.
     */
    public static Layout getLayout(JSONObject obj){

        Layout layout = new Layout();

        try{

            if(obj.has("id") && !obj.isNull("id")){
                int id = obj.getInt("id");
                layout.setId(id);
            }

            if(obj.has("code") && !obj.isNull("code")){
                String code = obj.getString("code");
                layout.setCode(code);
            }

            if(obj.has("type") && !obj.isNull("type")){
                String type = obj.getString("type");
                layout.setType(type);
            }

            if(obj.has("title") && !obj.isNull("title")){
                String title = obj.getString("title");
                layout.setTitle(title);
            }

            if(obj.has("thumbnail") && !obj.isNull("thumbnail")){
                String thumbnail = obj.getString("thumbnail");
                layout.setThumbnail(thumbnail);
            }

            if(obj.has("is_new") && !obj.isNull("is_new")){
                boolean is_new = obj.getBoolean("is_new");
                layout.setIs_new(is_new);
            }

            // Any other platform's data object in the JSON is ignored. If "android_data" is
            // absent, the Layout keeps whatever content it starts with.
            if(obj.has("android_data") && !obj.isNull("android_data")){
                JSONObject android_data = obj.getJSONObject("android_data");
                layout.setContent(getContent(android_data));
            }

            if(obj.has("createdAt") && !obj.isNull("createdAt")){
                String created_at = obj.getString("createdAt");
                layout.setCreatedAt(created_at);
            }

            if(obj.has("updatedAt") && !obj.isNull("updatedAt")){
                String updated_at = obj.getString("updatedAt");
                layout.setUpdatedAt(updated_at);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return layout;
    }

    /**
     * Builds a Tag with separate Korean and English titles, a string tag_type and timestamps.
     */
    public static Tag getTag(JSONObject obj){

        Tag tag = new Tag();

        try{
            if(obj.has("id") && !obj.isNull("id")){
                int id = obj.getInt("id");
                tag.setId(id);
            }

            if(obj.has("ko_title") && !obj.isNull("ko_title")){
                String ko_title = obj.getString("ko_title");
                tag.setKo_title(ko_title);
            }

            if(obj.has("en_title") && !obj.isNull("en_title")){
                String en_title = obj.getString("en_title");
                tag.setEn_title(en_title);
            }

            if(obj.has("tag_type") && !obj.isNull("tag_type")){
                String tag_type = obj.getString("tag_type");
                tag.setTag_type(tag_type);
            }

            if(obj.has("createdAt") && !obj.isNull("createdAt")){
                String created_at = obj.getString("createdAt");
                tag.setCreatedAt(created_at);
            }

            if(obj.has("updatedAt") && !obj.isNull("updatedAt")){
                String updated_at = obj.getString("updatedAt");
                tag.setUpdatedAt(updated_at);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return tag;
    }

    /**
     * Builds a Content description: ordered text and video boxes, a background image, a background
     * color, and two single texts for the content and the date.
     */
    public static Content getContent(JSONObject obj){

        Content content = new Content();

        ArrayList<Text> texts = new ArrayList<Text>();
        ArrayList<Video> videos = new ArrayList<Video>();

        try{

            // Text boxes are parsed by getText and added in array order. A non-object entry
            // throws, which stops the loop and skips videos, image, colors and the two single
            // texts.
            if(obj.has("texts") && !obj.isNull("texts")){
                JSONArray array = obj.getJSONArray("texts");
                for(int i = 0; i < array.length(); i++){
                    content.addText(getText(array.getJSONObject(i)));
                }
            }

            // Video boxes are parsed by getVideo in array order, with the same stop-on-bad-entry
            // behaviour.
            if(obj.has("videos") && !obj.isNull("videos")){
                JSONArray array = obj.getJSONArray("videos");
                for(int i = 0; i < array.length(); i++){
                    content.addVideo(getVideo(array.getJSONObject(i)));
                }
            }

            // The key "image" fills the background field.
            if(obj.has("image") && !obj.isNull("image")){
                String background = obj.getString("image");
                content.setBackground(background);
            }

            // background_color is an object with red, green and blue parts, parsed by getColor.
            if(obj.has("background_color") && !obj.isNull("background_color")){
                JSONObject background_color = obj.getJSONObject("background_color");
                content.setBackground_color(getColor(background_color));
            }

            // content_text and date_text are single objects parsed with the same getText used for
            // the array entries, so they share its keys and defaults.
            if(obj.has("content_text") && !obj.isNull("content_text")){
                content.setContentText(getText(obj.getJSONObject("content_text")));
            }

            if(obj.has("date_text") && !obj.isNull("date_text")){
                content.setDateText(getText(obj.getJSONObject("date_text")));
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Builds a Text box. Position x and y, width w and rotation are read as doubles and narrowed
     * to float; size and hor_align are read as ints; color is a nested object; font and
     * text_length are strings. No height key is read here, unlike in getVideo.
     */
    public static Text getText(JSONObject obj){

        Text text = new Text();

        try{


            if(obj.has("x") && !obj.isNull("x")){
                // The float cast keeps about seven significant digits, so 0.123456789 is stored as
                // roughly 0.12345679.
                float x = (float) obj.getDouble("x");
                text.setX(x);
            }

            if(obj.has("y") && !obj.isNull("y")){
                float y = (float) obj.getDouble("y");
                text.setY(y);
            }

            if(obj.has("w") && !obj.isNull("w")){
                float w = (float) obj.getDouble("w");
                text.setW(w);
            }

            if(obj.has("rotation") && !obj.isNull("rotation")){
                float rotation = (float) obj.getDouble("rotation");
                text.setRotation(rotation);
            }

            if(obj.has("color") && !obj.isNull("color")){
                JSONObject color = obj.getJSONObject("color");
                text.setColor(getColor(color));
            }

            if(obj.has("font") && !obj.isNull("font")){
                String font = obj.getString("font");
                text.setFont(font);
            }

            if(obj.has("size") && !obj.isNull("size")){
                // size goes through getInt, so a fractional size such as 14.5 is truncated to 14.
                int size = obj.getInt("size");
                text.setSize(size);
            }

            if(obj.has("hor_align") && !obj.isNull("hor_align")){
                int hor_align = obj.getInt("hor_align");
                text.setHor_align(hor_align);
            }

            // text_length is kept as a string rather than a number. A numeric JSON value is turned
            // into its text form rather than rejected.
            if(obj.has("text_length") && !obj.isNull("text_length")){
                String text_length = obj.getString("text_length");
                text.setText_length(text_length);
            }


        } catch (JSONException e){
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Builds a Color from the red, green and blue ints, copied as they are with no range check, so
     * 300 stays 300. A missing channel keeps Color's default.
     */
    public static Color getColor(JSONObject obj){

        Color color = new Color();

        try{

            if(obj.has("red") && !obj.isNull("red")){
                int red = obj.getInt("red");
                color.setRed(red);
            }

            if(obj.has("green") && !obj.isNull("green")){
                int green = obj.getInt("green");
                color.setGreen(green);
            }

            if(obj.has("blue") && !obj.isNull("blue")){
                int blue = obj.getInt("blue");
                color.setBlue(blue);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return color;
    }

    /**
     * Builds a Video box from float position and size (x, y, w, h) and a filter name string. Each
     * coordinate is narrowed from double to float in the same way as in getText.
     */
    public static Video getVideo(JSONObject obj){

        Video video = new Video();

        try{

            if(obj.has("x") && !obj.isNull("x")){
                float x = (float) obj.getDouble("x");
                video.setX(x);
            }

            if(obj.has("y") && !obj.isNull("y")){
                float y = (float) obj.getDouble("y");
                video.setY(y);
            }

            if(obj.has("w") && !obj.isNull("w")){
                float w = (float) obj.getDouble("w");
                video.setW(w);
            }

            if(obj.has("h") && !obj.isNull("h")){
                float h = (float) obj.getDouble("h");
                video.setH(h);
            }

            if(obj.has("filter") && !obj.isNull("filter")){
                String filter = obj.getString("filter");
                video.setFilter(filter);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return video;
    }

    /**
     * Builds a Noti announcement: id, title, description, int type, image, icon, cancel flag,
     * start and end days, a target-and-version string, and its buttons in order.
     */
    public static Noti getNoti(JSONObject obj){

        Noti noti = new Noti();

        try{

            if(obj.has("id") && !obj.isNull("id")){
                int id = obj.getInt("id");
                noti.setId(id);
            }

            if(obj.has("title") && !obj.isNull("title")){
                String title = obj.getString("title");
                noti.setTitle(title);
            }

            if(obj.has("description") && !obj.isNull("description")){
                String description = obj.getString("description");
                noti.setDescription(description);
            }

            if(obj.has("type") && !obj.isNull("type")){
                int type = obj.getInt("type");
                noti.setType(type);
            }

            if(obj.has("image") && !obj.isNull("image")){
                String image = obj.getString("image");
                noti.setImage(image);
            }

            if(obj.has("icon") && !obj.isNull("icon")){
                String icon = obj.getString("icon");
                noti.setIcon(icon);
            }

            // The server key is spelled "isCancellable", while the setter is setCancelable. A
            // payload that uses a different spelling leaves the flag at its default.
            if(obj.has("isCancellable") && !obj.isNull("isCancellable")){
                boolean isCancelable = obj.getBoolean("isCancellable");
                noti.setCancelable(isCancelable);
            }

            // startDay and endDay are stored as raw strings. No date parsing or checking of their
            // order happens here.
            if(obj.has("startDay") && !obj.isNull("startDay")){
                String startDay = obj.getString("startDay");
                noti.setStartDay(startDay);
            }

            if(obj.has("endDay") && !obj.isNull("endDay")){
                String endDay = obj.getString("endDay");
                noti.setEndDay(endDay);
            }

            // targetAndVersion is stored as one opaque string, unsplit.
            if(obj.has("targetAndVersion") && !obj.isNull("targetAndVersion")){
                String targetAndVersion = obj.getString("targetAndVersion");
                noti.setTargetAndVersion(targetAndVersion);
            }

            // Buttons are parsed by getButton and added in array order. A non-object entry throws
            // and drops the remaining buttons.
            if(obj.has("buttons") && !obj.isNull("buttons")){
                JSONArray array = obj.getJSONArray("buttons");
                for(int i = 0; i < array.length(); i++){
                    noti.addButton(getButton(array.getJSONObject(i)));
                }
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return noti;
    }

    /**
     * Builds a NotiButton from its label text, the int feedId and action, and the url_data string.
     * feed_data and user_data are stored as raw JSON objects instead of being turned into a Page
     * or a User.
     */
    public static NotiButton getButton(JSONObject obj){

        NotiButton button = new NotiButton();

        try{

            if(obj.has("text") && !obj.isNull("text")){
                String text = obj.getString("text");
                button.setText(text);
            }

            if(obj.has("feedId") && !obj.isNull("feedId")){
                int feedId = obj.getInt("feedId");
                button.setFeedId(feedId);
            }

            if(obj.has("action") && !obj.isNull("action")){
                int action = obj.getInt("action");
                button.setAction(action);
            }

            // feed_data is not passed through getPage, so any code that uses it must parse the
            // object itself.
            if(obj.has("feed_data") && !obj.isNull("feed_data")){
                JSONObject feed_data = obj.getJSONObject("feed_data");
                button.setFeed_data(feed_data);
            }

            // user_data is likewise kept as JSON rather than being parsed by getUser.
            if(obj.has("user_data") && !obj.isNull("user_data")){
                JSONObject user_data = obj.getJSONObject("user_data");
                button.setUser_data(user_data);
            }

            if(obj.has("url_data") && !obj.isNull("url_data")){
                String url_data = obj.getString("url_data");
                button.setUrl_data(url_data);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        return button;
    }
}
