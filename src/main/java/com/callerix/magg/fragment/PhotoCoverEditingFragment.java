/*
 * Shows an editable magazine-cover page for a set of photos and renders it to an image for a
 * background build service. onCreate reads every input from the argument bundle written by
 * newInstance. When paths were given, onCreateView binds the views and then setLayout places the
 * layout's texts, fits the current photo into the layout's first video slot, loads the background
 * and positions the username overlay. Each text box is both a child of the text overlay and an
 * entry in videoOverlayTexts, and every add, remove or clear updates both. createCoverVideo
 * captures the whole parent view as a 720x960 PNG and sends its path, the joined text, the layout
 * id, the language and the pages to PhotoCoverBuilder.
 */
package com.callerix.magg.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineCoverEditorActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.PhotoResizingInfo;
import com.callerix.magg.object.Text;
import com.callerix.magg.object.Video;
import com.callerix.magg.video.PhotoCoverBuilder;
import com.callerix.magg.view.CustomizedImageView;
import com.callerix.magg.view.CustomizedTextLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Create it through newInstance, or give it an equal argument bundle, because onCreate takes every
 * input from its arguments.
 */
public class PhotoCoverEditingFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; a key changed in one place must be changed
     * in the other.
     */
    public static final String LAYOUT_TAG = "magg layout tag";
    public static final String VIDEO_PATHS_TAG = "magg video paths tag";
    public static final String VIDEO_WIDTHS_TAG = "magg video widths tag";
    public static final String VIDEO_HEIGHTS_TAG = "magg video heights tag";
    public static final String VIDEO_ROTATIONS_TAG = "magg video rotations tag";
    public static final String FRAGMENT_WIDTH_TAG = "magg fragment width tag";

    /* UI component */
    private View view;
    private RelativeLayout videoLayoutParent;
    private RelativeLayout videoLayoutTexture1;
    private RelativeLayout videoLayoutTexture2;
    private RelativeLayout videoLayoutTexture3;
    private CustomizedImageView videoTexture1;
    private CustomizedImageView videoTexture2;
    private CustomizedImageView videoTexture3;
    private ImageView videoPaused1;
    private ImageView videoPaused2;
    private ImageView videoPaused3;
    private RelativeLayout videoLayoutOverlay;
    private ImageView videoLayoutOverlayImage;
    private RelativeLayout videoLayoutOverlayText;
    private RelativeLayout videoLayoutOverlayExport;
    private ImageView videoLayoutOverlayGradient;
    private TextView videoLayoutOverlayUsername;
    /**
     * The three texture frames and image views in slot order; onCreateView clears and refills them
     * so a recreated view does not keep old references. setTexture reads only index 0.
     */
    private ArrayList<RelativeLayout> videoLayoutTextures = new ArrayList<RelativeLayout>();
    private ArrayList<CustomizedImageView> videoTextures = new ArrayList<CustomizedImageView>();
    /**
     * Size of one photo's span on the position scale; getPhotoPosition divides a position by it to
     * get a photo index.
     */
    public static final int SLIDE_SHOW_INTERVAL = 2000;
    public static final int UPDATING_INTERVAL = 10;     // update interval

    private Layout layout;
    private int fragmentWidth;
    /**
     * Derived from fragmentWidth in onCreate at a 3:4 ratio and used for every vertical fraction
     * on the cover.
     */
    private int fragmentHeight;
    /**
     * videoPaths, videoWidths, videoHeights and videoRotations are parallel lists, where entry i
     * describes photo i.
     */
    private ArrayList<String> videoPaths;
    private ArrayList<Integer> videoWidths;
    private ArrayList<Integer> videoHeights;
    private ArrayList<Integer> videoRotations;
    /**
     * Text boxes now on the overlay, in insertion order; used for selection, for the exported text
     * and for clearing.
     */
    private ArrayList<CustomizedTextLayout> videoOverlayTexts = new ArrayList<>();

    /**
     * Number of photo paths, or -1 when no path list was passed; -1 makes onCreateView skip
     * building the layout.
     */
    private int photoCount;
    private int videoCount = 1;
    private ArrayList<Integer> horizontalPaddings = new ArrayList<>();
    private ArrayList<Integer> verticalPaddings = new ArrayList<>();
    /**
     * One resizing record per photo index, created in onCreateView; setTexture and
     * updatePhotoResizingInfo index it by currentPosition, so it must hold photoCount entries
     * before either runs.
     */
    private ArrayList<PhotoResizingInfo> photoResizingInfos = new ArrayList<>();
    private int maxPosition;
    /**
     * Index of the photo now shown; setTexture reads all parallel lists at this index.
     */
    private int currentPosition = 0;
    private int videoPosition = 0;
    private boolean isPlaying = false;

    public PhotoCoverEditingFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the inputs into the argument bundle so they survive fragment recreation; the four
     * lists are expected to have the same length.
     */
    public static PhotoCoverEditingFragment newInstance(
            Layout layout,
            ArrayList<String> paths,
            ArrayList<Integer> widths,
            ArrayList<Integer> heights,
            ArrayList<Integer> rotations,
            int fragmentWidth) {
        PhotoCoverEditingFragment fragment = new PhotoCoverEditingFragment();
        Bundle args = new Bundle();
        args.putSerializable(LAYOUT_TAG, layout);
        args.putStringArrayList(VIDEO_PATHS_TAG, paths);
        args.putIntegerArrayList(VIDEO_WIDTHS_TAG, widths);
        args.putIntegerArrayList(VIDEO_HEIGHTS_TAG, heights);
        args.putIntegerArrayList(VIDEO_ROTATIONS_TAG, rotations);
        args.putInt(FRAGMENT_WIDTH_TAG, fragmentWidth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            layout = (Layout) getArguments().getSerializable(LAYOUT_TAG);

            videoPaths = getArguments().getStringArrayList(VIDEO_PATHS_TAG);
            videoWidths = getArguments().getIntegerArrayList(VIDEO_WIDTHS_TAG);
            videoHeights = getArguments().getIntegerArrayList(VIDEO_HEIGHTS_TAG);
            videoRotations = getArguments().getIntegerArrayList(VIDEO_ROTATIONS_TAG);

            fragmentWidth = getArguments().getInt(FRAGMENT_WIDTH_TAG); // save width to resize textures
            // Keeps the cover at 3:4; for example a width of 720 gives (int) (720 * 1.3333334f) =
            // 960.
            fragmentHeight = (int) (fragmentWidth * 1.3333334f);

            if (videoPaths != null) photoCount = videoPaths.size();
            else photoCount = -1;
            // With 3 photos this is 3 * 2000 = 6000; with no path list it is -1 * 2000 = -2000.
            maxPosition = photoCount * SLIDE_SHOW_INTERVAL;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_photo_page_editing, container, false);
        videoLayoutParent = view.findViewById(R.id.videoLayoutParent);
        videoLayoutTexture1 = view.findViewById(R.id.videoLayoutTexture1);
        videoLayoutTexture2 = view.findViewById(R.id.videoLayoutTexture2);
        videoLayoutTexture3 = view.findViewById(R.id.videoLayoutTexture3);
        videoTexture1 = view.findViewById(R.id.videoTexture1);
        videoTexture2 = view.findViewById(R.id.videoTexture2);
        videoTexture3 = view.findViewById(R.id.videoTexture3);
        videoPaused1 = view.findViewById(R.id.videoPaused1);
        videoPaused2 = view.findViewById(R.id.videoPaused2);
        videoPaused3 = view.findViewById(R.id.videoPaused3);
        videoLayoutOverlay = view.findViewById(R.id.videoLayoutOverlay);
        videoLayoutOverlayImage = view.findViewById(R.id.videoLayoutOverlayImage);
        videoLayoutOverlayText = view.findViewById(R.id.videoLayoutOverlayText);
        videoLayoutOverlayExport = view.findViewById(R.id.videoLayoutOverlayExport);
        videoLayoutOverlayGradient = view.findViewById(R.id.videoLayoutOverlayGradient);
        videoLayoutOverlayUsername = view.findViewById(R.id.videoLayoutOverlayUsername);

        // Cleared before refilling because the lists are fields, and the view can be inflated
        // again for the same fragment instance.
        videoLayoutTextures.clear();
        videoLayoutTextures.add(videoLayoutTexture1);
        videoLayoutTextures.add(videoLayoutTexture2);
        videoLayoutTextures.add(videoLayoutTexture3);

        videoTextures.clear();
        videoTextures.add(videoTexture1);
        videoTextures.add(videoTexture2);
        videoTextures.add(videoTexture3);

        // Each image view gets its slot index, 0 to 2, matching its place in videoTextures.
        videoTexture1.init(getActivity(), this, 0);
        videoTexture2.init(getActivity(), this, 1);
        videoTexture3.init(getActivity(), this, 2);

        // Runs on each view creation; with photoCount -1 the loop adds nothing.
        for (int i = 0; i < photoCount; i++) photoResizingInfos.add(new PhotoResizingInfo(i));

        // Only the first frame is shown; the second and third stay hidden.
        videoLayoutTexture2.setVisibility(View.GONE);
        videoLayoutTexture3.setVisibility(View.GONE);

        // Without photo paths the bare inflated view is returned and no texts, photo or overlays
        // are set.
        if (photoCount == -1) return view;
        setLayout();
        return view;
    }

    /**
     * Texts come first, then the photo, background and username overlay; addTexts clears earlier
     * boxes, so running this again does not duplicate them.
     */
    private void setLayout() {
        addTexts();
        setTexture();
        loadBackground();
        setOverlays();
    }

    private void addTexts() {
        clearTexts();
        for (int i = 0; i < layout.content.texts.size(); i++) {
            addText(layout.content.texts.get(i));
        }
    }

    /**
     * Places a stored text box using fractions of the cover: w and x scale by the fragment width,
     * y by its height, and -1 for x or y centres the box on that axis. With a 720x960 cover, x 0.1
     * and y 0.5 give a left margin of 72 and a top margin of 480.
     */
    public void addText(Text textInfo) {
        CustomizedTextLayout customizedTextLayout =
                new CustomizedTextLayout(getActivity(), this, getContext(), textInfo);
        int width = (int) (fragmentWidth * textInfo.w);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (textInfo.x == -1) layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        else layoutParams.leftMargin = (int) (textInfo.x * fragmentWidth);
        if (textInfo.y == -1) layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        else layoutParams.topMargin = (int) (textInfo.y * fragmentHeight);
        // The large negative right and bottom margins widen the space RelativeLayout grants the
        // child, so a box near the right or lower edge keeps its set width instead of being
        // squeezed.
        layoutParams.rightMargin = -ScreenInfo.getScreenWidth(getActivity()) * 5;
        layoutParams.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        customizedTextLayout.setLayoutParams(layoutParams);

        videoLayoutOverlayText.addView(customizedTextLayout);
        videoOverlayTexts.add(customizedTextLayout);
    }

    /**
     * When detached from an activity the fixed fallback word is returned instead of asking the
     * editor activity.
     */
    public String getRandomText(String word) {
        if (getActivity() != null)
            return ((MagazineCoverEditorActivity) getActivity()).getRandomText(word);
        else return "MaGg";
    }

    /**
     * Adds a blank box of the activity's default width, centred horizontally and 40% down the
     * cover, opens it in the activity's text editor and leaves it as the only selected box. Does
     * nothing while detached.
     */
    public void addText() {
        if (getActivity() == null) return;
        CustomizedTextLayout customizedTextLayout =
                new CustomizedTextLayout(getActivity(), this, getContext(), null);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ((MagazineCoverEditorActivity) getActivity()).getEditTextDefaultWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the box; for example a fragment width of 720 and a default width of 400 give
        // (720 - 400) / 2 = 160.
        layoutParams.leftMargin =
                (fragmentWidth - ((MagazineCoverEditorActivity) getActivity())
                        .getEditTextDefaultWidth()) / 2;
        layoutParams.topMargin = (int) (fragmentHeight * 0.4f);
        layoutParams.rightMargin = -ScreenInfo.getScreenWidth(getActivity()) * 5;
        layoutParams.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        customizedTextLayout.setLayoutParams(layoutParams);

        videoLayoutOverlayText.addView(customizedTextLayout);
        videoOverlayTexts.add(customizedTextLayout);

        if (getActivity() != null)
            ((MagazineCoverEditorActivity) getActivity()).editText(customizedTextLayout);
        // Clearing every selection must come before selecting the new box, because the new box is
        // already in videoOverlayTexts and would be unselected too.
        unselectAllContents();
        customizedTextLayout.selectLayout(true);
    }

    /**
     * Same placement, editing and selection as addText(), but the box is built with the extra true
     * flag and gets top, horizontally centred gravity.
     */
    public void addDateText() {
        if (getActivity() == null) return;
        CustomizedTextLayout customizedTextLayout =
                new CustomizedTextLayout(getActivity(), this, getContext(), null, true);
        customizedTextLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ((MagazineCoverEditorActivity) getActivity()).getEditTextDefaultWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin =
                (fragmentWidth - ((MagazineCoverEditorActivity) getActivity())
                        .getEditTextDefaultWidth()) / 2;
        layoutParams.topMargin = (int) (fragmentHeight * 0.4f);
        layoutParams.rightMargin = -ScreenInfo.getScreenWidth(getActivity()) * 5;
        layoutParams.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        customizedTextLayout.setLayoutParams(layoutParams);

        videoLayoutOverlayText.addView(customizedTextLayout);
        videoOverlayTexts.add(customizedTextLayout);

        if (getActivity() != null)
            ((MagazineCoverEditorActivity) getActivity()).editText(customizedTextLayout);
        unselectAllContents();
        customizedTextLayout.selectLayout(true);
    }

    /**
     * Removes the box from both the overlay and the tracking list, so selection checks and export
     * no longer see it.
     */
    public void removeText(CustomizedTextLayout customizedTextLayout) {
        videoLayoutOverlayText.removeView(customizedTextLayout);
        videoOverlayTexts.remove(customizedTextLayout);
    }

    private void clearTexts() {
        videoLayoutOverlayText.removeAllViews();
        videoOverlayTexts.clear();
    }

    /**
     * Stops at the first selected box; returns false when there are no boxes.
     */
    public boolean hasSelectedContent() {
        for (int i = 0; i < videoOverlayTexts.size(); i++) {
            if (videoOverlayTexts.get(i).isSelected) return true;
        }
        return false;
    }

    public void unselectAllContents() {
        for (int i = 0; i < videoOverlayTexts.size(); i++) {
            videoOverlayTexts.get(i).selectLayout(false);
        }
    }

    /**
     * Sizes the layout's first video slot, then fills it with the photo at currentPosition, scaled
     * to cover the whole slot and centred, with the stored pan and zoom applied.
     */
    private void setTexture() {
        if (layout == null) return;

        // With no size data the page cannot be built, so it shows the error toast and closes the
        // activity.
        if (videoWidths.size() == 0 || videoHeights.size() == 0) {
            if (getActivity() != null) {
                PhoneController.makeToast(
                        getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }

        // The slot's size and position are fractions of the cover, with -1 meaning centred, as in
        // addText.
        Video video = layout.content.videos.get(0);
        int width = (int) (fragmentWidth * video.w);
        int height = (int) (fragmentHeight * video.h);
        RelativeLayout.LayoutParams parentLayoutParams =
                new RelativeLayout.LayoutParams(width, height);

        if (video.x == -1) parentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        else parentLayoutParams.leftMargin = (int) (video.x * fragmentWidth);
        if (video.y == -1) parentLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        else parentLayoutParams.topMargin = (int) (video.y * fragmentHeight);

        // If any size or rotation list has no entry at currentPosition, it shows the error toast,
        // closes the activity and returns before indexing.
        if (currentPosition >= videoWidths.size() ||
                currentPosition >= videoHeights.size() ||
                currentPosition >= videoRotations.size()) {
            if (getActivity() != null) {
                PhoneController.makeToast(
                        getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
            return;
        }
        int originalWidth = videoWidths.get(currentPosition);
        int originalHeight = videoHeights.get(currentPosition);
        int rotation = videoRotations.get(currentPosition);
        // A photo rotated by 90 or 270 is shown on its side, so width and height are swapped (an
        // XOR swap) to fit its displayed shape.
        if (rotation == 90 || rotation == 270) {
            originalWidth = originalWidth ^ originalHeight;
            originalHeight = originalHeight ^ originalWidth;
            originalWidth = originalWidth ^ originalHeight;
        }

        // 사진 크기를 영역에 맞춘다.
        int textureWidth = getTextureWidth(width, height, originalWidth, originalHeight);
        // Both values come from the same cover rule, so one side equals the slot and the other
        // overflows it or matches it.
        int textureHeight = getTextureHeight(width, height, originalWidth, originalHeight);
        RelativeLayout.LayoutParams videoTexture1LayoutParams =
                new RelativeLayout.LayoutParams(textureWidth, textureHeight);

        int horizontalPadding = 0;
        int verticalPadding = 0;
        // A negative padding of half the overflow on each side centres the oversized photo; for
        // example a 300 wide slot with an 800 wide texture gives (300 - 800) / 2 = -250.
        if (width < textureWidth) horizontalPadding = (width - textureWidth) / 2;
        if (height < textureHeight) verticalPadding = (height - textureHeight) / 2;
        videoLayoutTextures.get(0).setPadding(
                horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Appended on each setTexture call, so these lists grow by one entry per photo change.
        horizontalPaddings.add(horizontalPadding);
        verticalPaddings.add(verticalPadding);

        videoTextures.get(0).setSize(textureWidth, textureHeight, width, height);
        // The pan offsets and zoom the user last gave this photo, reapplied each time it is shown
        // again.
        PhotoResizingInfo photoResizingInfo = photoResizingInfos.get(currentPosition);
        videoTexture1LayoutParams.leftMargin = photoResizingInfo.marginX;
        // Setting the opposite margin to the negative offset moves the view by marginX and marginY
        // without shrinking the room RelativeLayout gives it.
        videoTexture1LayoutParams.rightMargin = -photoResizingInfo.marginX;
        videoTexture1LayoutParams.topMargin = photoResizingInfo.marginY;
        videoTexture1LayoutParams.bottomMargin = -photoResizingInfo.marginY;
        videoTextures.get(0).setLayoutParams(videoTexture1LayoutParams);
        videoTextures.get(0).setScalediff(photoResizingInfo.scale);
        videoLayoutTextures.get(0).setLayoutParams(parentLayoutParams);

        // videoTexture1 is the same view as videoTextures.get(0), which was sized above.
        if (getContext() != null)
            Glide.with(getContext()).load(videoPaths.get(currentPosition)).into(videoTexture1);
    }

    /**
     * Saves pan and zoom for the photo now shown, so setTexture restores them when that photo is
     * shown again.
     */
    public void updatePhotoResizingInfo(int marginX, int marginY, float scale) {
        PhotoResizingInfo photoResizingInfo = photoResizingInfos.get(currentPosition);
        photoResizingInfo.marginX = marginX;
        photoResizingInfo.marginY = marginY;
        photoResizingInfo.scale = scale;
    }

    private void loadBackground() {
        // The background image is loaded only when the layout names one.
        if (getContext() != null && layout.content.background != null) {
            Glide.with(getContext()).load(
                    layout.content.background).into(videoLayoutOverlayImage);
        }
    }

    /**
     * Labels the cover with the signed-in user's name after an at sign, or with the app credit
     * when no user is stored, and pins it to the bottom right.
     */
    private void setOverlays() {
        if (InfoSaver.getInstance(getContext()).getUser() != null) {
            videoLayoutOverlayUsername.setText(
                    "@" + InfoSaver.getInstance(getContext()).getUser().username);
        } else videoLayoutOverlayUsername.setText(getString(R.string.made_by_magg));

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Margins scale with the cover; for 720x960 they are (int) (720 * 0.0426) = 30 and (int)
        // (960 * 0.022) = 21.
        layoutParams.rightMargin = (int) (fragmentWidth * 0.0426);
        layoutParams.bottomMargin = (int) (fragmentHeight * 0.022);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoLayoutOverlayUsername.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams gradientLayoutParams =
                videoLayoutOverlayGradient.getLayoutParams();
        // The existing params object is changed in place; for a height of 960 the gradient is
        // (int) (960 * 0.136f) = 130 tall.
        gradientLayoutParams.height = (int) (fragmentHeight * 0.136f);
    }

    /**
     * Reloads the photo only when the position moves into another photo's span, so repeated calls
     * within one span do nothing.
     */
    private void showCurrentPhoto(int position) {
        int currentPosition = getPhotoPosition(position);
        if (this.currentPosition != currentPosition) {
            this.currentPosition = currentPosition;
            setTexture();
        }
    }

    /**
     * Picks the photo for a position; for example 4500 / 2000 gives index 2. An index equal to the
     * photo count, as at exactly 3 * 2000 with 3 photos, wraps to 0.
     */
    private int getPhotoPosition(int position) {
        int currentIndex = position / SLIDE_SHOW_INTERVAL;
        if (currentIndex == videoPaths.size()) currentIndex = 0;
        return currentIndex;
    }

    /**
     * Uses the device language when detached, and otherwise the language the editor activity
     * reports.
     */
    private String getLang() {
        if (getActivity() == null) return StringConverter.getLanguage(getContext());
        else return ((MagazineCoverEditorActivity) getActivity()).getLang();
    }

    /**
     * Joins every box's text, each followed by one space; boxes reading A and B give "A B ", and
     * no boxes give "".
     */
    private String getContentText() {
        String text = "";
        for (int i = 0; i < videoOverlayTexts.size(); i++) {
            text += videoOverlayTexts.get(i).textView.getText().toString() + " ";
        }
        return text;
    }

    /**
     * Null when detached, and that null is what the service intent then carries.
     */
    private ArrayList<Page> getPages() {
        if (getActivity() == null) return null;
        else return ((MagazineCoverEditorActivity) getActivity()).getPages();
    }

    /**
     * Frame image paths sent to the builder; each createCoverVideo call appends one and the whole
     * list is sent.
     */
    private ArrayList<String> videoFramePaths = new ArrayList<>();

    /**
     * Clears every selection first, so no box is captured in its selected state. It then draws the
     * parent view to a bitmap, scales it to 720x960, the cover's 3:4 shape, and writes it as PNG
     * to a path keyed by the current time. If the file cannot be opened, the stack trace is
     * printed and no service is started.
     */
    public void createCoverVideo() {
        unselectAllContents();
        try {
            String target = VideoPlayerResource
                    .getVideoFramePath(getContext(), System.currentTimeMillis(), 0);
            Bitmap bitmap = VideoPlayerResource
                    .getBitmapFromView(videoLayoutParent, 0);
            bitmap = VideoPlayerResource.resizeBitmap(bitmap, 720, 960);

            FileOutputStream outputStream = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            // The path is recorded only after the PNG is written, and the service is started right
            // after.
            videoFramePaths.add(target);
            magazineCoverService();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts PhotoCoverBuilder with the frame paths and the cover data under fixed extra keys,
     * which the service must read under the same names, then sends the activity back to its main
     * screen. Does nothing once detached.
     */
    private void magazineCoverService() {
        if (getContext() == null) return;
        Intent intent = new Intent(getContext(), PhotoCoverBuilder.class);
        intent.putExtra("magg photo paths tag", videoFramePaths);
        intent.putExtra("magg content tag", getContentText());
        intent.putExtra("magg layout id tag", layout.id);
        intent.putExtra("magg lang tag", getLang());
        intent.putExtra("magg pages tag", getPages());
        getContext().startService(intent);
        if (getActivity() != null) ((MagazineCoverEditorActivity) getActivity()).goMainActivity();
    }

    /**
     * Cover-fit width: if the slot is relatively wider than the photo, the width matches the slot,
     * and otherwise the photo is scaled to the slot height. For a 300x400 slot and a 1000x500
     * photo, 0.75 is not above 2.0, so the width is 1000 * (400 / 500) = 800.
     */
    private int getTextureWidth(int width, int height, int textureLeft, int textureHeight) {
        if ((width / (float) height) > (textureLeft / (float) textureHeight)) {
            return width;
        } else {
            return (int) (textureLeft * (height / (float) textureHeight));
        }
    }

    /**
     * Pairs with getTextureWidth: for a 300x400 slot and a 500x1000 photo, 0.75 exceeds 0.5, so
     * the height is 1000 * (300 / 500) = 600; otherwise it equals the slot height.
     */
    private int getTextureHeight(int width, int height, int textureLeft, int textureHeight) {
        if ((width / (float) height) > (textureLeft / (float) textureHeight)) {
            return (int) (textureHeight * (width / (float) textureLeft));
        } else {
            return height;
        }
    }
}
