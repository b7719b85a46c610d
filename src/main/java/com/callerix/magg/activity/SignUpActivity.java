/*
 * Runs the email sign-up screen: onCreate binds the views and setButtons wires every listener.
 * From then on each edit to the email or username clears its flag and, if the text passes the
 * local pattern check, asks the server through checkExist whether the value is free. Each server
 * answer or error, and every password or checkbox change, ends in updateButton, which recolours
 * the button from canSignUp. A tap on the button checks canSignUp again and refuses while a
 * request is in flight. signUp then posts the trimmed email and username with the password as
 * typed, and hands the reply to LoginActivity.saveLogin.
 */
package com.callerix.magg.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.callerix.magg.R;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email sign-up. The email and username are checked with the server as they are typed; the button
 * works once both are free, a password is given and the terms are accepted. A new account is then
 * signed in as LoginActivity does it.
 */
public class SignUpActivity extends AppCompatActivity {
    private static final String BASE_URL = "https://server.example/";
    /**
     * Joined to BASE_URL by plain concatenation, so BASE_URL has to end with a slash and this path
     * must not start with one.
     */
    private static final String SIGN_UP_URL = "api/auth/local/signup";

    private RelativeLayout signUpBackBtn, signUpBtn;
    private EditText signUpEmailEditText, signUpUsernameEditText, signUpPasswordEditText;
    private TextView signUpEmailMessage, signUpUsernameMessage, signUpTermsBtn, signUpText, signUpLoginBtn;
    private CheckBox signUpTermsCheckBox;
    private ProgressBar signUpProgressBar;

    /**
     * Set to true only by a checkExist answer whose keyword still matches the field and whose
     * status is true. Every edit resets the flag to false first, so a true from earlier text never
     * survives a change.
     */
    private boolean isEmailValid = false;
    private boolean isUsernameValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        hideActionBar();

        PhoneController.setupUI(this, findViewById(R.id.signUpLayout));

        signUpBackBtn = findViewById(R.id.signUpBackBtn);
        signUpEmailEditText = findViewById(R.id.signUpEmailEditText);
        signUpEmailMessage = findViewById(R.id.signUpEmailMessage);
        signUpUsernameEditText = findViewById(R.id.signUpUsernameEditText);
        signUpUsernameMessage = findViewById(R.id.signUpUsernameMessage);
        signUpPasswordEditText = findViewById(R.id.signUpPasswordEditText);
        signUpTermsCheckBox = findViewById(R.id.signUpTermsCheckBox);
        signUpTermsBtn = findViewById(R.id.signUpTermsBtn);
        signUpBtn = findViewById(R.id.signUpBtn);
        signUpText = findViewById(R.id.signUpText);
        signUpProgressBar = findViewById(R.id.signUpProgressBar);
        signUpLoginBtn = findViewById(R.id.signUpLoginBtn);

