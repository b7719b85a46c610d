/*
 * Shows an explanation screen for the permissions the caller found missing, requests them when the
 * user confirms, then moves to CameraActivity with the caller's extras forwarded. If the intent
 * has no denied list, or an empty one, it forwards at once from onCreate. After the request, the
 * camera opens only when the rule in onRequestPermissionsResult passes; otherwise the screen
 * closes.
 */
package com.callerix.magg.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.callerix.magg.R;

import java.util.ArrayList;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Key of a String ArrayList of permission names the caller wants requested; read in onCreate.
     */
    public static final String DENIED_PERMISSIONS_TAG = "magg denied permissions tag";
    /**
     * Checked in onRequestPermissionsResult to pick out this screen's own request.
     */
    public static final int PERMISSION_REQUEST_CODE = 13;
    private RelativeLayout permissionBackBtn;
    private RelativeLayout permissionConfirmBtn;
    private ScrollView permissionScrollView;
    private View permissionThinLine;

    private ArrayList<String> deniedPermissions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        hideActionBar();

        deniedPermissions = getIntent().getStringArrayListExtra(DENIED_PERMISSIONS_TAG);

        permissionBackBtn = (RelativeLayout) findViewById(R.id.permissionBackBtn);
        permissionScrollView = (ScrollView) findViewById(R.id.permissionScrollView);
        permissionThinLine = (View) findViewById(R.id.permissionThinLine);
        permissionConfirmBtn = (RelativeLayout) findViewById(R.id.permissionConfirmBtn);

        setLayout();
        setButtons();

        // Views and listeners are set up first, even though the screen may leave at once here.
        if (deniedPermissions == null || deniedPermissions.size() == 0) {
            goCameraActivity();
        }
    }

    /**
     * putExtras copies every extra of the incoming intent, including the denied list; finish
     * removes this screen so pressing back from the camera does not return here.
     */
    private void goCameraActivity() {
        Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
        // a page's layout and music, passed for "same layout", go on to the camera
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    private void setLayout() {
        // Sizes the vertical line to the scroll view's measured height minus the vertical margin,
        // border_thick wide and pinned left. The listener is never removed, so it reapplies on
        // every layout pass.
        permissionScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int scrollHeight = permissionScrollView.getMeasuredHeight();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.border_thick), scrollHeight - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                permissionThinLine.setLayoutParams(layoutParams);
            }
        });
    }

    private void setButtons() {
        permissionBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        permissionConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();
            }
        });
    }

    private void requestPermissions() {
        // Converts the list to an array for ActivityCompat; when the list is null or empty, the
        // confirm button does nothing.
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            String[] permissions = new String[deniedPermissions.size()];
            permissions = deniedPermissions.toArray(permissions);
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The camera and microphone results decide: the camera opens only if both were
            // granted. Storage is refused by the system on SDK 33+, and recordings go to
            // getExternalFilesDir, which needs none.
            boolean allGranted = grantResults.length > 0;
            // A cancelled request yields empty results, so allGranted starts false and the screen
            // finishes. Example: CAMERA granted and RECORD_AUDIO denied gives false, so the screen
            // finishes; results naming neither permission keep it true.
            for (int i = 0; i < grantResults.length; i++) {
                if (Manifest.permission.CAMERA.equals(permissions[i]) || Manifest.permission.RECORD_AUDIO.equals(permissions[i]))
                    allGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            if (allGranted) {
                goCameraActivity();
            } else {
                finish();
            }
        }
        // Runs for every request code, including this screen's own.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
