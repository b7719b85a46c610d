/*
 * Renders one of three tab headers for the camera screen's pager and switches the host's page when
 * tapped. newInstance packs the title and screen width into arguments, onCreate unpacks them, and
 * onCreateView inflates the header, sizes it and wires the click. The title text decides which
 * pager index the tab stands for: camera is 0, video 1, photo 2. The header is opaque when that
 * index is the host's current item and at 0.3 alpha otherwise, and both paths cast the host to
 * CameraActivity.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;

public class CameraTabFragment extends Fragment {
    public static final String TITLE_TAG = "magg title tag";
    public static final String SCREENWIDTH_TAG = "magg screenwidth tag";

    private View view;
    private TextView tabTitle;
    private RelativeLayout tabTitleLayout;

    private int screenWidth;
    private String title;

    /**
     * Stores the values in the arguments bundle so they come back if the system recreates the
     * fragment.
     */
    public static CameraTabFragment newInstance(String title, int screenWidth) {
        CameraTabFragment fragment = new CameraTabFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_TAG, title);
        args.putInt(SCREENWIDTH_TAG, screenWidth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            title = getArguments().getString(TITLE_TAG);
            // 1440 applies only when the bundle lacks the key; with no arguments at all the width
            // stays 0 and the header gets zero width.
            screenWidth = getArguments().getInt(SCREENWIDTH_TAG, 1440);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tab_title, container, false);
        tabTitleLayout = view.findViewById(R.id.tabTitleLayout);
        tabTitle = view.findViewById(R.id.tabTitle);

        setContents();
        setButtons();
        return view;
    }

    private void setContents() {
        // Each tab takes a third of the screen so three fit side by side: a width of 1440 gives
        // 480.
        tabTitleLayout.getLayoutParams().width = screenWidth / 3;
        tabTitle.setText(title);
        if (getActivity() == null) {
            return;
        }
        CameraActivity activity = (CameraActivity) getActivity();
        // Titles are matched against string resources, so a title matching none of the three keeps
        // the layout's default alpha.
        if (title.equals(getString(R.string.camera_title))) {
            if (activity.getCurrentItem() == 0) {
                setAlpha(1);
            } else {
                setAlpha(0.3f);
            }
        } else if (title.equals(getString(R.string.video_title))) {
            if (activity.getCurrentItem() == 1) {
                setAlpha(1);
            } else {
                setAlpha(0.3f);
            }
        } else if (title.equals(getString(R.string.photo_title))) {
            if (activity.getCurrentItem() == 2) {
                setAlpha(1);
            } else {
                setAlpha(0.3f);
            }
        }
    }

    private void setButtons() {
        tabTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A header faded fully to 0 through setAlpha ignores taps; 0.3 still counts as
                // tappable.
                if (tabTitle.getAlpha() == 0) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                CameraActivity activity = (CameraActivity) getActivity();
                // Tapping the tab that is already current does nothing for camera but scrolls the
                // video or photo library back to its top.
                if (title.equals(getString(R.string.camera_title))) {
                    if (activity.getCurrentItem() != 0) {
                        activity.setCurrentItem(0);
                    }
                } else if (title.equals(getString(R.string.video_title))) {
                    if (activity.getCurrentItem() != 1) {
                        activity.setCurrentItem(1);
                    } else {
                        activity.videoLibraryScrollToTop();
                    }
                } else if (title.equals(getString(R.string.photo_title))) {
                    if (activity.getCurrentItem() != 2) {
                        activity.setCurrentItem(2);
                    } else {
                        activity.photoLibraryScrollToTop();
                    }
                }
            }
        });
    }

    /**
     * Before onCreateView has run tabTitle is null, so the call is ignored rather than remembered.
     */
    public void setAlpha(float alpha) {
        if (tabTitle != null) {
            tabTitle.setAlpha(alpha);
        }
    }

}
