/*
 * Edits the signed-in user's username, description and website, and starts photo changes, all
 * against the user cached in InfoSaver. onCreate reads that cached user, attaches the listeners,
 * fills the fields, and then asks the server for a fresh copy. Each text watcher copies its field
 * into newUsername, newAbout or newWebsite and keeps isUsernameValid and isDescriptionValid
 * current. A username that differs from the stored one is checked against the server. Done sends a
 * PUT with only the changed fields, saves the returned user and finishes with a result flag. A
 * photo change made in SelectPhotoActivity is remembered so that Back also reports a change.
 */
package com.callerix.magg.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.callerix.magg.R;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {

    // INTENT TAG
    public final static String HAS_INFO_CHANGED_TAG = "magg info has changed tag";

    // REQUEST CODES
    public final static int EDIT_PROFILE_REQUEST_CODE = 6;

    /**
     * Description length limit in characters: 150 is still valid, 151 turns the field red and
     * blocks Done.
     */
    public final static int DESCRIPTION_MAX_TEXT_COUNT = 150;

    // LAYOUT COMPONENTS
    private RelativeLayout editProfileBackBtn, editProfileChangePhotoBtn;
    private TextView editProfileDoneBtn, editProfileUsernameMessage, editProfileUsernameText;
    private CircleImageView editProfileUserPhoto;
    private EditText editProfileUsernameEditText, editProfileDescriptionEditText, editProfileWebsiteEditText;
    private View editProfileActivatedBarPadding, editProfileActivatedBar;

    // TEMP NEW FIELD VALUES
    private String newUsername, newAbout, newWebsite;

    // MISC FIELDS
    private User user;
    /**
     * Starts false and turns true once the loaded username is put into the field and the watcher
     * finds it equal to user.username.
     */
    private boolean isUsernameValid = false;
    /**
     * Starts true because an empty or unchanged description is accepted.
     */
    private boolean isDescriptionValid = true;
    /**
     * Set only by a successful photo change; it makes onBackPressed return RESULT_OK instead of a
     * plain back.
     */
    private boolean changedProfilePhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        hideActionBar();

        // layout components
        editProfileBackBtn = findViewById(R.id.editProfileBackBtn);
        editProfileDoneBtn = findViewById(R.id.editProfileDoneBtn);
        editProfileChangePhotoBtn = findViewById(R.id.editProfileChangePhotoBtn);

        editProfileUserPhoto = findViewById(R.id.editProfileUserPhoto);

        editProfileUsernameText = findViewById(R.id.editProfileUsernameText);
        editProfileUsernameEditText = findViewById(R.id.editProfileUsernameEditText);
        editProfileDescriptionEditText = findViewById(R.id.editProfileDescriptionEditText);
        editProfileWebsiteEditText = findViewById(R.id.editProfileWebsiteEditText);

        editProfileUsernameMessage = findViewById(R.id.editProfileUsernameMessage);

        editProfileActivatedBarPadding = findViewById(R.id.editProfileActivatedBarPadding);
        editProfileActivatedBar = findViewById(R.id.editProfileActivatedBar);

        // load the saved User
        user = InfoSaver.getInstance(getApplicationContext()).getUser();

        // setButtons must run before loadContents, so that the setText calls in loadContents go
        // through the watchers and seed newUsername, newAbout and newWebsite from the loaded user.
        setButtons();
        loadContents();
        // Runs after the cached data is shown, so the screen is never empty while the request is
        // in flight.
        fetchUser();
    }

    private void fetchUser() {

        // The GET response replaces the cached user, and Volley delivers it on the main thread, so
        // the views can be touched directly.
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                Request.Method.GET,
                "http://api-server.example/api/user",
                response -> {
                    try {

                        JSONObject object = new JSONObject(response);

                        // A missing or null status counts as false, so only an explicit true is
                        // used.
                        boolean status = object.has("status") && !object.isNull("status") && object.getBoolean("status");

                        if (status && object.has("result") && !object.isNull("result")) {
                            JSONObject result = object.getJSONObject("result");
                            // The server copy replaces the field used by every later comparison in
                            // updateUserInfo and the username watcher.
                            user = JsonParser.getUser(result);

                            // save the info
                            InfoSaver infoSaver = InfoSaver.getInstance(getApplicationContext());
                            infoSaver.saveUser(user);

                            // Refilling fires the watchers again, so any unsaved edits in the
                            // fields are replaced by the server values.
                            loadContents();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> PhoneController.makeToast(EditProfileActivity.this, JsonParser.getErrorMessage(error), 0).show()));
    }

    // LOAD CONTENTS
    private void loadContents() {

        // load photo
        int photoSize = getResources().getDimensionPixelSize(R.dimen.edit_profile_photo_size);
        // The photo is decoded at the square size of the photo view rather than at full
        // resolution.
        Glide.with(getApplicationContext()).load(user.profile_image).apply(new RequestOptions().override(photoSize, photoSize)).into(editProfileUserPhoto);

        // load username to editText
        editProfileUsernameEditText.setText(user.username);

        // load description to editText
        if (user.about != null) {
            editProfileDescriptionEditText.setText(user.about);
        }

        // load website to editText
        if (user.url != null && !user.url.equals("")) {
            // The stored url is shown after StringConverter.removeHttp, and updateUserInfo applies
            // StringConverter.addHttps to what is typed before sending it.
            editProfileWebsiteEditText.setText(StringConverter.removeHttp(user.url));
        } else {
            // Cleared rather than skipped, so a second load with no url does not leave the
            // previous website text behind.
            editProfileWebsiteEditText.getText().clear();
        }
    }

    // HIDE ACTION BAR
    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    // SET BUTTONS
    private void setButtons() {

        // back btn
        editProfileBackBtn.setOnClickListener(v -> onBackPressed());

        editProfileUsernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                newUsername = s.toString();
                // Usernames are forced to lower case, so typing "Ab" leaves "ab" in the field.
                newUsername = newUsername.toLowerCase();

                if (!editProfileUsernameEditText.getText().toString().equals(newUsername)) {
                    // This setText runs the watcher again. On that second pass the text is already
                    // lower case, so the comparison is equal and the recursion stops.
                    editProfileUsernameEditText.setText(newUsername);
                    // setText moves the cursor to the start, so it is put back at the end to keep
                    // typing natural.
                    editProfileUsernameEditText.setSelection(editProfileUsernameEditText.getText().length());
                }

                // unchanged username needs no server check
                if (newUsername.equals(user.username)) {

                    // A name equal to the stored one is valid with no network call, and any error
                    // colouring from an earlier check is cleared.
                    isUsernameValid = true;

                    editProfileUsernameMessage.setText("");
                    editProfileUsernameText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
                    editProfileUsernameMessage.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));

                    // set the bar color grey
                    editProfileUsernameEditText.getBackground().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.noClickGrey), PorterDuff.Mode.SRC_ATOP);

                } else {

                    // server check
                    checkUsername(newUsername);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editProfileDescriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                newAbout = s.toString();

                // Example: 150 characters keeps the grey tint and stays valid, while 151 sets the
                // red tint and makes Done show the invalid-input toast.
                if (newAbout.length() > DESCRIPTION_MAX_TEXT_COUNT) {
                    isDescriptionValid = false;
                    editProfileDescriptionEditText.setBackgroundTintList(ColorStateList.valueOf(getResources()
                            .getColor(R.color.redTextColor)));
                } else {
                    isDescriptionValid = true;
                    editProfileDescriptionEditText.setBackgroundTintList(ColorStateList.valueOf(getResources()
                            .getColor(R.color.noClickGrey)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editProfileWebsiteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The website is stored as typed, with no validation. Its value does not affect
                // whether Done is allowed.
                newWebsite = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // One shared listener moves the highlight bar next to whichever of the three fields gains
        // focus.
        editProfileUsernameEditText.setOnFocusChangeListener(focusChangeListener);
        editProfileDescriptionEditText.setOnFocusChangeListener(focusChangeListener);
        editProfileWebsiteEditText.setOnFocusChangeListener(focusChangeListener);

        // done btn
        editProfileDoneBtn.setOnClickListener(v -> {

            // The username check and the description check together gate the request; the website
            // is never checked here.
            if (isUsernameValid && isDescriptionValid) {

                // The button is dimmed while the request runs, and onResume sets the alpha back to
                // 1.
                editProfileDoneBtn.setAlpha(0.3f);

                // These are the last values written by the watchers, not values read from the
                // fields now.
                updateUserInfo(newUsername, newAbout, newWebsite);

                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("edit_profile");

            } else {

                PhoneController.makeToast(EditProfileActivity.this, getString(R.string.input_invalid_message), 0).show();
            }
        });

        // change photo btn
        editProfileChangePhotoBtn.setOnClickListener(v -> {

            // The result of this activity comes back in onActivityResult under
            // SELECT_PHOTO_REQUEST_CODE.
            goToSelectPhotoActivity();

            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("go_select_photo");
        });
    }

    // GO TO SELECT PHOTO ACTIVITY
    private void goToSelectPhotoActivity() {

        Intent intent = new Intent(getApplicationContext(), SelectPhotoActivity.class);
        // The new screen opens with no transition animation, matching the
        // overridePendingTransition(0, 0) used on Back.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, SelectPhotoActivity.SELECT_PHOTO_REQUEST_CODE);
    }

    // UPDATE USER INFO
    private void updateUserInfo(String name, String about, String url) {

        // The name is lower-cased again here, so the body is correct whatever produced the
        // argument.
        String nameLowerCase = name.toLowerCase();

        // request body
        JSONObject requestBodyObject = new JSONObject();

        String requestBody;

        try {

            // The name is sent only when it differs from the stored one, so an unchanged name is
            // left out of the body.
            if (!nameLowerCase.equals(user.username)) {
                requestBodyObject.put("name", nameLowerCase);
            }

            // The description is sent when the stored one is null or differs from the new text.
            if (user.about == null || (user.about != null && !about.equals(user.about))) {
                requestBodyObject.put("about", about);
            }

            // The url is compared before addHttps runs, and only the value that gets sent is
            // prefixed.
            if (user.url == null || (user.url != null && !url.equals(user.url))) {
                url = StringConverter.addHttps(url);
                requestBodyObject.put("url", url);
            }

            // If nothing changed, the body is "{}" and the PUT is still sent.
            requestBody = requestBodyObject.toString();

        } catch (JSONException e) {

            e.printStackTrace();
            // A serialisation failure sends no request at all.
            return;
        }

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                getApplicationContext(),
                Request.Method.PUT,
                "http://api-server.example/api/user",
                response -> {
                    try {

                        JSONObject object = new JSONObject(response);

                        boolean status = object.has("status") && !object.isNull("status") && object.getBoolean("status");

                        if (status && object.has("result") && !object.isNull("result")) {
                            JSONObject result = object.getJSONObject("result");
                            user = JsonParser.getUser(result);

                            // save the info
                            InfoSaver infoSaver = InfoSaver.getInstance(getApplicationContext());
                            infoSaver.saveUser(user);

                            // The activity finishes only when the server returns status true with
                            // a result. In every other case it stays open with Done still dimmed.
                            finishWithChanges();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {

                }) {

            @Override
            public String getBodyContentType() {
                // The JSON content type matches the body built from requestBodyObject.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The captured requestBody is sent as UTF-8 bytes.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    // If UTF-8 encoding is unavailable, the body falls back to the base request's
                    // getBody.
                    return super.getBody();
                }
            }
        });
    }

    // FINISH WITH CHANGES
    private void finishWithChanges() {

        // The caller reads HAS_INFO_CHANGED_TAG from this intent to learn that the user was
        // updated.
        Intent hasInfoChangedIntent = new Intent();
        hasInfoChangedIntent.putExtra(HAS_INFO_CHANGED_TAG, true);
        setResult(RESULT_OK, hasInfoChangedIntent);
        finish();
    }

    // CHECK USERNAME
    private void checkUsername(String username) {

        // checkUsername is only called with newUsername, so the second operand is false there and
        // the pattern check alone decides whether a request is sent.
        if (StringConverter.checkUsernamePattern(username) || !username.equals(newUsername)) {

            // The keyword is appended to the query as-is. type=0 is passed exactly as shown.
            String query = "api/auth/check_exist?type=0&keyword=" + username;

            // This uses a plain Volley StringRequest rather than HeaderStringRequest.
            MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(
                    Request.Method.GET,
                    "http://api-server.example/" + query,
                    response -> {
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            // ignore answers for a username that has since been edited
                            if (username.equals(newUsername) && responseJson.has("status") && !responseJson.isNull("status")) {
                                // A status of true marks the name as available, and that flag is
                                // what lets Done through.
                                isUsernameValid = responseJson.getBoolean("status");

                                // The returned value is discarded. If result is missing, this
                                // throws into the catch below after the flag is already set, so
                                // the colours stay as they were.
                                responseJson.getString("result");

                                // 입력된 username이 올바를때
                                if (isUsernameValid) {

                                    editProfileUsernameMessage.setText("");
                                    editProfileUsernameText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
                                    editProfileUsernameMessage.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));

                                    // set the bar color grey
                                    editProfileUsernameEditText.getBackground().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.noClickGrey), PorterDuff.Mode.SRC_ATOP);

                                } else {

                                    // A status of false shows the "taken" message and turns the
                                    // label, the message and the underline red.
                                    editProfileUsernameMessage.setText(getString(R.string.acquired_username));
                                    editProfileUsernameText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorError));
                                    editProfileUsernameMessage.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorError));

                                    // set the bar color red
                                    editProfileUsernameEditText.getBackground().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorError), PorterDuff.Mode.SRC_ATOP);
                                }
                            }
                        } catch (JSONException e) {
                            // Network errors are dropped, so the flag keeps its earlier value.
                            e.printStackTrace();
                        }
                    },
                    error -> {
                    }));

        } else {

            // A name that fails the local pattern is rejected at once, with no request.
            isUsernameValid = false;

            editProfileUsernameMessage.setText(getString(R.string.invalid_format_username));
            editProfileUsernameText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorError));
            editProfileUsernameMessage.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorError));

            // set the bar color red
            editProfileUsernameEditText.getBackground().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorError), PorterDuff.Mode.SRC_ATOP);

        }
    }

    // EDITTEXT FOCUS LISTENER
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        // Any of the three fields gaining or losing focus lands here.
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // move activatedBar
            moveActivatedBar(v, hasFocus);
        }
    };

    // MOVE ACTIVATED BAR
    private void moveActivatedBar(View view, boolean hasFocus) {

        // Only gaining focus moves the bar; losing focus leaves it where it is.
        if (hasFocus) {

            // position guidelines
            int usernameBarMarginTop = getResources().getDimensionPixelSize(R.dimen.edit_profile_bar_username_margin);

            // The offset is measured from the username field's current Y. For example, username at
            // y=100 and description at y=260 gives 160, so the padding grows to the margin plus
            // 160.
            int descriptionBarLocation = (int) (editProfileDescriptionEditText.getY() - editProfileUsernameEditText.getY());

            int websiteBarLocation = (int) (editProfileWebsiteEditText.getY() - editProfileUsernameEditText.getY());

            if (view.equals(editProfileUsernameEditText)) {
                // The username field needs only the base margin, so its offset is zero.
                viewChangeHeightAnimation(editProfileActivatedBarPadding, usernameBarMarginTop + 0);
                return;
            }

            if (view.equals(editProfileDescriptionEditText)) {
                viewChangeHeightAnimation(editProfileActivatedBarPadding, usernameBarMarginTop + descriptionBarLocation);
                return;
            }

            if (view.equals(editProfileWebsiteEditText)) {
                viewChangeHeightAnimation(editProfileActivatedBarPadding, usernameBarMarginTop + websiteBarLocation);
            }
        }
    }

    // view height change animation
    private void viewChangeHeightAnimation(View view, int toHeight) {

        // The animation starts from the padding view's current measured height, so a move
        // interrupted midway still continues smoothly.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(view.getMeasuredHeight(), toHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                int animatedValue = (Integer) animator.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = animatedValue;
                // Setting the layout params again triggers a relayout, which pushes the highlight
                // bar down by the new padding height.
                view.setLayoutParams(layoutParams);
            }
        });
        // Each move lasts 150 ms.
        valueAnimator.setDuration(150);
        valueAnimator.start();
    }

    // ON ACTIVITY RESULT
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the photo screen's result is handled; other request codes fall through.
        switch (requestCode) {

            case SelectPhotoActivity.SELECT_PHOTO_REQUEST_CODE:

                if (resultCode == RESULT_OK && data != null) {

                    // The photo screen reports a change through the same HAS_INFO_CHANGED_TAG
                    // extra that this activity sets.
                    if (data.getBooleanExtra(HAS_INFO_CHANGED_TAG, false)) {

                        // This is remembered so that leaving with Back, without pressing Done,
                        // still tells the caller something changed.
                        changedProfilePhoto = true;

                        // The user is refetched to load the new photo URL. This also refills the
                        // text fields, replacing any unsaved edits.
                        fetchUser();
                    }
                }
                break;
        }
    }

    // ON BACK PRESSED
    @Override
    public void onBackPressed() {
        if (changedProfilePhoto) {
            // This path finishes with RESULT_OK and the changed flag instead of the default back
            // behaviour.
            finishWithChanges();
        } else {
            super.onBackPressed();
        }
        // The exit animation is suppressed on both paths.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The button is restored here because it was dimmed on Done and nothing else brings it
        // back.
        editProfileDoneBtn.setAlpha(1.0f);
        // This call is paired with MaGg.activityPaused in onPause.
        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This mirrors the activityResumed call in onResume.
        MaGg.activityPaused();
    }
}
