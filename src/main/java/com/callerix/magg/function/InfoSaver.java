/*
 * Persists login state, an account list, user settings and one-shot tutorial flags in one private
 * SharedPreferences file. A process-wide singleton holds the preferences and one shared Editor,
 * and every save and delete commits synchronously before returning. User and the LoginInfo list
 * are stored as Gson JSON strings and parsed again on each read. addUser, removeUser and getUsers
 * keep a most-recent-first list of accounts keyed by user code. logout clears the session keys but
 * leaves that list and the tutorial flags in place.
 */
package com.callerix.magg.function;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.callerix.magg.object.LoginInfo;
import com.callerix.magg.object.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class InfoSaver {
    /**
     * Name of the preferences file. Renaming it, or any key below, loses every value saved under
     * the old name.
     */
    private static final String SHARED_PREFERENCE_TAG = "magg info saver shared pref tag";
    private static final String TOKEN_TAG = "magg info saver token tag";
    private static final String FCM_TOKEN_TAG = "magg info saver fcm token tag";
    private static final String USER_TAG = "magg info saver user tag";
    private static final String LOGGED_IN_USERS_TAG = "magg logged in users info tag";
    private static final String CAMERA_MODE_TAG = "magg camera position tag";
    private static final String HAVE_TO_UPDATE_PROFILE_TAG = "magg have to update profile tag";
    private static final String PUSH_NOTIFICATION_TAG = "magg push notification tag";
    private static final String SAVE_ORIGINAL_TAG = "magg save original tag";
    private static final String HAVE_SHOWN_INTRO_TAG = "magg have shown intro tag";
    private static final String HAVE_SHOWN_PAGE_EDITOR_VIDEO_TUTORIAL_TAG = "magg have shown page editor video tutorial tag";
    private static final String HAVE_SHOWN_PAGE_EDITOR_IMAGE_TUTORIAL_TAG = "magg have shown page editor image tutorial tag";
    private static final String HAVE_SHOWN_TAP_TO_EDIT_TUTORIAL_TAG = "magg have shown tap to edit tutorial tag";
    private static final String HAVE_SHOWN_PRIVATE_ACCOUNT_TUTORIAL_TAG = "magg have shown private account tutorial tag";
    private static final String HAVE_SHOWN_MAGAZINE_EDITOR_TUTORIAL_TAG = "magg have shown magazine editor tutorial tag";
    private static final String HAVE_SHOWN_AI_RECOMMEND_LAYOUT_TAG = "magg have shown ai recommend layout tutorial tag";
    private static final String LAST_RATE_US_POP_UP_DATE_TAG = "magg last rate pop up date tag";

    private static InfoSaver instance;
    private static Context ctx;

    private SharedPreferences sharedPreferences;
    /**
     * One Editor is reused for all writes, so each put or remove is followed by commit to flush it
     * to disk.
     */
    private SharedPreferences.Editor editor;

    private InfoSaver(Context context) {
        ctx = context;
        this.sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_TAG, context.MODE_PRIVATE);
        this.editor = this.sharedPreferences.edit();
    }

    /**
     * Synchronized so only one instance is built. The context from the first call decides which
     * preferences are used for the life of the process, and later contexts are ignored.
     */
    public static synchronized InfoSaver getInstance(Context context) {
        if(instance == null) {
            instance = new InfoSaver(context);
        }

        return instance;
    }

    public boolean isLoggedIn() {
        String token = sharedPreferences.getString(TOKEN_TAG, "");

        // A missing token reads as an empty string, so logged in means a non-empty token has been
        // saved.
        return !token.equals("");
    }

    public void saveToken(String token) {
        editor.putString(TOKEN_TAG, token);
        editor.commit();
    }

    private void deleteToken() {
        editor.remove(TOKEN_TAG);
        editor.commit();
    }

    public String getToken() {
        return sharedPreferences.getString(TOKEN_TAG, "");
    }

    public void saveFCMToken(String token) {
        editor.putString(FCM_TOKEN_TAG, token);
        editor.commit();
    }

    private void deleteFCMToken() {
        editor.remove(FCM_TOKEN_TAG);
        editor.commit();
    }

    public String getFCMToken() {
        return sharedPreferences.getString(FCM_TOKEN_TAG, "");
    }

    public void saveUser(User user) {
        Gson gson = new Gson();
        String userString = gson.toJson(user);

        editor.putString(USER_TAG, userString);
        editor.commit();
    }

    public void deleteUser() {
        editor.remove(USER_TAG);
        editor.commit();
    }

    public User getUser() {
        Gson gson = new Gson();

        String userString = sharedPreferences.getString(USER_TAG, "");

        // With no stored user the string is empty and Gson returns null, so callers get null
        // rather than a default User.
        return gson.fromJson(userString, User.class);
    }

    public void saveUsers(ArrayList<LoginInfo> users) {
        Gson gson = new Gson();
        String usersString = gson.toJson(users);

        editor.putString(LOGGED_IN_USERS_TAG, usersString);
        editor.commit();
    }

    /**
     * Inserts the account at the front of the list, or moves it there. Example: with [A, B, C]
     * stored, adding C removes it from index 2 and inserts the new LoginInfo at 0, giving [C, A,
     * B]. Adding a new D gives [D, A, B, C].
     */
    public void addUser(LoginInfo loginInfo) {
        ArrayList<LoginInfo> users;

        if(getUsers() == null) {
            users = new ArrayList<>();
        }
        else {
            users = getUsers();
        }

        // Do not add if it already exists
        if(!containsUser(users, loginInfo)) {
            users.add(0, loginInfo);
            saveUsers(users);
        }
        else {
            int prevUserPosition = getUserIndex(users, loginInfo.user);

            // Index 0 means the account is already first, so nothing is written and the stored
            // LoginInfo is not replaced by the new one. -1 cannot follow a true containsUser,
            // because both compare the same code.
            if(prevUserPosition == -1 || prevUserPosition == 0) {
                return;
            }

            users.remove(prevUserPosition);
            users.add(0, loginInfo);
            saveUsers(users);
        }
    }

    /**
     * Removes the first entry whose user code matches. An unknown user leaves the stored list
     * unchanged.
     */
    public void removeUser(User user) {
        if(getUsers() == null) {
            return;
        }

        ArrayList<LoginInfo> users = getUsers();

        int position = getUserIndex(users, user);

        if(position != -1) {
            users.remove(position);
            saveUsers(users);
        }
    }

    /**
     * Matching is by user code only, so two LoginInfo objects with the same code count as the same
     * account whatever else differs.
     */
    private boolean containsUser(ArrayList<LoginInfo> users, LoginInfo loginInfo) {
        for(int i = 0; i < users.size(); i++) {
            if(users.get(i).user.code.equals(loginInfo.user.code)) {
                return true;
            }
        }

        return false;
    }

    private int getUserIndex(ArrayList<LoginInfo> users, User user) {
        for(int i = 0; i < users.size(); i++) {
            if(users.get(i).user.code.equals(user.code)) {
                return i;
            }
        }

        return -1;
    }

    public ArrayList<LoginInfo> getUsers() {
        Gson gson = new Gson();

        String usersString = sharedPreferences.getString(LOGGED_IN_USERS_TAG, "");

        // When no list has been saved yet, callers get an empty mutable list rather than null.
        if(usersString.equals("")) {
            return new ArrayList<>();
        }

        // TypeToken keeps the generic element type, so Gson builds LoginInfo objects instead of
        // generic maps.
        Type listType = new TypeToken<ArrayList<LoginInfo>>() {}.getType();
        return gson.fromJson(usersString, listType);
    }

    public void saveCameraMode(int cameraMode) {
        editor.putInt(CAMERA_MODE_TAG, cameraMode);
        editor.commit();
    }

    private void deleteCameraMode() {
        editor.remove(CAMERA_MODE_TAG);
        editor.commit();
    }

    public int getCameraMode() {
        // Returns 0 when no camera mode has been saved, including after logout.
        return sharedPreferences.getInt(CAMERA_MODE_TAG, 0);
    }

    public void saveHaveToUpdateProfile() {
        editor.putBoolean(HAVE_TO_UPDATE_PROFILE_TAG, true);
        editor.commit();
    }

    public boolean getHaveToUpdateProfile() {
        return sharedPreferences.getBoolean(HAVE_TO_UPDATE_PROFILE_TAG, false);
    }

    public void deleteHaveToUpdateProfile() {
        editor.remove(HAVE_TO_UPDATE_PROFILE_TAG);
        editor.commit();
    }

    /**
     * Requires a saved user. With none, getUser gives null and this call throws
     * NullPointerException.
     */
    public boolean isUserMe(User user) {
        String myCode = getUser().code;

        return myCode.equals(user.code);
    }

    public void savePushNotification(boolean pushNotification) {
        editor.putBoolean(PUSH_NOTIFICATION_TAG, pushNotification);
        editor.commit();
    }

    public void deletePushNotification() {
        editor.remove(PUSH_NOTIFICATION_TAG);
        editor.commit();
    }

    public boolean getPushNotification() {
        // Push notifications default to on when never set, and again after logout removes the key.
        return sharedPreferences.getBoolean(PUSH_NOTIFICATION_TAG, true);
    }

    public void saveSaveOriginal(boolean saveOriginal) {
        editor.putBoolean(SAVE_ORIGINAL_TAG, saveOriginal);
        editor.commit();
    }

    public void deleteSaveOriginal() {
        editor.remove(SAVE_ORIGINAL_TAG);
        editor.commit();
    }

    public boolean getSaveOriginal() {
        // Defaults to true, like the push notification setting, and logout resets it to that
        // default.
        return sharedPreferences.getBoolean(SAVE_ORIGINAL_TAG, true);
    }

    public void saveHaveShownIntro() {
        editor.putBoolean(HAVE_SHOWN_INTRO_TAG, true);
        editor.commit();
    }

    public void deleteHaveShownIntro() {
        editor.remove(HAVE_SHOWN_INTRO_TAG);
        editor.commit();
    }

    public boolean getHaveShownIntro() {
        // Intro and tutorial flags are one-way: save sets true, and delete returns them to the
        // false default.
        return sharedPreferences.getBoolean(HAVE_SHOWN_INTRO_TAG, false);
    }

    public void saveHaveShownPageEditorVideoTutorial() {
        editor.putBoolean(HAVE_SHOWN_PAGE_EDITOR_VIDEO_TUTORIAL_TAG, true);
        editor.commit();
    }

    public void deleteHaveShownPageEditorVideoTutorial() {
        editor.remove(HAVE_SHOWN_PAGE_EDITOR_VIDEO_TUTORIAL_TAG);
        editor.commit();
    }

    public boolean getHaveShownPageEditorVideoTutorial() {
        return sharedPreferences.getBoolean(HAVE_SHOWN_PAGE_EDITOR_VIDEO_TUTORIAL_TAG, false);
    }

    public void saveHaveShownPageEditorImageTutorial() {
        editor.putBoolean(HAVE_SHOWN_PAGE_EDITOR_IMAGE_TUTORIAL_TAG, true);
        editor.commit();
    }

    public void deleteHaveShownPageEditorImageTutorial() {
        editor.remove(HAVE_SHOWN_PAGE_EDITOR_IMAGE_TUTORIAL_TAG);
        editor.commit();
    }

    public boolean getHaveShownPageEditorImageTutorial() {
        return sharedPreferences.getBoolean(HAVE_SHOWN_PAGE_EDITOR_IMAGE_TUTORIAL_TAG, false);
    }

    public void saveHaveShownTapToEditTutorial() {
        editor.putBoolean(HAVE_SHOWN_TAP_TO_EDIT_TUTORIAL_TAG, true);
        editor.commit();
    }

    public void deleteHaveShownTapToEditTutorial() {
        editor.remove(HAVE_SHOWN_TAP_TO_EDIT_TUTORIAL_TAG);
        editor.commit();
    }

    public boolean getHaveShownTapToEditTutorial() {
        return sharedPreferences.getBoolean(HAVE_SHOWN_TAP_TO_EDIT_TUTORIAL_TAG, false);
    }

    public void saveHaveShownPrivateAccountTutorial() {
        editor.putBoolean(HAVE_SHOWN_PRIVATE_ACCOUNT_TUTORIAL_TAG, true);
        editor.commit();
    }

    public void deleteHaveShownPrivateAccountTutorial() {
        editor.remove(HAVE_SHOWN_PRIVATE_ACCOUNT_TUTORIAL_TAG);
        editor.commit();
    }

    public boolean getHaveShownPrivateAccountTutorial() {
        return sharedPreferences.getBoolean(HAVE_SHOWN_PRIVATE_ACCOUNT_TUTORIAL_TAG, false);
    }

    public void saveLastRateUsPopUpDateTag(long time) {
        editor.putLong(LAST_RATE_US_POP_UP_DATE_TAG, time);
        editor.commit();
    }

    public void deleteLastRateUsPopUpDateTag() {
        editor.remove(LAST_RATE_US_POP_UP_DATE_TAG);
        editor.commit();
    }

    public long getLastRateUsPopUpDateTag() {
        // Holds whatever long the caller saved. 0 means no pop-up time has been recorded.
        return sharedPreferences.getLong(LAST_RATE_US_POP_UP_DATE_TAG, 0);
    }

    public void saveHaveShownMagazineCoverEditorTutorial() {
        editor.putBoolean(HAVE_SHOWN_MAGAZINE_EDITOR_TUTORIAL_TAG, true);
        editor.commit();
    }

    public void deleteHaveShownMagazineCoverEditorTutorial() {
        editor.remove(HAVE_SHOWN_MAGAZINE_EDITOR_TUTORIAL_TAG);
        editor.commit();
    }

    public boolean getHaveShownMagazineCoverEditorTutorial() {
        return sharedPreferences.getBoolean(HAVE_SHOWN_MAGAZINE_EDITOR_TUTORIAL_TAG, false);
    }

    public void saveHaveShownAIRecommendLayoutTutorial() {
        editor.putBoolean(HAVE_SHOWN_AI_RECOMMEND_LAYOUT_TAG, true);
        editor.commit();
    }

    public void deleteHaveShownAIRecommendLayoutTutorial() {
        editor.remove(HAVE_SHOWN_AI_RECOMMEND_LAYOUT_TAG);
        editor.commit();
    }

    public boolean getHaveShownAIRecommendLayoutTutorial() {
        return sharedPreferences.getBoolean(HAVE_SHOWN_AI_RECOMMEND_LAYOUT_TAG, false);
    }

    // Only use the following when user logs out
    private void deleteAll() {
        // Removes the token, FCM token, user, camera mode and two settings, so isLoggedIn turns
        // false and those settings return to their defaults. The account list, profile-update
        // flag, intro and tutorial flags, and rate-us time are kept.
        deleteToken();
        deleteFCMToken();
        deleteUser();
        deleteCameraMode();
        deletePushNotification();
        deleteSaveOriginal();
    }

    public void logout() {
        deleteAll();
    }
}
