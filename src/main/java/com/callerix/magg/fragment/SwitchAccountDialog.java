/*
 * Bottom-sheet style dialog that lists at most five saved accounts from InfoSaver and offers an
 * add-account button that opens LoginActivity. The constructor inflates the layout, wires the
 * buttons, fills the list, then slides the bottom panel in after a short delay. logoutServer signs
 * the current session out on the server and, on success, stores the other account's token and user
 * and restarts MainActivity in a new task.
 */
package com.callerix.magg.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.callerix.magg.R;
import com.callerix.magg.activity.LoginActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.adapter.LoggedInUserAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.LoginInfo;
import com.callerix.magg.object.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchAccountDialog extends Dialog {
  /**
   * Application context taken from the activity; it outlives the dialog, which is why starting
   * activities from it needs FLAG_ACTIVITY_NEW_TASK.
   */
  private Context context;
  private Activity activity;

  private View switchAccountLoginBackground;
  private RecyclerView switchAccountRecycler;
  private LinearLayout switchAccountLoginBottomLayout;
  private LinearLayout switchAccountAddAccountBtn;

  private LoggedInUserAdapter switchAccountAdapter;

  /**
   * The passed context must be an Activity, or the cast below throws ClassCastException.
   * setContentView has to come before the findViewById calls.
   */
  public SwitchAccountDialog(Context context) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_switch_account_login);

    activity = (Activity) context;
    this.context = activity.getApplicationContext();

    // init
    switchAccountLoginBackground = findViewById(R.id.switchAccountLoginBackground);
    switchAccountRecycler = findViewById(R.id.switchAccountRecycler);
    switchAccountLoginBottomLayout = findViewById(R.id.switchAccountLoginBottomLayout);
    switchAccountAddAccountBtn = findViewById(R.id.switchAccountAddAccountBtn);

    setCancelable(true);
    setButtons();
    loadContents();
    animate();
  }

  private void animate() {
    // Waits 200 ms, then animates the bottom panel in from the bottom edge over 150 ms.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // slide from bottom
        TransitionManager.beginDelayedTransition(switchAccountLoginBottomLayout,
            new Slide(Gravity.BOTTOM)
                .setDuration(150));
        switchAccountLoginBottomLayout.setVisibility(View.VISIBLE);
      }
    }, 200);
  }

  private void loadContents() {
    ArrayList<LoginInfo> data;
    if (InfoSaver.getInstance(getContext()).getUsers() == null) data = new ArrayList<>();
    else data = InfoSaver.getInstance(getContext()).getUsers();

    // Example: seven saved accounts show only the first five, and the add button is hidden.
    // Exactly five also hides it, so five is the most accounts offered.
    if (data.size() >= 5) {
      data = new ArrayList<>(data.subList(0, 5));
      switchAccountAddAccountBtn.setVisibility(View.GONE);
    }

    switchAccountAdapter = new LoggedInUserAdapter(SwitchAccountDialog.this, getContext(), data);
    switchAccountRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    switchAccountRecycler.setAdapter(switchAccountAdapter);
  }

  private void setButtons() {
    switchAccountLoginBackground.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    switchAccountAddAccountBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        goLoginActivity();
      }
    });
  }

  /**
   * Passes an extra flag to LoginActivity so it can tell an added account from a first login, then
   * closes the dialog.
   */
  public void goLoginActivity() {
    Intent intent = new Intent(context, LoginActivity.class);
    intent.putExtra("magg adding account tag", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    dismiss();
  }

  private void goMainActivity() {
    // finish the current activity
    activity.finish();

    // restart main activity in a fresh task
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Sends a DELETE with the FCM token, authorised by the currently stored token, not the new one.
   * The passed token and user are saved only after the server answers with status true.
   */
  public void logoutServer(final String token, final User user) {
    OkHttpClient client = new OkHttpClient();
    FormBody logoutBody = new FormBody.Builder()
        .add("fcm_token", InfoSaver.getInstance(context).getFCMToken())
        .build();
    Request request = new Request.Builder()
        .url("https://server.example/api/user/signout")
        .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(context).getToken())
        .delete(logoutBody)
        .build();
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // OkHttp calls back on a background thread; here a failed request just closes the dialog
        // and leaves the stored account unchanged.
        dismiss();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          final ResponseBody logoutBody = response.body();
          if (logoutBody != null) {
            JSONObject object = new JSONObject(logoutBody.string());
            boolean status = false;
            if (object.has("status") && !object.isNull("status")) status = object.getBoolean("status");
            // A missing, null or false status leaves the stored account unchanged and the dialog
            // open.
            if (status) {
              // Storage and activity changes are sent to the main thread because this callback
              // runs on an OkHttp worker thread.
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // The new token and user are saved before MainActivity restarts, so the
                  // restarted screen reads the switched account.
                  InfoSaver.getInstance(context).saveToken(token);
                  InfoSaver.getInstance(context).saveUser(user);
                  goMainActivity();
                }
              });
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void login(String email, String password) {
    final String USER_URL = "https://server.example/api/auth/local/signin";

    JSONObject object = new JSONObject();
    final String requestBody;
    try {
      object.put("email", email);
      object.put("password", password);
      requestBody = object.toString();
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }

    StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, USER_URL,
        new com.android.volley.Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            boolean success = true;
            try {
              JSONObject object = new JSONObject(response);

              // parse token and user
              String token = object.getString("token");
              User user = JsonParser.getUser(object.getJSONObject("user"));

              // tell server that you logged out and wait for response
              logoutServer(token, user);
            } catch (JSONException e) {
              e.printStackTrace();
              success = false;
            }

            if (!success) {
              PhoneController.makeToast(activity, context.getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
              dismiss();
            }
          }
        }, new com.android.volley.Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        PhoneController.makeToast(activity, JsonParser.getErrorMessage(error), Toast.LENGTH_SHORT).show();
        dismiss();
      }
    }) {
      @Override
      public byte[] getBody() throws AuthFailureError {
        try {
          return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
          uee.printStackTrace();
          return super.getBody();
        }
      }

      @Override
      public String getBodyContentType() {
        return "application/json; charset=utf-8";
      }
    };

    MaggSingleton.getInstance(context).getRequestQueue().add(stringRequest);
  }
}