        // Runs after every findViewById above, because the listeners it installs read those
        // fields.
        setButtons();
    }

    private void setButtons() {
        signUpBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(FirebaseLogEvent.CLICK_BACK_FROM_SIGN_UP);
                onBackPressed();
            }
        });

        signUpEmailEditText.addTextChangedListener(new AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                // Cleared before anything else so the button greys out at once and stays grey
                // until the server confirms the new text. An email that fails checkIfEmail never
                // gets a request and so stays invalid, and unlike the username it shows no format
                // message.
                isEmailValid = false;
                String email = s.toString().trim();
                signUpEmailMessage.setText("");
                if (StringConverter.checkIfEmail(email)) {
                    // Type 1 selects the email check in checkExist.
                    checkExist(1, email);
                }
                // Runs now with the flag false; checkExist calls it again when its answer or error
                // arrives.
                updateButton();
            }
        });

        signUpUsernameEditText.addTextChangedListener(new AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                // Reset for the same reason as the email flag: the new text is unconfirmed until
                // its own answer comes back.
                isUsernameValid = false;
                String username = s.toString().trim();
                if (StringConverter.checkUsernamePattern(username)) {
                    signUpUsernameMessage.setText("");
                    checkExist(0, username);
                } else {
                    // A bad pattern shows the format message and sends no request, so
                    // isUsernameValid stays false.
                    signUpUsernameMessage.setText(getString(R.string.invalid_format_username));
                }
                updateButton();
            }
        });

        signUpPasswordEditText.addTextChangedListener(new AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                // The password only matters to canSignUp through its length, so this just
                // refreshes the button colour.
                updateButton();
            }
        });

        signUpTermsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(FirebaseLogEvent.CLICK_CHECKBOX_FROM_SIGN_UP);
                updateButton();
            }
        });

        signUpTermsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(FirebaseLogEvent.CLICK_TERMS_AND_CONDITION_FROM_SIGN_UP);
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.URL_TAG, SettingsActivity.TERMS_AND_CONDITION_URL);
                startActivity(intent);
            }
        });

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress bar acts as the in-flight flag. showProgress(true) makes it visible
                // until the sign-up reply or error arrives, so repeated taps send only one
                // request.
                if (!canSignUp() || signUpProgressBar.getVisibility() == View.VISIBLE) return;

                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(FirebaseLogEvent.CLICK_SIGN_UP);
                signUp();
            }
        });

        signUpLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(FirebaseLogEvent.CLICK_SIGN_IN_FROM_SIGN_UP);
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // Passes on the ADDING_ACCOUNT_TAG flag this screen was opened with (false if it
                // was absent), so LoginActivity continues in the same mode. finish() then removes
                // this screen from the back stack.
                intent.putExtra(LoginActivity.ADDING_ACCOUNT_TAG, getIntent().getBooleanExtra(LoginActivity.ADDING_ACCOUNT_TAG, false));
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * type 0 checks a username, type 1 an email; a true status means nobody uses it yet. Answers
     * for text that has since changed are ignored.
     */
    private void checkExist(final int type, final String keyword) {
        String url = BASE_URL + "api/auth/check_exist?type=" + type + "&keyword=" + Uri.encode(keyword);
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(
                Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Picks the field this answer belongs to from type, then drops the answer
                        // if the trimmed text has changed since the request. This way a slow reply
                        // for "ab" cannot mark "abc" as free.
                        EditText editText = type == 0 ? signUpUsernameEditText : signUpEmailEditText;
                        if (!keyword.equals(editText.getText().toString().trim())) return;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing status, a null status and false all count as taken; only a
                            // JSON true makes the value free.
                            boolean isFree = jsonObject.has("status") && !jsonObject.isNull("status") && jsonObject.getBoolean("status");
                            if (type == 0) {
                                isUsernameValid = isFree;
                                signUpUsernameMessage.setText(isFree ? "" : getString(R.string.acquired_username));
                            } else {
                                isEmailValid = isFree;
                                signUpEmailMessage.setText(isFree ? "" : getString(R.string.email_already_exists));
                            }
                        } catch (JSONException e) {
                            // On unparsable JSON the flag keeps the false set by the edit, and
                            // updateButton below still runs.
                            e.printStackTrace();
                        }
                        updateButton();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error leaves the flag false and shows no message, so the
                        // button stays grey until the field is edited again.
                        updateButton();
                    }
                }));
    }

    private boolean canSignUp() {
        // Any password character counts, spaces included, because the password is never trimmed.
        return isEmailValid && isUsernameValid && signUpPasswordEditText.getText().length() > 0
                && signUpTermsCheckBox.isChecked();
    }

    /**
     * Only changes colours; the click listener enforces the same rule by calling canSignUp itself.
     */
    private void updateButton() {
        if (canSignUp()) {
            signUpBtn.setBackgroundResource(R.drawable.primary_rect);
            signUpText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        } else {
            signUpBtn.setBackgroundResource(R.drawable.grey_rect);
            signUpText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.noClickGrey));
        }
    }

    private void signUp() {
        final String requestBody;
        try {
            JSONObject object = new JSONObject();
            // The email and username are trimmed exactly as in the text watchers, so the server
            // receives the same values checkExist approved; the password is sent as typed.
            object.put("email", signUpEmailEditText.getText().toString().trim());
            object.put("username", signUpUsernameEditText.getText().toString().trim());
            object.put("password", signUpPasswordEditText.getText().toString());
            requestBody = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // No request is sent here and the progress bar was never shown, so the button stays
            // usable.
            return;
        }

        // Shown before the request is queued, so the in-flight check in the click listener already
        // blocks a second tap.
        showProgress(true);

        StringRequest stringRequest = LoginActivity.jsonPost(BASE_URL + SIGN_UP_URL, requestBody,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress bar is hidden first, so the button works again whatever
                        // saveLogin returns.
                        showProgress(false);
                        // A false from saveLogin shows the generic error toast; on true this
                        // screen does nothing further here.
                        if (!LoginActivity.saveLogin(SignUpActivity.this, response)) {
                            PhoneController.makeToast(SignUpActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        // JsonParser.getErrorMessage turns the Volley error into the toast's text.
                        PhoneController.makeToast(SignUpActivity.this, JsonParser.getErrorMessage(error), Toast.LENGTH_SHORT).show();
                    }
                });

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    private void showProgress(boolean show) {
        // INVISIBLE rather than GONE keeps the label's space, so the button does not change size
        // while the bar shows.
        signUpText.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        signUpProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Empties the two other TextWatcher callbacks so each field's listener only has to write
     * afterTextChanged.
     */
    private abstract static class AfterTextChanged implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the app-wide on-screen flag that MaggFirebaseMessagingService reads to decide
        // whether to broadcast a push.
        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears that flag again; the next activity's onResume sets it back if the app stays on
        // screen.
        MaGg.activityPaused();
    }
}
