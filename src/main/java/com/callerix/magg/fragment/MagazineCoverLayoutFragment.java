/*
 * Shows one selectable cover layout as a card in the magazine cover editor: a thumbnail sized from
 * a given width, a numbered title and a check mark. newInstance packs the layout, its position and
 * the card width into arguments, and onCreate reads them back. onCreateView binds the views, then
 * sizes them, loads the content and wires the clicks, in that order. The hosting activity must be
 * a MagazineCoverEditorActivity, because both the check mark and the click handling cast to it to
 * compare against, or change, its selected layout.
 */
package com.callerix.magg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineCoverEditorActivity;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Layout;

public class MagazineCoverLayoutFragment extends Fragment {
	public static final String LAYOUT_TAG = "magg layout tag";
	public static final String POSITION_TAG = "magg position tag";
	public static final String FRAGMENT_WIDTH_TAG = "magg fragment width tag";

	private View view;

	private RelativeLayout magazineCoverLayoutImageParent;
	private ImageView magazineCoverLayoutShadowImage;
	private ImageView magazineCoverLayoutImage;

	private Layout layout;
	private int position;
	private int fragmentWidth;

	private LinearLayout magazineCoverLayoutTextBtn;
	private TextView magazineCoverLayoutTitle;
	private ImageView magazineCoverLayoutChecked;

	/**
	 * The values go into the arguments bundle rather than constructor fields, so they come back
	 * when the system recreates the fragment through the empty constructor.
	 */
	public static MagazineCoverLayoutFragment newInstance(Layout layout, int position, int width) {
		MagazineCoverLayoutFragment magazineCoverLayoutFragment = new MagazineCoverLayoutFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable(LAYOUT_TAG, layout);
		bundle.putInt(POSITION_TAG, position);
		bundle.putInt(FRAGMENT_WIDTH_TAG, width);

		magazineCoverLayoutFragment.setArguments(bundle);

		return magazineCoverLayoutFragment;
	}

	public MagazineCoverLayoutFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Without arguments the fields keep their defaults: a null layout, position 0 and width 0.
		// A missing width key falls back to the screen width, and a missing position falls back to
		// -1, which the title shows as "Type 0".
		if(getArguments() != null) {
			layout = (Layout) getArguments().getSerializable(LAYOUT_TAG);
			position = getArguments().getInt(POSITION_TAG, -1);
			fragmentWidth = getArguments().getInt(FRAGMENT_WIDTH_TAG, ScreenInfo.getScreenWidth(getActivity()));
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_magazine_cover_layout, container, false);

		magazineCoverLayoutImageParent = (RelativeLayout) view.findViewById(R.id.magazineCoverLayoutImageParent);

		magazineCoverLayoutShadowImage = (ImageView) view.findViewById(R.id.magazineCoverLayoutShadowImage);

		magazineCoverLayoutImage = (ImageView) view.findViewById(R.id.magazineCoverLayoutImage);

		magazineCoverLayoutTextBtn = (LinearLayout) view.findViewById(R.id.magazineCoverLayoutTextBtn);
		magazineCoverLayoutTitle = (TextView) view.findViewById(R.id.magazineCoverLayoutTitle);

		magazineCoverLayoutChecked = (ImageView) view.findViewById(R.id.magazineCoverLayoutChecked);

		// All three steps use the views found above, so they must run after the findViewById
		// calls.
		setLayout();
		loadContents();
		setButtons();

		return view;
	}

	private void setLayout() {
		// Image width is the card width minus both side paddings of the fragment and both side
		// paddings of the image. For example, width 400 with paddings 10 and 5 gives 400 - 20 - 10
		// = 370, and a height of (int)(370 * 4/3) = 493.
		int imageWidth = fragmentWidth - (getResources().getDimensionPixelSize(R.dimen.magazine_cover_layout_fragment_horizontal_padding) * 2) - (getResources().getDimensionPixelSize(R.dimen.magazine_cover_layout_image_horizontal_padding) * 2);
		// Cover thumbnails use a 3:4 (width:height) aspect ratio
		int imageHeight = (int)(imageWidth * (4f / 3f));

		magazineCoverLayoutImageParent.getLayoutParams().height = imageHeight;

		// The shadow is one image padding wider than the image, 375 in the example; only its width
		// is set here.
		magazineCoverLayoutShadowImage.getLayoutParams().width = imageWidth + getResources().getDimensionPixelSize(R.dimen.magazine_cover_layout_image_horizontal_padding);

		magazineCoverLayoutImage.getLayoutParams().width = imageWidth;
		magazineCoverLayoutImage.getLayoutParams().height = imageHeight;
	}

	private void loadContents() {
		// With no layout the generic cover placeholder is shown and the check mark is hidden. With
		// a layout its thumbnail is loaded, and the page placeholder appears only if that load
		// fails. The Glide calls are skipped while the fragment has no context.
		if(layout == null) {
			if(getContext() != null) {
				Glide.with(getContext()).load(R.drawable.magazine_cover_placeholder).into(magazineCoverLayoutImage);
			}
			magazineCoverLayoutChecked.setVisibility(View.GONE);
		}
		else {
			if(getContext() != null) {
				Glide.with(getContext()).load(layout.thumbnail).error(R.drawable.img_page_placeholder).into(magazineCoverLayoutImage);
			}
		}

		// The title is 1-based: position 0 reads "Type 1".
		magazineCoverLayoutTitle.setText("Type " + (position + 1));

		// The check mark shows only when this card's layout equals the activity's selected layout.
		// It is set once here, so it reflects the selection at the time the view is created.
		if(layout != null && getActivity() != null) {
			if(((MagazineCoverEditorActivity)getActivity()).getSelectedLayout().equals(layout)) {
				magazineCoverLayoutChecked.setVisibility(View.VISIBLE);
			}
			else {
				magazineCoverLayoutChecked.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tapping the image and tapping the text button do the same thing: select the layout, then log
	 * the same analytics event.
	 */
	private void setButtons() {
		magazineCoverLayoutImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectLayout();
				FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("select_layout_magazine_cover");
			}
		});

		magazineCoverLayoutTextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectLayout();
				FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("select_layout_magazine_cover");
			}
		});
	}

	/**
	 * Tapping the layout that is already selected only collapses the sliding panel. Any other
	 * layout is first passed to the activity's selectLayout and then the panel is collapsed. With
	 * a null layout or no activity, the tap does nothing.
	 */
	private void selectLayout() {
		if(getActivity() != null && layout != null) {
			if(((MagazineCoverEditorActivity) getActivity()).getSelectedLayout().equals(layout)) {
				((MagazineCoverEditorActivity)getActivity()).collapseSlidingLayout();
			}
			else {
				((MagazineCoverEditorActivity)getActivity()).selectLayout(layout);
				((MagazineCoverEditorActivity)getActivity()).collapseSlidingLayout();
			}
		}
	}
}
