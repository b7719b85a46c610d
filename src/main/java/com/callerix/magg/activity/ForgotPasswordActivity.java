/*
 * Lets a user ask for a password-reset email for a typed address. A text watcher re-validates the
 * address on each edit, stores it in `email` and `isEmailValid`, and recolours the reset button. A
 * reset click that passes the check starts a GET existence lookup (`checkEmail`). Depending on the
 * lookup's status flag, it either shows a toast or chains into a POST (`resetPassword`). Both
 * requests go through the shared Volley queue from `MaggSingleton`, and their listeners run back
 * on the UI thread to update the views.
 */
package com.callerix.magg.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.callerix.magg.R;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    /**
     * Every request URL is this prefix plus a relative path, so it must end with a slash for the
     * concatenation to form a valid address.
     */
    private static final String BASE_URL = "https://magg-server.example/";

    /**
     * Relative path of the POST endpoint that sends the reset email, appended to `BASE_URL` in
     * `resetPassword`.
     */
    public static final String FORGOT_PASSWORD_URL = "forgot_pw";

    private RelativeLayout forgotPasswordBackBtn, resetPasswordBtn;
    private EditText forgotPasswordEmailEditText;
    private TextView resetPasswordText, forgotPasswordSignUpBtn;
    private ProgressBar resetPasswordProgressbar;

    /**
     * Last text seen by the watcher; it is null until the first edit, but the click handler only
     * reads it after `isEmailValid` has been set by that same watcher.
     */
    private String email;
    /**
     * Gates the reset button: set by the watcher on every edit and overwritten by `checkEmail`
     * with the server's status flag.
     */
    private boolean isEmailValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        hideActionBar();

        // Hands the root layout to `PhoneController.setupUI` before the views are looked up.
        PhoneController.setupUI(this, findViewById(R.id.forgotPasswordLayout));

        forgotPasswordBackBtn = (RelativeLayout) findViewById(R.id.forgotPasswordBackBtn);
        forgotPasswordEmailEditText = (EditText) findViewById(R.id.forgotPasswordEmailEditText);
        resetPasswordBtn = (RelativeLayout) findViewById(R.id.resetPasswordBtn);
        resetPasswordText = (TextView) findViewById(R.id.resetPasswordText);
        resetPasswordProgressbar = (ProgressBar) findViewById(R.id.resetPasswordProgressbar);
        forgotPasswordSignUpBtn = (TextView) findViewById(R.id.forgotPasswordSignUpBtn);

        // Listeners are attached only after every field above is bound, because each handler
        // dereferences those views.
        setButtons();
    }

    private void setButtons() {
        forgotPasswordBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        forgotPasswordEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so `email` and `isEmailValid` always reflect the
                // current field content rather than the text at click time.
                email = s.toString();

                isEmailValid = StringConverter.checkIfEmail(email);
                // The button stays clickable in both states; only the drawable and text colour
                // change, and the click handler re-checks the flag itself.
                if (isEmailValid) {
                    resetPasswordBtn.setBackgroundResource(R.drawable.primary_rect);
                    resetPasswordText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                } else {
                    resetPasswordBtn.setBackgroundResource(R.drawable.grey_rect);
                    resetPasswordText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.noClickGrey));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        forgotPasswordSignUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSignUpActivity();
            }
        });

        resetPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks while the address fails validation are ignored silently. Otherwise the
                // label is swapped for the spinner until the lookup answers.
                if (isEmailValid) {
                    resetPasswordText.setVisibility(View.INVISIBLE);
                    resetPasswordProgressbar.setVisibility(View.VISIBLE);
                    checkEmail(email);
                }
            }
        });
    }

    /**
     * The address is URI-encoded so characters such as `+` or `@` survive the query string;
     * `type=1` and `keyword` are the lookup parameters.
     */
    private void checkEmail(final String email) {
        String urlSuffix = "api/auth/check_exist?type=1&keyword=" + Uri.encode(email);
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, BASE_URL + urlSuffix,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A response without a non-null `status` skips both branches, so the
                            // user sees only the spinner disappear.
                            if (jsonObject.has("status") && !jsonObject.isNull("status")) {
                                // This also overwrites the validity flag. After a false status,
                                // further clicks do nothing until the text is edited again.
                                isEmailValid = jsonObject.getBoolean("status");

                                // The value is discarded, but `getString` throws `JSONException`
                                // when `result` is absent. In that case neither the toast nor the
                                // reset call happens.
                                jsonObject.getString("result");

                                // Status true shows the `email_does_not_exists` toast and sends
                                // nothing. Status false proceeds to the reset POST with the same
                                // address.
                                if (isEmailValid) {
                                    PhoneController.makeToast(ForgotPasswordActivity.this, getString(R.string.email_does_not_exists), Toast.LENGTH_SHORT).show();
                                } else {
                                    resetPassword(email);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after both success and parse failure, so the spinner is restored
                        // even when the POST was just queued and has not answered yet.
                        resetPasswordText.setVisibility(View.VISIBLE);
                        resetPasswordProgressbar.setVisibility(View.INVISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error of the lookup, only the button state is restored; no
                // message is shown.
                resetPasswordText.setVisibility(View.VISIBLE);
                resetPasswordProgressbar.setVisibility(View.INVISIBLE);
            }
        });

        MaggSingleton.getInstance(getApplicationContext()).
                getRequestQueue().add(stringRequest);
    }

    /**
     * Sends the address as a form field in a POST. It reports success only when the body's
     * `status` is true, and otherwise reports Volley errors through `JsonParser.getErrorResult`.
     */
    private void resetPassword(final String email) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, BASE_URL + FORGOT_PASSWORD_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A false or missing status, or unparseable JSON, produces no feedback
                            // at all.
                            if (jsonObject.has("status") && !jsonObject.isNull("status") && jsonObject.getBoolean("status")) {
                                PhoneController.makeToast(ForgotPasswordActivity.this, getString(R.string.sent_reset_password_email), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PhoneController.makeToast(ForgotPasswordActivity.this, JsonParser.getErrorResult(error), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                final Map<String, String> params = new HashMap<>();
                params.put("email", email);
                return params;
            }
        };

        MaggSingleton.getInstance(getApplicationContext()).
                getRequestQueue().add(stringRequest);
    }

    private void goToSignUpActivity() {
        startActivity(new Intent(getApplicationContext(), SignUpActivity.class));
        // Finishing removes this screen from the back stack, so Back from sign-up does not return
        // here.
        finish();
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MaGg.activityPaused();
    }
}
