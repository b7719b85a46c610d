/*
 * Displays a single tutorial image in a fragment. newInstance stores a position and an image
 * string in the argument bundle, and onCreate reads them back into fields. onCreateView then
 * inflates the layout and has Glide load that image string into the image view.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;

public class PageEditorTutorialImageFragment extends Fragment {

    private View view;

    private ImageView pageEditorTutorialImage;

    private String image;

    private int position = -1;
    public static final String POSITION_TAG = "magg position tag";
    public static final String IMAGE_TAG = "magg image tag";

    /**
     * Passing values through setArguments rather than fields lets the framework restore them when
     * it recreates the fragment.
     */
    public static PageEditorTutorialImageFragment newInstance(int position, String image){
        PageEditorTutorialImageFragment pageEditorTutorialImageFragment = new PageEditorTutorialImageFragment();

        Bundle args = new Bundle();
        args.putInt(POSITION_TAG, position);
        args.putString(IMAGE_TAG, image);

        pageEditorTutorialImageFragment.setArguments(args);
        return pageEditorTutorialImageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without arguments, image stays null and position stays -1.
        if(getArguments() != null){
            position = getArguments().getInt(POSITION_TAG);
            image = getArguments().getString(IMAGE_TAG);
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_page_editor_tutorial_image, container, false);

        pageEditorTutorialImage = view.findViewById(R.id.pageEditorTutorialImage);

        setContents();
        return view;
    }

    private void setContents(){
        // Glide.with needs a context, so loading is skipped when the fragment is not attached.
        if(getContext()==null) return;
        Glide.with(getContext()).load(image).into(pageEditorTutorialImage);
    }
}
