/*
 * Hosts one page's video by embedding a VideoLayoutFragment as a child fragment and forwarding
 * playback calls to it. newInstance puts the Page and its position into the arguments, and
 * onCreate reads them back. onCreateView inflates a container, gives it an id derived from the
 * position, and attaches or reuses the child under that id. Every forwarding method checks that
 * the child exists and otherwise returns a fixed fallback. getCurrentPosition reads from the
 * parent fragment, which must be a FeedFragment.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.callerix.magg.R;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.object.Page;

public class PageVideoFragment extends Fragment {

    private View view;

    private RelativeLayout pageVideoFragmentLayout;
    private Page page;
    private VideoLayoutFragment videoLayoutFragment;

    private int position;


    public static final String PAGE_TAG = "magg page tag";
    public static final String POSITION_TAG = "magg position tag";


    public static PageVideoFragment newInstance(Page page, int position){
        PageVideoFragment pageVideoFragment = new PageVideoFragment();

        Bundle args = new Bundle();
        // The Page is stored with putSerializable, so it must be Serializable.
        args.putSerializable(PAGE_TAG, page);
        args.putInt(POSITION_TAG, position);

        pageVideoFragment.setArguments(args);

        return pageVideoFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if(getArguments() != null){
            page = (Page) getArguments().getSerializable(PAGE_TAG);
            position = getArguments().getInt(POSITION_TAG);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_page_video, container, false);

        pageVideoFragmentLayout = view.findViewById(R.id.pageVideoFragmentLayout);

        // Gives each page's container its own id (position 2 gives 39), so the child fragment is
        // registered and found under an id tied to this page rather than the shared layout id.
        pageVideoFragmentLayout.setId(position + 37);


        addFragment();
        return view;
    }

    private void addFragment(){
        pageVideoFragmentLayout.removeAllViews();
        // If the child manager already holds a VideoLayoutFragment for this container id, as after
        // the view is recreated, that one is reused instead of a second being added.
        Fragment existing = getChildFragmentManager().findFragmentById(pageVideoFragmentLayout.getId());
        if(existing instanceof VideoLayoutFragment){
            videoLayoutFragment = (VideoLayoutFragment) existing;
            return;
        }
        // The child receives the page, the position and the screen width and height taken from the
        // activity.
        videoLayoutFragment = VideoLayoutFragment.newInstance(page, position, ScreenInfo.getScreenWidth(getActivity()), ScreenInfo.getScreenHeight(getActivity()));

        getChildFragmentManager()
                .beginTransaction()
                .add(pageVideoFragmentLayout.getId(), videoLayoutFragment)
                .commit();
    }

    public int getCurrentPosition() {
        // Returns -11 when there is no parent fragment; otherwise the parent is cast to
        // FeedFragment, which throws if it is of another type.
        if(getParentFragment() == null) return -11;
        return ((FeedFragment) getParentFragment()).getCurrentPosition();
    }

    /**
     * Playback calls made before the child exists are silently ignored.
     */
    public void playVideo(){
        if(videoLayoutFragment != null) videoLayoutFragment.playVideo();
    }

    public void resumeVideo(){
        if(videoLayoutFragment != null) videoLayoutFragment.resumeVideo();
    }

    public void pauseVideo(){
        if(videoLayoutFragment != null) videoLayoutFragment.pauseVideo();
    }

    public void releaseVideo(){
        if(videoLayoutFragment != null) videoLayoutFragment.releaseVideo();
    }

    public String getOverlayImage(){
        // Returns an empty string when the child fragment has not been created yet.
        if(videoLayoutFragment != null) return  videoLayoutFragment.createOverlayImage();
        return "";
    }

    public boolean isPrepared(){
        // While no child fragment exists, these report not prepared, position 0 and duration 0.
        if(videoLayoutFragment != null) return videoLayoutFragment.isPrepared();
        return false;
    }

    public int getVideoPosition(){
        if(videoLayoutFragment != null) return videoLayoutFragment.getVideoPosition();
        return 0;
    }

    public int getVideoDuration(){
        if(videoLayoutFragment != null) return videoLayoutFragment.getVideoDuration();
        return 0;
    }
}
