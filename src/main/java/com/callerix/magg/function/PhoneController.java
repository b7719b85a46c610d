/*
 * Static helpers for device-level UI tasks: short and patterned vibration, custom bottom toasts,
 * soft keyboard control, media scanning and a silent-ringer check. Each method takes the Context
 * or Activity it needs and keeps no state of its own. The toast builders return a Toast that is
 * not yet shown, so the caller must call show(). Two of the overloads make the toast tappable so
 * it sends the host activity to a page or a magazine.
 */
package com.callerix.magg.function;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callerix.magg.R;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Page;

import java.io.File;

public class PhoneController {
    /**
     * Used as the one-shot effect length and, on older APIs, as the plain vibrate length.
     */
    public static final int VIBRATING_DURATION = 30; // Unit - ms
    /**
     * Durations in ms, alternating off and on from a 0 ms start: 100 on, 50 off, 70 on, 50 off, 70
     * on.
     */
    public static final long[] NOTIFICATION_PATTERN = {0, 100, 50, 70, 50, 70}; // Vibrate three times

    // If 'context' is null (should not happen anyway), do nothing
    public static void vibratePhone(Context context) {
        if(context == null) {
            return;
        }

        Vibrator vibrator;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // If vibrator is null (rarely happens), do not vibrate
        if(vibrator == null) {
            return;
        }

        // VibrationEffect exists from API 26 (O). Earlier versions fall back to the millisecond
        // overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATING_DURATION, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else {
            vibrator.vibrate(VIBRATING_DURATION);
        }
    }

    public static void notificationVibratePhone(Context context) {
        if(context == null) {
            return;
        }

        Vibrator vibrator;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // If vibrator is null (rarely happens), do not vibrate
        if(vibrator == null) {
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the pattern once instead of looping from that index.
            vibrator.vibrate(VibrationEffect.createWaveform(NOTIFICATION_PATTERN, -1));
        }
        else {
            vibrator.vibrate(NOTIFICATION_PATTERN, -1);
        }
    }

    public static Toast makeToast(final Activity activity, String toastMessage, int duration) {
        if(activity == null) {
            return null;
        }

        // The toast layout is inflated against the activity's customToastLayout view. The arrow is
        // hidden because this plain toast has nowhere to go when tapped.
        View layout = activity.getLayoutInflater().inflate(R.layout.toast_message, (ViewGroup) activity.findViewById(R.id.customToastLayout));
        TextView text = (TextView) layout.findViewById(R.id.customToastMessage);
        ImageView arrow = (ImageView) layout.findViewById(R.id.customToastArrow);
        text.setText(toastMessage);
        arrow.setVisibility(View.GONE);

        Toast toast = new Toast(activity.getApplicationContext());
        // Anchored at bottom centre and raised by the toast_message_bottom_margin dimension,
        // converted to pixels.
        toast.setGravity(Gravity.BOTTOM, 0, activity.getResources().getDimensionPixelSize(R.dimen.toast_message_bottom_margin));
        toast.setDuration(duration);
        toast.setView(layout);

        return toast;
    }

    public static Toast makeToast(final Activity activity, String toastMessage, int duration, final Page targetPage) {
        if(activity == null) {
            return null;
        }

        View layout = activity.getLayoutInflater().inflate(R.layout.toast_message, (ViewGroup) activity.findViewById(R.id.customToastLayout));
        TextView text = (TextView) layout.findViewById(R.id.customToastMessage);
        ImageView arrow = (ImageView) layout.findViewById(R.id.customToastArrow);
        text.setText(toastMessage);
        arrow.setVisibility(View.VISIBLE);

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, activity.getResources().getDimensionPixelSize(R.dimen.toast_message_bottom_margin));
        toast.setDuration(duration);
        toast.setView(layout);
        // The view is made clickable so taps reach this listener. The visible arrow marks that the
        // toast navigates.
        layout.setClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity == null) {
                    return;
                }

                String activityName = activity.getClass().getSimpleName();

                // Dispatch is by simple class name, so only hosts whose class is named exactly
                // MainActivity or StackedActivity navigate, and any other activity ignores the
                // tap.
                if(activityName.equals("MainActivity")) {
                    ((MainActivity) activity).goToFeed(targetPage);
                }
                else if(activityName.equals("StackedActivity")){
                    ((StackedActivity) activity).goToFeed(targetPage);
                }
            }
        });

        return toast;
    }

    public static Toast makeToast(final Activity activity, String toastMessage, int duration, final Magazine targetMagazine) {
        if(activity == null) {
            return null;
        }

        View layout = activity.getLayoutInflater().inflate(R.layout.toast_message, (ViewGroup) activity.findViewById(R.id.customToastLayout));
        TextView text = (TextView) layout.findViewById(R.id.customToastMessage);
        ImageView arrow = (ImageView) layout.findViewById(R.id.customToastArrow);
        text.setText(toastMessage);
        arrow.setVisibility(View.VISIBLE);

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, activity.getResources().getDimensionPixelSize(R.dimen.toast_message_bottom_margin));
        toast.setDuration(duration);
        toast.setView(layout);
        layout.setClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity == null) {
                    return;
                }

                String activityName = activity.getClass().getSimpleName();

                // Same dispatch as the page toast, but the two activities expose differently named
                // magazine methods.
                if(activityName.equals("MainActivity")) {
                    ((MainActivity) activity).goToMagazine(targetMagazine);
                }
                else if(activityName.equals("StackedActivity")){
                    ((StackedActivity) activity).goToMagazineViewer(targetMagazine);
                }
            }
        });

        return toast;
    }

    public static void showSoftKeyboard(Activity activity, EditText focusedEditText) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(inputMethodManager != null) {
            // When the input method service is unavailable, nothing happens.
            inputMethodManager.showSoftInput(focusedEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The window token comes from the currently focused view, so with no focus nothing is
        // hidden.
        if(activity.getCurrentFocus() != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    // This method should be called on the parent view of all the views that you need to hide the soft keyboard when clicked
    public static void setupUI(final Activity activity, View view) {
        if(activity == null) {
            return;
        }

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            // The listener replaces any touch listener already set on the view. It returns false,
            // so the touch still reaches the view's own handling after the keyboard is hidden.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(activity == null) {
                        return false;
                    }

                    PhoneController.hideSoftKeyboard(activity);

                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if(view instanceof ViewGroup) {
            // Recurses depth-first into every child, so one call on a root covers the whole
            // current tree. Views added later are not covered.
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                PhoneController.setupUI(activity, innerView);
            }
        }
    }

    public static void scanMedia(Context context, String path) {
        File f = new File(path);

        // The single path is scanned with null MIME types, so the scanner infers them. Completion
        // is only logged.
        MediaScannerConnection.scanFile(context, new String[] { f.toString() }, null, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d("magg_logging_tag", "Scan completed");
            }
        });
    }

    public static boolean isSilentMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if(audioManager == null) {
            return true;
        }

        // Only RINGER_MODE_SILENT counts as silent, so vibrate and normal modes return false. A
        // missing AudioManager is treated as silent.
        if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            return false;
        }

        return true;
    }
}
