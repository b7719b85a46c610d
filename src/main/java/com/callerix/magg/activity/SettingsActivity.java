/*
 * Settings screen that fills its switches from values held by InfoSaver, sends private-mode and
 * push changes to the server, and routes the other rows to other screens, email, the store or
 * logout. The switch listeners send a JSON PUT through the shared Volley queue, and the saved user
 * is replaced only when a reply has a true status and a non-null result. Logout sends an OkHttp
 * DELETE and then clears the local session on most outcomes. When private mode has been changed,
 * the screen closes with an OK result so the caller can refresh.
 */
package com.callerix.magg.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kyleduo.switchbutton.SwitchButton;
import com.callerix.magg.R;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.VideoCacheUtils;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Extra key in the result intent, always set to true by finishWithChanges and only put there
     * after a private-mode change.
     */
    public static final String HAS_INFO_CHANGED_TAG = "magg info has changed tag";
    public static final int SETTINGS_REQUEST_CODE = 13;

    public static final String CONTACT_EMAIL = "contact@app.example";

    // URLs
    public static final String TERMS_AND_CONDITION_URL = "http://app.example/terms";
    /**
     * Relative path appended to the API base in logoutServer.
     */
    public static final String LOGOUT_URL = "api/user/signout";

    // Buttons
    private RelativeLayout settingsBackBtn, settingsPushNotificationBtn, settingsPrivateModeBtn,
            settingsScrappedPagesBtn, settingsTermsAndConditionsBtn, settingsCustomerServiceBtn, settingsBlockedUserBtn,
            settingsLogOutBtn;
    private LinearLayout settingsVersionInfoBtn;

    // switch button
    private SwitchButton settingsPushNotificationSwitchBtn, settingsPrivateModeSwitchBtn, settingsSaveOriginalSwitchBtn;

    // text views
    private TextView settingsVersionInfo;

    /**
     * Replaced in getAppVersion, then shown in the version row and written into the support email
     * body.
     */
    private String version = "1.0.0";

    /**
     * Private state taken from the stored user in loadContents; every later toggle is compared
     * against it.
     */
    private boolean isPrivateAtBeginning = false;
    /**
     * Set once the private switch differs from its starting state and never cleared, so toggling
     * back still makes onBackPressed return a changed result.
     */
    private boolean changedPrivateAccount = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        hideActionBar();
        initViewsAndButtons();
        // getAppVersion must run before loadContents, which copies version into the text view.
        getAppVersion();
        loadContents();
        // Listeners are attached last so the setCheckedImmediately calls in loadContents trigger
        // no server requests, toasts or analytics events.
        setButtons();
    }

    private void getAppVersion() {
        // get version info
        version = getString(R.string.settings_version_error);
        PackageInfo pInfo;
        try {
            // Flags 0 requests only basic package info, which is enough to read versionName.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Load contents of actions
    private void loadContents() {
        // set push notification button from shared preference
        settingsPushNotificationSwitchBtn.setCheckedImmediately(
                InfoSaver.getInstance(getApplicationContext()).getPushNotification()
        );
        // The save-original flag is local only; its listener writes it back to InfoSaver with no
        // server call.
        settingsSaveOriginalSwitchBtn.setCheckedImmediately(
                InfoSaver.getInstance(getApplicationContext()).getSaveOriginal()
        );

        // set current version
        settingsVersionInfo.setText(version);

        // set private mode button (level 1 = private account)
        User u = InfoSaver.getInstance(getApplicationContext()).getUser();
        // With no stored user the switch starts off, so a later toggle to on counts as a change.
        if (u == null) {
            settingsPrivateModeSwitchBtn.setCheckedImmediately(false);
            isPrivateAtBeginning = false;
        } else {
            settingsPrivateModeSwitchBtn.setCheckedImmediately(
                    InfoSaver.getInstance(getApplicationContext()).getUser().level == 1);
            // Only level 1 reads as private; any other level, including 2, leaves the switch off
            // and the starting state false.
            isPrivateAtBeginning = InfoSaver.getInstance(getApplicationContext()).getUser().level == 1;
        }
    }

    // Create all buttons
    private void setButtons() {
        // scrapped pages button
        settingsScrappedPagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goScrappedPages();
            }
        });

        // terms of service button
        settingsTermsAndConditionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goWebView(TERMS_AND_CONDITION_URL);
            }
        });

        // back button
        settingsBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // customer service button
        settingsCustomerServiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goEmail();
            }
        });

        // version info btn
        settingsVersionInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayStore();
            }
        });

        // blocked user button
        settingsBlockedUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BlockedUserActivity.class);
                // Opens the blocked user list with no transition animation, as goScrappedPages
                // does.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        // Logout button
        settingsLogOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logout call is asynchronous, so the analytics event goes out at once, before
                // any server reply.
                logoutServer();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("logout");
            }
        });

        // push notification button
        settingsPushNotificationSwitchBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored push flag changes only when updatePushNotification gets a successful
                // reply with a result.
                updatePushNotification(isChecked);
                if (isChecked) {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("push_notification_on");
                } else {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("push_notification_off");
                }
            }
        });

        settingsSaveOriginalSwitchBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                InfoSaver.getInstance(getApplicationContext()).saveSaveOriginal(isChecked);
                if (isChecked) {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("save_original_on");
                } else {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("save_original_off");
                }
            }
        });

        // private mode button
        settingsPrivateModeSwitchBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The PUT is queued first; its error listener may flip the switch back without
                // running this listener again.
                updatePrivateAccount(isChecked);
                if (isChecked) {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("private_mode_on");
                    PhoneController.makeToast(SettingsActivity.this, getString(R.string.switched_to_private_mode), Toast.LENGTH_LONG).show();
                } else {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("private_mode_off");
                    PhoneController.makeToast(SettingsActivity.this, getString(R.string.switched_to_public_mode), Toast.LENGTH_LONG).show();
                }

                // Example: loaded as private (true) and toggled off (false) sets the flag;
                // toggling back on leaves it set.
                if (isPrivateAtBeginning != isChecked) changedPrivateAccount = true;
            }
        });
    }

    private void goEmail() {
        // log code
        User user = InfoSaver.getInstance(getApplicationContext()).getUser();
        // The user code goes into the email body; with no stored user the literal text null is
        // sent.
        String codeStr;
        if (user == null) {
            codeStr = "null";
        } else {
            codeStr = user.code;
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps, and the recipient
        // comes from EXTRA_EMAIL.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {CONTACT_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.customer_center)+ ": ");
        intent.putExtra(Intent.EXTRA_TEXT, "Please do not remove the information below\n" +
                "Version: " + version + ", " +
                "OS: Android, " +
                "User code: " + codeStr + "\n");
        // The chooser lets the user pick a mail app, with the localized title as its heading.
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.settings_email_to_magg)));
    }

    private void goPlayStore() {
        String appPackageName = getPackageName();
        try {
            // The market scheme opens the store app; if no activity handles it, the catch opens
            // the store web page instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void goWebView(String url) {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        // The URL is passed to WebViewActivity under this extra key.
        intent.putExtra("magg url tag", url);
        startActivity(intent);
    }

    private void goScrappedPages() {
        Intent intent = new Intent(getApplicationContext(), ScrappedPagesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Sends push_enable in a JSON PUT; on a reply with a true status and a non-null result it
     * saves the returned user and then the local push flag.
     */
    private void updatePushNotification(final boolean push) {
        JSONObject jsonBody = new JSONObject();
        final String requestBody;
        try {
            // String.valueOf turns true into the string "true", so the server receives a string
            // rather than a JSON boolean.
            jsonBody.put("push_enable", String.valueOf(push));

            requestBody = jsonBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HeaderStringRequest request = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.PUT, "https://api.app.example/api/user",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // A missing, null or false status counts as failure and leaves stored
                            // state unchanged; a value that isn't a boolean throws JSONException,
                            // which is caught below.
                            boolean status = jsonObject.has("status")
                                    && !jsonObject.isNull("status")
                                    && jsonObject.getBoolean("status");
                            if (status) {
                                // successful
                                if (jsonObject.has("result")
                                        && !jsonObject.isNull("result")) {
                                    // save new user info
                                    User user = JsonParser.getUser(jsonObject.getJSONObject("result"));
                                    InfoSaver.getInstance(getApplicationContext()).saveUser(user);
                                    InfoSaver.getInstance(getApplicationContext()).savePushNotification(push);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // failed to connect to server
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Volley calls getBody when it sends; the effectively final requestBody is
                    // captured here and encoded as UTF-8 to match the content type.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                // Replaces Volley's default form content type so the body is sent as JSON.
                return "application/json; charset=utf-8";
            }
        };

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * Maps the switch state to a level and sends it in a JSON PUT to the same user endpoint; on a
     * network error it resets the switch and shows a toast.
     */
    private void updatePrivateAccount(final boolean isPrivate) {
        // 1 = private account, 2 = public account
        int level;
        if (isPrivate) {
            level = 1;
        } else {
            level = 2;
        }

        JSONObject jsonBody = new JSONObject();
        final String requestBody;
        try {
            // The level is also sent as a string, e.g. "1" for private and "2" for public.
            jsonBody.put("level", String.valueOf(level));

            requestBody = jsonBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HeaderStringRequest request = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.PUT, "https://api.app.example/api/user",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean status = jsonObject.has("status")
                                    && !jsonObject.isNull("status")
                                    && jsonObject.getBoolean("status");
                            if (status) {
                                // successful
                                if (jsonObject.has("result")
                                        && !jsonObject.isNull("result")) {
                                    // save new user info
                                    User user = JsonParser.getUser(jsonObject.getJSONObject("result"));
                                    // No separate preference is saved here; the private state
                                    // lives in the saved user's level, which loadContents reads.
                                    InfoSaver.getInstance(getApplicationContext()).saveUser(user);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // failed to connect to server: the switch goes back, without a second request
                settingsPrivateModeSwitchBtn.setCheckedImmediatelyNoEvent(!isPrivate);
                PhoneController.makeToast(SettingsActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * Builds a new OkHttpClient for each call and sends a DELETE carrying the FCM token as form
     * data, authorized with the stored bearer token.
     */
    private void logoutServer() {
        final OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("fcm_token", InfoSaver.getInstance(getApplicationContext()).getFCMToken())
                .build();

        Request request = new Request.Builder()
                .url("https://api.app.example/" + LOGOUT_URL)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getApplicationContext()).getToken())
                .delete(formBody)
                .build();

        // enqueue delivers its callbacks on an OkHttp background thread, which is why the UI work
        // below is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // failed to connect to server
                logoutClient();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    // A null body skips every branch below, so in that case no local logout
                    // happens.
                    if (responseBody != null) {
                        // string() reads the whole body and closes it, so it can be read only
                        // once.
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        boolean status = jsonObject.has("status")
                                && !jsonObject.isNull("status")
                                && jsonObject.getBoolean("status");
                        if (status) {
                            // successful
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logoutClient();
                                }
                            });
                        } else {
                            // failed to logout
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PhoneController.makeToast(SettingsActivity.this, getString(R.string.log_out_failed), Toast.LENGTH_LONG).show();
                                    logoutClient();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable reply also ends the local session; this call runs on the
                    // callback thread.
                    logoutClient();
                }
            }
        });
    }

    /**
     * Removes the current user from the stored list, clears the session, restarts at
     * SplashActivity in a fresh task, then deletes cached videos.
     */
    private void logoutClient() {
        // remove user from list
        InfoSaver.getInstance(getApplicationContext()).removeUser(
                InfoSaver.getInstance(getApplicationContext()).getUser());
        // log out and send to splash screen
        InfoSaver.getInstance(getApplicationContext()).logout();
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        // NEW_TASK with CLEAR_TASK clears this task's activity stack, so back cannot return to
        // signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // clear video cache
        try {
            // This runs after the splash has been started; a failed delete is only logged and does
            // not stop logout.
            VideoCacheUtils.cleanVideoCacheDir(getApplicationContext());
        } catch (IOException e) {
            Log.e("magg_logging_tag", "Failed to delete video cache");
            e.printStackTrace();
        }
    }

    private void initViewsAndButtons() {
        settingsBackBtn = findViewById(R.id.settingsBackBtn);
        settingsPushNotificationBtn = findViewById(R.id.settingsPushNotificationBtn);
        settingsPrivateModeBtn = findViewById(R.id.settingsPrivateModeBtn);
        settingsScrappedPagesBtn = findViewById(R.id.settingsScrappedPagesBtn);
        settingsTermsAndConditionsBtn = findViewById(R.id.settingsTermsAndConditionsBtn);
        settingsCustomerServiceBtn = findViewById(R.id.settingsCustomerServiceBtn);
        settingsVersionInfoBtn = findViewById(R.id.settingsVersionInfoBtn);
        settingsBlockedUserBtn = findViewById(R.id.settingsBlockedUserBtn);
        settingsLogOutBtn = findViewById(R.id.settingsLogOutBtn);

        // switch buttons
        settingsPushNotificationSwitchBtn = findViewById(R.id.settingsPushNotificationSwitchBtn);
        settingsSaveOriginalSwitchBtn = findViewById(R.id.settingsSaveOriginalSwitchBtn);
        settingsPrivateModeSwitchBtn = findViewById(R.id.settingsPrivateModeSwitchBtn);

        // text views
        settingsVersionInfo = findViewById(R.id.settingsVersionInfo);
    }

    private void hideActionBar() {
        // getSupportActionBar returns null when the theme provides no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Returns RESULT_OK with HAS_INFO_CHANGED_TAG set to true, then closes the screen.
     */
    private void finishWithChanges() {
        Intent intent = new Intent();
        intent.putExtra(HAS_INFO_CHANGED_TAG, true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Only a private-mode change returns a result; push and save-original changes leave
        // through the default back handling.
        if (changedPrivateAccount) {
            finishWithChanges();
        } else {
            super.onBackPressed();
        }
        // Turns off the exit animation on both paths.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MaGg.activityPaused in onPause.
        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MaGg.activityPaused();
    }
}
