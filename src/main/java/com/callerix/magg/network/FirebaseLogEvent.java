/*
 * Sends named analytics events through Firebase Analytics and attaches the same three parameters
 * to every event. Callers get the shared instance with getInstance(context) and call
 * sendFirebaseEvent, usually with one of the String constants declared here. That method builds a
 * fresh Bundle, fills it through setDefaults and logs it. setDefaults reads the app version from
 * the package manager and the user code from InfoSaver, both through the static ctx that the
 * constructor stores. Both values are looked up again at each send, so an event logged after
 * sign-in carries that user's code, while one logged with no user carries the literal text "null".
 */
package com.callerix.magg.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callerix.magg.function.InfoSaver;

/**
 * Holds one FirebaseAnalytics handle and a large table of event-name constants. Only the string
 * values reach the analytics backend, so renaming a Java field changes nothing in the data, but
 * changing a string value makes later events arrive under a different name than earlier ones.
 */
public class FirebaseLogEvent {
    /**
     * Static, so every instance shares it. Each constructor call overwrites it, and getUserCode
     * and getAppVersion read it at send time, so the most recently constructed instance decides
     * which Context all instances use.
     */
    private static Context ctx;
    /**
     * Created lazily and stays null until the first getInstance call.
     */
    private static FirebaseLogEvent instance = null;
    /**
     * Synchronized on the class, so two threads racing on the first call cannot each create an
     * instance. Only the context passed on the first call builds the instance; later calls return
     * the existing one and do not read their argument.
     */
    public static synchronized FirebaseLogEvent getInstance(Context context)
    {
        if (instance == null) {
            instance = new FirebaseLogEvent(context);
        }
        return instance;
    }

    /**
     * Obtained once in the constructor and reused for every logEvent call made by this instance.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Parameter keys that setDefaults attaches to every event, paired with the version name, the
     * user code and the OS value respectively.
     */
    public static final String APP_VERSION_TAG = "app_version";
    public static final String USER_CODE_TAG = "user_code";
    public static final String OS_TAG = "os";

