/*
 * Signs a user in with email and password: the login button posts them as JSON through the shared
 * Volley request queue. A readable answer saves the token and user, records the account and
 * restarts the app at MainActivity. The progress bar doubles as a busy flag that makes the button
 * ignore taps while a request is pending. jsonPost and saveLogin are package-level static helpers,
 * so another screen can post a body and store the answer the same way, and sign-up receives the
 * adding-account flag unchanged.
 */
package com.callerix.magg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.callerix.magg.R;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.LoginInfo;
import com.callerix.magg.object.User;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email sign-in. Opened with ADDING_ACCOUNT_TAG from the account switcher, the signed-in account is
 * added beside the saved ones and back returns to the current session.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Boolean extra; when true the back button is shown, and the flag is passed on to sign-up.
     */
    public static final String ADDING_ACCOUNT_TAG = "magg adding account tag";

    private static final String SIGN_IN_URL = "https://server.example/api/auth/local/signin";

    private RelativeLayout loginBackBtn, loginBtn;
    private EditText loginEmailEditText, loginPasswordEditText;
    private TextView loginText, loginForgotPasswordBtn, loginSignUpBtn;
    private ProgressBar loginProgressBar;

    private boolean isAddingAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        hideActionBar();

        PhoneController.setupUI(this, findViewById(R.id.loginLayout));

        isAddingAccount = getIntent().getBooleanExtra(ADDING_ACCOUNT_TAG, false);

        loginBackBtn = findViewById(R.id.loginBackBtn);
        loginEmailEditText = findViewById(R.id.loginEmailEditText);
        loginPasswordEditText = findViewById(R.id.loginPasswordEditText);
        loginBtn = findViewById(R.id.loginBtn);
        loginText = findViewById(R.id.loginText);
        loginProgressBar = findViewById(R.id.loginProgressBar);
        loginForgotPasswordBtn = findViewById(R.id.loginForgotPasswordBtn);
        loginSignUpBtn = findViewById(R.id.loginSignUpBtn);

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        loginBackBtn.setVisibility(isAddingAccount ? View.VISIBLE : View.INVISIBLE);

        setButtons();
    }

    private void setButtons() {
        loginBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible progress bar means a request is still pending, so repeated taps send
                // nothing more.
                if (loginProgressBar.getVisibility() == View.VISIBLE) return;

                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(FirebaseLogEvent.CLICK_LOCAL_LOGIN);
                // The email is trimmed; the password is sent exactly as typed.
                login(loginEmailEditText.getText().toString().trim(), loginPasswordEditText.getText().toString());
            }
        });

        loginForgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
            }
        });

        loginSignUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(FirebaseLogEvent.CLICK_SIGN_UP_FROM_LOGIN);
                Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
                intent.putExtra(ADDING_ACCOUNT_TAG, isAddingAccount);
                startActivity(intent);
            }
        });
    }

    private void login(String email, String password) {
        final String requestBody;
        try {
            // If building the body fails, nothing is sent and the progress bar never appears.
            JSONObject object = new JSONObject();
            object.put("email", email);
            object.put("password", password);
            requestBody = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Progress shows only once the body is built, and both listeners hide it again.
        showProgress(true);

        StringRequest stringRequest = jsonPost(SIGN_IN_URL, requestBody,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showProgress(false);
                        // On success saveLogin finishes this screen; only an unreadable answer
                        // leaves it open with a toast.
                        if (!saveLogin(LoginActivity.this, response)) {
                            PhoneController.makeToast(LoginActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        // Shows the error message JsonParser reads from the failed response.
                        PhoneController.makeToast(LoginActivity.this, JsonParser.getErrorMessage(error), Toast.LENGTH_SHORT).show();
                    }
                });

        // Volley delivers both listeners on the main thread, so they may touch views directly.
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * A POST of a JSON body with no session, as sign-in and sign-up send it.
     */
    static StringRequest jsonPost(String url, final String requestBody, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        return new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is sent as UTF-8 bytes; if that encoding is unsupported,
                    // super.getBody() is used instead.
                    return requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                // Declares the body as JSON so the server parses it that way.
                return "application/json; charset=utf-8";
            }
        };
    }

    /**
     * Saves the token and user of a {token, user} answer, adds the account to the saved accounts
     * and opens MainActivity as that account. Returns false when the answer can't be read.
     */
    static boolean saveLogin(AppCompatActivity activity, String response) {
        try {
            JSONObject object = new JSONObject(response);
            // Both fields are read before anything is saved, so an answer missing "token" or
            // "user" throws, returns false and leaves the stored session unchanged.
            String token = object.getString("token");
            User user = JsonParser.getUser(object.getJSONObject("user"));

            InfoSaver infoSaver = InfoSaver.getInstance(activity.getApplicationContext());
            // Token and user become the current session, and addUser also records them as a
            // LoginInfo among the saved accounts.
            infoSaver.saveToken(token);
            infoSaver.saveUser(user);
            infoSaver.addUser(new LoginInfo(user, token));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task, so back from MainActivity returns neither to
        // this screen nor to the session it was opened from.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Finishes whichever activity called, sign-in or sign-up.
        activity.finish();
        return true;
    }

    private void showProgress(boolean show) {
        // Swaps the button label for the spinner; the spinner's visibility is what the login click
        // checks.
        loginText.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        loginProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MaGg.activityResumed and activityPaused are called in pairs from this screen's resume
        // and pause.
        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MaGg.activityPaused();
    }
}
