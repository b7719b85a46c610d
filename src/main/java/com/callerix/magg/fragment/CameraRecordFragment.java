/*
 * Drives the recording screen on top of a camera owned by CameraActivity, which hosts this
 * fragment and is cast to that type everywhere. setLayout sizes the preview area and turns a tap
 * into manual autofocus: it places an indicator image, then sends one capture that cancels AF and
 * a tagged capture that starts AF in the tapped region, all through the activity's fields
 * characteristics, previewBuilder, previewSession, backgroundHandler and manualFocusEngaged. The
 * capture callback restores the repeating preview, swaps the indicator to a success or failure
 * image and removes it 400 ms later. The switch, flash and record buttons delegate to activity
 * methods, and the public setters update the flash icon, record dot and progress.
 */
package com.callerix.magg.fragment;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;

/*
This fragment should handle recording UI only. Camera should be handled in CameraActivity which is why most things are done on
calling activity.
*/
public class CameraRecordFragment extends Fragment {

    /**
     * Same key string as CameraLibraryFragment's width key.
     */
    public static final String SCREENWIDTH_TAG = "magg screenwidth tag";
    public static final String SCREENHEIGHT_TAG = "magg screenheight tag";

    /**
     * Side in pixels of the square focus indicator; addFocusImage also uses it to keep the square
     * inside the preview.
     */
    public static final int RECT_WIDTH = 160;

    private View view;
    private RelativeLayout cameraRecordSpaceLayout;
    private View cameraRecordSpace;
    private RelativeLayout cameraRecordBtn;
    private ImageView cameraRecordSwitchBtn;
    private ImageView cameraRecordFlashBtn;
    private View cameraRecordDot;
    private LinearLayout cameraRecordTime;
    private ProgressBar cameraRecordProgress;
    private TextView cameraRecordTimeText;

    /**
     * Holds the latest indicator; focusImageAdded stays true until the delayed removal runs, so
     * only one indicator exists at a time.
     */
    private ImageView focusImage;
    /**
     * Created on the thread running onCreateView and used only to delay the indicator's removal.
     */
    private Handler focusHandler;
    private boolean focusImageAdded = false;

    private int screenWidth;
    private int screenHeight;

    public static CameraRecordFragment newInstance(int screenWidth, int screenHeight) {
        CameraRecordFragment fragment = new CameraRecordFragment();
        Bundle args = new Bundle();
        args.putInt(SCREENWIDTH_TAG, screenWidth);
        args.putInt(SCREENHEIGHT_TAG, screenHeight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The 1440 and 2560 defaults apply only when a key is missing; with no arguments
            // bundle both fields stay 0.
            screenWidth = getArguments().getInt(SCREENWIDTH_TAG, 1440);
            screenHeight = getArguments().getInt(SCREENHEIGHT_TAG, 2560);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_camera_record, container, false);

        cameraRecordSpaceLayout = view.findViewById(R.id.cameraRecordSpaceLayout);
        cameraRecordSpace = view.findViewById(R.id.cameraRecordSpace);
        cameraRecordFlashBtn = view.findViewById(R.id.cameraRecordFlashBtn);
        cameraRecordSwitchBtn = view.findViewById(R.id.cameraRecordSwitchBtn);
        cameraRecordBtn = view.findViewById(R.id.cameraRecordBtn);
        cameraRecordProgress = view.findViewById(R.id.cameraRecordProgress);
        cameraRecordDot = view.findViewById(R.id.cameraRecordDot);
        cameraRecordTime = view.findViewById(R.id.cameraRecordTime);
        cameraRecordTimeText = view.findViewById(R.id.cameraRecordTimeText);

        focusHandler = new Handler();

        setLayout();
        setButtons();

        return view;
    }

