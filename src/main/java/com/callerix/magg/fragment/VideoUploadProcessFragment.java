/*
 * Fragment that shows video upload progress. onCreateView inflates its layout and caches the
 * progress bar and status text, and setText lets the host replace the status message.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callerix.magg.R;

public class VideoUploadProcessFragment extends Fragment {
    // Video View components
    private View view;
    private ProgressBar videoUploadProcessProgressBar;
    private TextView videoUploadProcessText;

    public static VideoUploadProcessFragment newInstance() {
        return new VideoUploadProcessFragment();
    }

    public VideoUploadProcessFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video_upload_process, container, false);

        videoUploadProcessProgressBar = view.findViewById(R.id.videoUploadProcessProgressBar);
        videoUploadProcessText = view.findViewById(R.id.videoUploadProcessText);

        return view;
    }

    /**
     * Call only after onCreateView has run; before that the text view is null and this throws
     * NullPointerException.
     */
    public void setText(String txt) {
        videoUploadProcessText.setText(txt);
    }
}