    /**
     * Fixed value sent under OS_TAG with every event from this class.
     */
    public static final String ANDROID = "android";
    /**
     * Public, so callers can bypass getInstance; doing so still replaces the shared static ctx
     * that the singleton's getUserCode and getAppVersion read.
     */
    public FirebaseLogEvent(Context context)
    {
        ctx = context;
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
    /**
     * Event names whose strings often differ from the constant names, e.g.
     * START_MAGAZINE_EDITOR_ACTIVITY logs page_select_view and START_UPLOAD_ENTER_TEXT_ACTIVITY
     * logs story_view, so look up reports by the string value.
     */
    public static final String START_MAIN_ACTIVITY = "app_root_view";
    public static final String START_INTRO_ACTIVITY = "app_tutorial_view";
    public static final String START_CAMERA_ACTIVITY = "camera_library_view";
    public static final String START_CUSTOM_PAGE_EDITOR_ACTIVITY = "editor_view_custom";
    public static final String START_UPLOAD_ENTER_TEXT_ACTIVITY = "story_view";
    public static final String START_PAGE_EDITOR_ACTIVITY = "editor_view";
    public static final String START_MAGAZINE_COVER_EDITOR_ACTIVITY = "cover_editor_view";
    public static final String START_MAGAZINE_EDITOR_ACTIVITY = "page_select_view";
    public static final String START_UPLOAD_SELECT_LAYOUT_ACTIVITY = "layout_view";

    /**
     * From here to SELECT_RECOMMEND_LAYOUT the strings mostly equal the lower-case constant name;
     * GO_MAGAZINE_FROM_LIBRARY is an exception and logs go_upload_magazine_from_library.
     */
    public static final String GO_SELECT_PHOTO = "go_select_photo";
    public static final String GO_UPLOAD = "go_upload";
    public static final String GO_EDIT_PROFILE = "go_edit_profile";
    public static final String GO_MY_PAGES = "go_my_pages";
    public static final String GO_MY_MAGAZINE = "go_my_magazine";
    public static final String GO_SCRAPPED_PAGES = "go_scrapped_pages";
    public static final String GO_SETTINGS = "go_settings";
    public static final String GO_ENTER_TEXT = "go_enter_text";
    public static final String GO_LAYOUT_SELECT = "go_layout_select";
    public static final String GO_UPLOAD_LAYOUT = "go_upload_layout";
    public static final String GO_UPLOAD_CUSTOM = "go_upload_custom";
    public static final String GO_UPLOAD_MAGAZINE = "go_upload_magazine";
    public static final String GO_MAGAZINE_FROM_LIBRARY = "go_upload_magazine_from_library";
    /**
     * The _TAG_ENABLE and _TAG_DISABLE variants are distinct event names, so enabling and
     * disabling a tag count as two separate events rather than one event with a flag;
     * sendFirebaseEvent cannot attach any parameter beyond the three defaults.
     */
    public static final String SELECT_MUSIC = "select_music";
    public static final String SELECT_MUSIC_TAG = "select_music_tag";
    public static final String SELECT_MUSIC_HOT_TAG = "select_music_hot_tag";
    public static final String SELECT_MUSIC_TAG_ENABLE = "select_music_tag_enable";
    public static final String SELECT_MUSIC_TAG_DISABLE = "select_music_tag_disable";
    public static final String SELECT_MUSIC_CUSTOM = "select_music_custom";
    public static final String SELECT_LAYOUT = "select_layout";
    public static final String SELECT_LAYOUT_TAG = "select_layout_tag";
    public static final String SELECT_LAYOUT_HOT_TAG = "select_layout_hot_tag";
    public static final String SELECT_LAYOUT_TAG_ENABLE = "select_layout_tag_enable";
    public static final String SELECT_LAYOUT_TAG_DISABLE = "select_layout_tag_disable";
    public static final String SELECT_LAYOUT_CUSTOM = "select_layout_custom";
    public static final String SELECT_VIDEO_MAGAZINE_COVER = "select_video_magazine_cover";
    public static final String SELECT_LAYOUT_MAGAZINE_COVER = "select_layout_magazine_cover";
    public static final String SELECT_RECOMMEND_LAYOUT = "select_recommend_layout";

    /**
     * Several strings below diverge from their constant names, for example CLICK_COPY_LAYOUT logs
     * click_same_layout, MAGAZINE_UPLOAD_FROM_PROFILE logs click_upload_from_profile and
     * CLICK_UPLOAD_MAGAZINE_COMPLETE logs click_magazine_upload_complete.
     */
    public static final String GO_MAGAZINE_VIEWER = "go_magazine_viewer";
    public static final String CLICK_UPLOAD_RECOMMEND = "click_upload_recommend";
    public static final String CLICK_COPY_LAYOUT = "click_same_layout";
    public static final String CLICK_UPLOAD = "click_upload";
    public static final String CLICK_UPLOAD_COMPLETE = "click_upload_complete";
    public static final String CLICK_UPLOAD_COMPLETE_CUSTOM = "click_upload_complete_custom";
    public static final String MAGAZINE_UPLOAD_FROM_PROFILE = "click_upload_from_profile";
    public static final String CLICK_UPLOAD_CUSTOM = "click_upload_custom";
    public static final String CLICK_UPLOAD_MAGAZINE = "click_upload_magazine";
    public static final String CLICK_UPLOAD_MAGAZINE_COMPLETE = "click_magazine_upload_complete";
    public static final String CLICK_UPLOAD_CANCEL = "click_upload_cancel";
    public static final String SWITCH_TO_SUBSCRIBING_PAGE = "switch_to_subscribe_page";
    public static final String SWITCH_TO_TRENDING_PAGE = "switch_to_trending_page";
    public static final String REFRESH_SUBSCRIBING_PAGE = "refresh_subscribing_page";
    public static final String REFRESH_TRENDING_PAGE = "refresh_trending_page ";
    public static final String EDIT_PROFILE = "edit_profile";
    public static final String REFRESH_SEARCH_TAB = "refresh_search_tab";
    public static final String SWITCH_MAGAZINE_TAB = "switch_magazine_tab";
    public static final String SWITCH_SEARCH_USER_TAB = "switch_search_user_tab";
    public static final String SWITCH_SEARCH_MAGAZINE_TAB = "switch_search_magazine_tab";
    public static final String SWITCH_SEARCH_PAGE_TAB = "switch_search_page_tab";
    public static final String CLICK_USER_SEARCH = "click_user_search";
    public static final String CLICK_MAGAZINE_SEARCH = "click_magazine_search";
    public static final String CLICK_PAGE_SEARCH = "click_page_search";
    public static final String CLICK_SEARCH_DISCOVER = "click_search_discover";
    public static final String CLICK_MAGAZINE_DISCOVER = "click_magazine_discover";
    public static final String CLICK_PAGE_DISCOVER = "click_page_discover";
    public static final String REFRESH_FEED = "refresh_feed";
    public static final String REFRESH_NOTIFICATION = "refresh_notification";
    public static final String CLICK_LIKE_NOTIFICATION = "click_like_notification";
    public static final String CLICK_COMMENT_NOTIFICATION = "click_comment_notification";
    public static final String CLICK_COMMENT_REPLY_NOTIFICATION = "click_comment_reply_notification";
    public static final String CLICK_COMMENT_LIKE_NOTIFICATION = "click_comment_like_notification";
    public static final String CLICK_SCRAP_NOTIFICATION = "click_scrap_notification";
    public static final String CLICK_SUBSCRIBE_NOTIFICATION = "click_subscribe_notification";
    public static final String CLICK_MAGAZINE_LIKE_NOTIFICATION = "click_magazine_like_notification";
    public static final String CLICK_MAGAZINE_COMMENT_NOTIFICATION = "click_magazine_comment_notification";
    /**
     * On and off settings are separate event names rather than one event with a boolean, because
     * events from this class carry only the default parameters.
     */
    public static final String PRIVATE_MODE_ON = "private_mode_on";
    public static final String PRIVATE_MODE_OFF = "private_mode_off";
    public static final String PUSH_NOTIFICATION_ON = "push_notification_on";
    public static final String PUSH_NOTIFICATION_OFF = "push_notification_off";
    public static final String SAVE_ORIGINAL_ON = "save_original_on";
    public static final String SAVE_ORIGINAL_OFF = "save_original_off";
    public static final String CLICK_CHECKBOX_FROM_SIGN_UP = "click_checkbox_from_sign_up";
    public static final String CLICK_SIGN_UP_FROM_LOGIN = "click_sign_up_from_login";
    public static final String CLICK_SIGN_IN_FROM_SIGN_UP = "click_sign_in_from_sign_up";
    public static final String CLICK_TERMS_AND_CONDITION_FROM_SIGN_UP = "click_terms_and_condition_from_sign_up";
    public static final String CLICK_BACK_FROM_SIGN_UP = "click_back_from_sign_up";
    public static final String CLICK_LOGIN = "click_login";
    public static final String CLICK_SIGN_UP = "click_sign_up";
    /**
     * ADD_TEXT_BG and ADD_TEXT_BG_CUSTOM log mixed-case strings; event names are case-sensitive,
     * so the capital letters must stay to keep matching events already logged under them.
     */
    public static final String ADD_DATE = "add_date";
    public static final String ADD_DATE_FROM_MAGAZINE_COVER = "add_date_from_magazine_cover";
    public static final String ADD_DATE_CUSTOM = "add_date_custom";
    public static final String ADD_VIDEO_CUSTOM = "add_video_custom";
    public static final String ADD_PHOTO_CUSTOM = "add_photo_custom";
    public static final String ADD_TEXT_BG = "add_textBG";
    public static final String ADD_TEXT_BG_CUSTOM = "add_textBG_custom";
    public static final String SELECT_PHOTO = "select_photo";
    public static final String DELETE_MAGAZINE = "delete_magazine";
    /**
     * Sharing events put the destination and the screen into the event name itself, with one
     * constant per pair, because no per-event parameter can be passed.
     */
    public static final String SHARE_YOUTUBE_MAGAZINE_VIEWER = "share_youtube_magazine_viewer";
    public static final String SHARE_INSTAGRAM_MAGAZINE_VIEWER = "share_instagram_magazine_viewer";
    public static final String SHARE_FACEBOOK_MAGAZINE_VIEWER = "share_facebook_magazine_viewer";
    public static final String SHARE_LINE_MAGAZINE_VIEWER = "share_line_magazine_viewer";
    public static final String SHARE_KAKAOTALK_MAGAZINE_VIEWER = "share_kakaotalk_magazine_viewer";
    public static final String SHARE_TWITTER_MAGAZINE_VIEWER = "share_twitter_magazine_viewer";
    public static final String SHARE_MORE_MAGAZINE_VIEWER = "share_more_magazine_viewer";
    public static final String USER_ENGAGEMENT = "user_engagement";
    /**
     * Logs download_magazine, which names neither a page nor the viewer.
     */
    public static final String DOWNLOAD_PAGE_MAGAZINE_VIEWER = "download_magazine";
    public static final String CLICK_EDIT_MAGAZINE = "click_edit_magazine";
    public static final String CLICK_THUMBNAILS_MAGAZINE_VIEWER = "click_thumbnails_magazine_viewer";
    public static final String CLICK_PREVIOUS_PAGE_MAGAZINE_VIEWER = "click_previous_page_magazine_viewer";
    public static final String CLICK_NEXT_PAGE_MAGAZINE_VIEWER = "click_next_page_magazine_viewer";
    public static final String MOVE_PREVIOUS_PAGE_MAGAZINE_VIEWER = "move_previous_page_magazine_viewer";
    public static final String MOVE_NEXT_PAGE_MAGAZINE_VIEWER = "move_next_page_magazine_viewer";
    public static final String CLICK_CLOSE_MAGAZINE_VIEWER = "click_close_magazine_viewer";
    public static final String CLICK_SHARE_MAGAZINE_VIEWER = "click_share_magazine_viewer";
    public static final String CLICK_MORE_MAGAZINE_VIEWER = "click_more_magazine_viewer";
    public static final String CLICK_PAGE_FROM_FEED = "click_page_from_feed";
    public static final String CLICK_LIBRARY_VIDEO = "click_library_video";
    public static final String CLICK_LIBRARY_PHOTO = "click_library_photo";
    public static final String LIKE_PAGE = "like_page";
    public static final String LOGOUT = "logout";
    public static final String CLICK_VIDEO_UPLOAD = "click_video_upload";
    public static final String SWITCH_SUBSCRIBERS_TAB = "switch_subscribers_tab";
    public static final String GO_SUBSCRIBING = "go_subscribing";
    public static final String SHARE_PAGE_FACEBOOK = "share_page_facebook";
    public static final String SHARE_PAGE_TWITTER = "share_page_twitter";
    public static final String SHARE_PAGE_LINE = "share_page_line";
    public static final String SHARE_PAGE_MORE = "share_page_more";
    public static final String SUBSCRIBE_USER_FROM_PAGE = "subscribe_user_from_page";
    public static final String UNSUBSCRIBE_USER_FROM_FEED = "unsubscribe_user_from_feed";
    public static final String SUBSCRIBE_USER_FROM_FEED = "subscribe_user_from_feed";
    public static final String GO_USER_FROM_FEED = "go_user_from_feed";
    public static final String CANCEL_MAGAZINE_FROM_POPUP = "cancel_upload_magazine_from_popup";
    public static final String UPLOAD_MAGAZINE_FROM_POPUP = "upload_magazine_from_popup";
    public static final String CLICK_FACEBOOK_LOGIN = "click_facebook_login";
    public static final String CLICK_LOCAL_LOGIN = "click_local_login";
    public static final String CLICK_TRENDING_USERS_TAB = "click_trending_users_tab";
    public static final String CLICK_TRENDING_MAGAZINES_TAB = "click_trending_magazines_tab";
    public static final String SHARE_PAGE = "share_page";
    public static final String CLICK_SUBSCRIBING_MAGAZINES_TAB = "click_subscribing_magazines_tab";
    public static final String SWITCH_SUBSCRIBING_TAB = "switch_subscribing_tab";
    public static final String SHARE_PAGE_KAKAOTALK = "share_page_kakaotalk";
    public static final String SHARE_PAGE_YOUTUBE = "share_page_youtube";
    public static final String SHARE_PAGE_INSTAGRAM = "share_page_instagram";
    public static final String GO_SUBSCRIBERS = "go_subscribers";
    public static final String LIKE_COMMENT = "like_comment";
    public static final String UNLIKE_COMMENT = "unlike_comment";
    public static final String DELETE_PAGE = "delete_page";
    public static final String UNLIKE_PAGE = "unlike_page";
    public static final String SCRAP_PAGE = "scrap_page";
    public static final String UNSCRAP_PAGE = "unscrap_page";
    public static final String CLICK_MORE = "click_more";
    public static final String POST_COMMENT = "post_comment";
    public static final String POST_COMMENT_REPLY = "post_comment_reply";
    public static final String BLOCK_USER = "block_user";
    public static final String LONG_CLICK_EDIT_MAGAZINE = "long_click_edit_magazine";
    public static final String DOWNLOAD_PAGE = "download_page";
    /**
     * Logs report_feed, so reports must be searched under that string.
     */
    public static final String REPORT_PAGE = "report_feed";
    public static final String SUBSCRIBE = "subscribe";
    public static final String UNSUBSCRIBE = "unsubscribe";
    public static final String SUBSCRIBE_USER_FROM_MAGAZINE_VIEWER = "subscribe_user_from_magazine_viewer";
    public static final String UNSUBSCRIBE_USER_FROM_MAGAZINE_VIEWER = "unsubscribe_user_from_magazine_viewer";
    public static final String GO_USER_FROM_SUBSCRIBE_LIST = "go_user_from_subscribe_list";
    public static final String SUBSCRIBE_USER_FROM_SUBSCRIBE_LIST = "subscribe_user_from_subscribe_list";
    public static final String UNSUBSCRIBE_USER_FROM_SUBSCRIBE_LIST = "unsubscribe_user_from_subscribe_list";
    public static final String GO_PREVIOUS_PAGE = "go_previous_page";
    public static final String GO_NEXT_PAGE = "go_next_page";
    public static final String OPEN_COMMENT = "open_comment";
    /**
     * The three suffixed variants log square, feed and story names, which do not follow the
     * numeric suffixes of their constant names.
     */
    public static final String SHARE_INSTAGRAM = "click_share_instagram";
    public static final String SHARE_INSTAGRAM_1_1 = "click_share_instagram_square";
    public static final String SHARE_INSTAGRAM_4_5 = "click_share_instagram_feed";
    public static final String SHARE_INSTAGRAM_9_16 = "click_share_instagram_story";
    public static final String CLICK_PHOTO_UPLOAD = "click_photo_upload";
    public static final String UPLOAD_PHOTO = "upload_photo";
    public static final String CAMERA_SWITCH = "camera_switch";
    public static final String COMMENT_MAGAZINE = "comment_magazine";
    public static final String LIKE_MAGAZINE = "like_magazine";
    public static final String GO_USER_FROM_NOTIFICATION = "go_user_from_notification";
    public static final String SUBSCRIBE_USER_FROM_NOTIFICATION = "subscribe_user_from_notification";
    public static final String UNSUBSCRIBE_USER_FROM_NOTIFICATION = "unsubscribe_user_from_notification";
    public static final String CAMERA_RECORD = "camera_record";
    public static final String SWITCH_CAMERA_TAB = "switch_camera_tab";
    public static final String SWITCH_LIBRARY_VIDEO_TAB = "switch_library_video_tab";
    public static final String SWITCH_LIBRARY_PHOTO_TAB = "switch_library_photo_tab";
    public static final String SWITCH_MY_PAGES_TAB = "switch_my_pages_tab";
    public static final String SWITCH_SCRAPPED_MAGAZINE_EDITOR = "switch_scrapped_tab_magazine_editor";
    public static final String SWITCH_MY_PAGES_MAGAZINE_EDITOR = "switch_my_pages_tab_magazine_editor";
    public static final String SELECT_SCRAPPED_MAGAZINE_EDITOR = "select_scrapped_magazine_editor";
    public static final String SELECT_MY_PAGE_MAGAZINE_EDITOR = "select_my_page_magazine_editor";
    public static final String CLICK_SEARCH_TAB = "click_search_tab";
    public static final String SWITCH_FLASH_ON_OFF = "switch_flash_on_off";
    //  push message
    public static final String CLICK_PUSH_MESSAGE = "click_push_message";
    /**
     * Each suffixed variant is its own event name, counted apart from CLICK_PUSH_MESSAGE and from
     * the other variants.
     */
    public static final String CLICK_PUSH_MESSAGE_DAY_7 = "click_push_message_day7";
    public static final String CLICK_PUSH_MESSAGE_DAY_4 = "click_push_message_day4";
    public static final String CLICK_PUSH_MESSAGE_DAY_2 = "click_push_message_day2";
    public static final String CLICK_PUSH_MESSAGE_ADMIN = "click_push_message_admin";

    public static final String CLICK_NEXT_MAGAZINE_EDITOR = "click_next_magazine_editor";



    /**
     * Returns the signed-in user's code, or the four-character string "null" rather than a Java
     * null when InfoSaver has no user, so events logged with no user still carry a user_code
     * value.
     */
    private String getUserCode()
    {
        if ( InfoSaver.getInstance(ctx).getUser() == null) {
            return "null";
        }
        else {
            return InfoSaver.getInstance(ctx).getUser().code;
        }
    }

    private String getAppVersion()
    {
        PackageInfo packageInfo = null;
        // Kept when the package lookup throws, so the event still carries an app_version value.
        String appVersion = "0.0";
        try {
            // Flags 0 asks only for basic PackageInfo, which is enough for versionName; this
            // lookup is repeated for every event sent.
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Changes the caller's Bundle in place; putString replaces any value already stored under os,
     * app_version or user_code.
     */
    private void setDefaults(Bundle bundle)
    {
        bundle.putString(OS_TAG,ANDROID);
        bundle.putString(APP_VERSION_TAG,getAppVersion());
        // Each getter asks its source again, so nothing is cached between events and a sign-in or
        // sign-out takes effect on the next send.
        bundle.putString(USER_CODE_TAG,getUserCode());
    }

    /**
     * Accepts any string as the event name, not only the constants above, and passes it to
     * logEvent unchanged. Example: sendFirebaseEvent(LIKE_PAGE) with no signed-in user logs event
     * like_page with os=android, app_version set to the installed versionName, and user_code set
     * to the text null.
     */
    public void sendFirebaseEvent(String firebaseKey)
    {
        // A new Bundle for each call keeps the parameters of one event from carrying into the
        // next.
        Bundle bundle = new Bundle();
        setDefaults(bundle);
        firebaseAnalytics.logEvent(firebaseKey, bundle);
    }
}