    private void setLayout() {
        // The preview area is 4:3 in portrait when it fits. Example: width 1080 gives 1440, which
        // is not taller than a 2160 screen, so the height is 1440; width 1440 on a 1700 screen
        // gives 1920, which does not fit, so the height becomes 1080.
        if ((int)(screenWidth*(4.0f/3.0f)) > screenHeight) {
            cameraRecordSpaceLayout.getLayoutParams().height = (int)(screenWidth*3.0f/4.0f);
        } else {
            cameraRecordSpaceLayout.getLayoutParams().height = (int)(screenWidth*(4.0f/3.0f));
        }

        cameraRecordSpace.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed.
                if (getActivity() == null) {
                    return false;
                }

                CameraActivity activity = (CameraActivity) getActivity();

                // The masked action ignores the pointer index; only ACTION_DOWN does anything, and
                // every other action returns false.
                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    // A tap while the previous indicator is still showing is ignored.
                    if (focusImageAdded) {
                        return false;
                    }

                    // 1. check whether manual focusing is already engaged
                    if (activity.manualFocusEngaged) {
                        Log.d("magg_logging_tag", "Manual focus already engaged");
                        // Returning true consumes the tap without starting a new focus.
                        return true;
                    }

                    // 2. add focus image
                    addFocusImage(event);

                    // 3. actually focus
                    if (activity.characteristics == null) {
                        // Without camera characteristics no region can be computed, so the
                        // indicator is taken down after the usual delay.
                        removeFocusImage();
                        return false;
                    }
                    Rect sensorArraySize = activity.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    // View x is scaled onto the sensor height and view y onto the sensor width.
                    // Example: a 1080x1440 view and a 4000x3000 active array, with a tap at (540,
                    // 360), give y = 0.5*3000 = 1500 and x = 0.25*4000 = 1000.
                    int y = (int)((event.getX() / (float)v.getWidth()) * (float)sensorArraySize.height());
                    int x = (int)((event.getY() / (float)v.getHeight()) * (float)sensorArraySize.width());
                    final int halfRectangleTouchWidth = 150;
                    int rectTouchWidth = halfRectangleTouchWidth * 2;
                    // A 300x300 square with its top-left corner clamped at 0, so near the top or
                    // left edge it shifts instead of shrinking; for example x = 100 gives left 0
                    // and a width still of 300. The weight is one below the maximum.
                    MeteringRectangle focusAreaTouch = new MeteringRectangle(Math.max(x - halfRectangleTouchWidth, 0), Math.max(y - halfRectangleTouchWidth, 0), rectTouchWidth, rectTouchWidth, MeteringRectangle.METERING_WEIGHT_MAX-1);

                    // 4. callback
                    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            // This callback serves both captures sent below, so the flag is
                            // cleared and a result image is shown on each completion.
                            activity.manualFocusEngaged = false;

                            if (request.getTag() == "FOCUS_TAG") {
                                // the focus trigger is complete
                                // resume repeating (preview surface mode)
                                activity.previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                                try {
                                    // The preview repeats with no callback and no handler, so its
                                    // results are not observed.
                                    activity.previewSession.setRepeatingRequest(
                                            activity.previewBuilder.build(),
                                            null,
                                            null
                                    );
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                            }

                            showFocusResult(R.drawable.img_camera_focus_complete);
                        }

                        @Override
                        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                            super.onCaptureFailed(session, request, failure);
                            Log.e("magg_logging_tag", "Manual AF failure: " + failure);
                            // Clearing the flag on failure lets the next tap start focusing again.
                            activity.manualFocusEngaged = false;

                            showFocusResult(R.drawable.img_camera_focus_fail);
                        }
                    };

                    // 5. do actual stuff
                    if (activity.previewSession != null && activity.previewBuilder != null && activity.backgroundHandler != null) {
                        try {
                            // Stops the repeating preview so the two single captures below control
                            // AF; the callback resumes it after the trigger capture.
                            activity.previewSession.stopRepeating();
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }

                        // The first capture resets AF: it cancels any trigger in progress and
                        // turns AF off before the new region is applied.
                        activity.previewBuilder.set(
                                CaptureRequest.CONTROL_AF_TRIGGER,
                                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
                        );
                        activity.previewBuilder.set(
                                CaptureRequest.CONTROL_AF_MODE,
                                CameraMetadata.CONTROL_AF_MODE_OFF
                        );

                        // not sure it's okay to setRepeatingRequest repeatedly, so... capture
                        try {
                            activity.previewSession.capture(activity.previewBuilder.build(), captureCallback, activity.backgroundHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }

                        // set touch region and start AF
                        if (activity.isMeteringAreaAFSupported()) {
                            activity.previewBuilder.set(
                                    CaptureRequest.CONTROL_AF_REGIONS,
                                    new MeteringRectangle[] {focusAreaTouch}
                            );
                        }
                        activity.previewBuilder.set(
                                CaptureRequest.CONTROL_MODE,
                                CameraMetadata.CONTROL_MODE_AUTO
                        );
                        activity.previewBuilder.set(
                                CaptureRequest.CONTROL_AF_MODE,
                                CameraMetadata.CONTROL_AF_MODE_AUTO
                        );
                        activity.previewBuilder.set(
                                CaptureRequest.CONTROL_AF_TRIGGER,
                                CameraMetadata.CONTROL_AF_TRIGGER_START
                        );
                        // The tag lets onCaptureCompleted tell the trigger capture apart and
                        // resume the repeating preview.
                        activity.previewBuilder.setTag("FOCUS_TAG"); // we have to track this

                        // not sure it's okay to setRepeatingRequest repeatedly, so ... capture
                        try {
                            activity.previewSession.capture(activity.previewBuilder.build(), captureCallback, activity.backgroundHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }

                        // Set after both captures are sent and cleared by the callback; while it
                        // is true, new taps are consumed at step 1.
                        activity.manualFocusEngaged = true;
                        return true;
                    }
                    removeFocusImage();
                }

                return false;
            }
        });
    }

    /**
     * Centres a RECT_WIDTH square on the tap, then clamps it into the preview. Example:
     * screenWidth 1080 and a tap at (1000, 50): 1080 - 1000 = 80 is under 160, so left becomes
     * 920; top is 50 - 80 = -30, raised to 0.
     */
    private void addFocusImage(MotionEvent event) {
        focusImage = new ImageView(getContext());
        focusImage.setImageResource(R.drawable.img_camera_focusing);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RECT_WIDTH, RECT_WIDTH);

        int leftMargin = (int)(event.getX() - (RECT_WIDTH/2));
        if (screenWidth - event.getX() < RECT_WIDTH) {
            leftMargin = screenWidth - RECT_WIDTH;
        }
        if (leftMargin < 0) {
            leftMargin = 0;
        }

        int topMargin = (int)(event.getY() - (RECT_WIDTH/2));
        // The bottom edge used for clamping is screenWidth * 4/3, the portrait preview height from
        // setLayout.
        if (((int)(screenWidth * (4.0f/3.0f))) - event.getY() < RECT_WIDTH) {
            topMargin = ((int)(screenWidth * (4.0f/3.0f))) - RECT_WIDTH;
        }
        if (topMargin < 0) {
            topMargin = 0;
        }

        layoutParams.setMargins(leftMargin, topMargin, 0, 0);

        focusImage.setLayoutParams(layoutParams);

        // The margins are relative to the preview layout, which the touch coordinates also refer
        // to.
        cameraRecordSpaceLayout.addView(focusImage);

        focusImageAdded = true;
    }

    /**
     * Shows the focus result on the indicator, then removes it. Capture callbacks run on the
     * activity's background handler, so the change is posted to the UI thread.
     */
    private void showFocusResult(final int image) {
        if (focusImage == null || getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                focusImage.setImageResource(image);
                removeFocusImage();
            }
        });
    }

    private void removeFocusImage() {
        if (focusImage != null) {
            // Removal waits 400 ms so the result image stays visible; focusImageAdded is only
            // cleared then, which blocks new taps for that time. The runnable removes whatever
            // view focusImage refers to when it runs.
            focusHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cameraRecordSpaceLayout.removeView(focusImage);
                    focusImageAdded = false;
                }
            }, 400);
        }
    }

    private void setButtons() {
        cameraRecordSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;

                CameraActivity cameraActivity = (CameraActivity) getActivity();
                // Switching is ignored while recording; otherwise the camera is closed, the facing
                // flag flipped, and the camera reopened at the texture view's current size.
                if (cameraActivity.isRecordingVideo()) return;

                cameraActivity.closeCamera();

                cameraActivity.setIsShowingFront(!cameraActivity.isShowingFront());

                cameraActivity.openCamera(cameraActivity.getCameraTextureView().getWidth(), cameraActivity.getCameraTextureView().getHeight());

                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("camera_switch");
            }
        });
        cameraRecordFlashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() == null) return;

                // The device-level flash feature is checked first; without it a toast is shown,
                // and with it switchFlash only runs when not recording.
                if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    if (getActivity() == null) return;

                    CameraActivity activity = (CameraActivity) getActivity();

                    if (!activity.isRecordingVideo()) {
                        activity.switchFlash();
                    }
                } else if (getActivity() != null) {
                    PhoneController.makeToast(getActivity(), getString(R.string.camera_no_flash), Toast.LENGTH_SHORT).show();
                }
            }
        });
        cameraRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;

                CameraActivity activity = (CameraActivity) getActivity();

                // The button toggles recording. While recording, the side buttons are hidden, the
                // timer is shown and page swiping is disabled; stopping reverses all three.
                if (activity.isRecordingVideo()) {
                    activity.stopRecordingVideo();

                    showSideButtonsVisibility(true);

                    activity.enableViewPagerSwiping(true);
                } else {
                    activity.startRecordingVideo();

                    showSideButtonsVisibility(false);

                    activity.enableViewPagerSwiping(false);
                }
            }
        });
    }

    /**
     * The flash and switch buttons are always in the opposite state to the timer; INVISIBLE keeps
     * their layout space.
     */
    public void showSideButtonsVisibility(boolean visible) {
        if (visible) {
            cameraRecordFlashBtn.setVisibility(View.VISIBLE);
            cameraRecordSwitchBtn.setVisibility(View.VISIBLE);
            cameraRecordTime.setVisibility(View.INVISIBLE);
        } else {
            cameraRecordFlashBtn.setVisibility(View.INVISIBLE);
            cameraRecordSwitchBtn.setVisibility(View.INVISIBLE);
            cameraRecordTime.setVisibility(View.VISIBLE);
        }
    }

    public void updateFlashUI(boolean enabled) {
        if (enabled) {
            cameraRecordFlashBtn.setImageResource(R.drawable.btn_flash_on);
        } else {
            cameraRecordFlashBtn.setImageResource(R.drawable.btn_flash_off);
        }
    }

    public void setRecordingUI(boolean isRecording) {
        if (isRecording) {
            // The record dot is a plain color while recording and the circle drawable otherwise.
            cameraRecordDot.setBackgroundResource(R.color.cameraRecordRed);
        } else {
            cameraRecordDot.setBackgroundResource(R.drawable.record_red_circle);
        }
    }

    public void setProgress(int millis) {
        // 0~30000 to 0~10000
        int progress = (int)(((float)millis / 30000.0f) * 10000.0f);

        Log.d("magg_logging_tag", "progress: " + progress);

        cameraRecordProgress.setProgress(progress);

        // set text
        cameraRecordTimeText.setText(StringConverter.durationToTimeFormat(millis / 1000));
    }

    private float getFingerSpacing(MotionEvent event) {
        // Distance between the first two pointers; the event must carry at least two pointers, or
        // getX(1) throws.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }
}
