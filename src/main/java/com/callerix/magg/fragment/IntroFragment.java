/*
 * Shows one page of an introduction as a large line and a small line of text, chosen by the page
 * position passed to newInstance and read back in onCreate.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callerix.magg.R;

public class IntroFragment extends Fragment {
    // tags
    public static final String POSITION_TAG = "magg position tag";

    private View view;
    /**
     * Page index. It stays 0 when no arguments are set, so the first page's text is shown.
     */
    private int position = 0;

    private TextView introLargeText;
    private TextView introSmallText;

    public IntroFragment() {
        // Required empty public constructor
    }

    // newInstance constructor for creating fragment with arguments
    public static IntroFragment newInstance(int position) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION_TAG, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The position is read before super.onCreate, so it is set before onCreateView fills
            // the texts.
            position = getArguments().getInt(POSITION_TAG);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_intro, container, false);

        introLargeText = view.findViewById(R.id.introLargeText);
        introSmallText = view.findViewById(R.id.introSmallText);
        // loadContents writes into the two TextViews found just above, so it must run after they
        // are looked up.
        loadContents();

        return view;
    }

    private void loadContents() {
        // Only positions 0, 1 and 2 have text assigned. Any other value leaves both TextViews with
        // whatever the layout gives them.
        switch (position) {
            case 0:
                introLargeText.setText(getString(R.string.intro_large_1));
                introSmallText.setText(getString(R.string.intro_small_1));
                break;
            case 1:
                introLargeText.setText(getString(R.string.intro_large_2));
                introSmallText.setText(getString(R.string.intro_small_2));
                break;
            case 2:
                introLargeText.setText(getString(R.string.intro_large_3));
                introSmallText.setText(getString(R.string.intro_small_3));
                break;
        }
    }
}
