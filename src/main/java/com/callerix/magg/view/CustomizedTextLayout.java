/*
 * Implements a text box that can be dragged, pinch-scaled, rotated and dropped on a trash point
 * inside the magazine editor screens. init picks an editor type from the host fragment's simple
 * class name. It then builds a styled CustomizedTextView and, on top of it, an overlay holding a
 * border and two resize dots that are shown only while the box is selected. Every touch goes
 * through a gesture detector, where a tap selects the box or asks the activity to edit it, and
 * also through onTouchEvent's drag, rotate and zoom state machine. Each type-specific call casts
 * activity and fragment to the classes that match type, so the pair passed in must agree with it.
 */
package com.callerix.magg.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.callerix.magg.R;
import com.callerix.magg.activity.CustomPageEditorActivity;
import com.callerix.magg.activity.MagazineCoverEditorActivity;
import com.callerix.magg.activity.PageEditorActivity;
import com.callerix.magg.fragment.CoverEditingFragment;
import com.callerix.magg.fragment.CustomPageFragment;
import com.callerix.magg.fragment.PageEditingFragment;
import com.callerix.magg.fragment.PhotoCoverEditingFragment;
import com.callerix.magg.fragment.PhotoPageEditingFragment;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.object.Font;
import com.callerix.magg.object.Text;
import com.callerix.magg.view.font.CustomizedTextView;

public class CustomizedTextLayout extends RelativeLayout {

    /**
     * Touch modes: DRAG is set on the first finger down, ZOOM when a second finger lands more than
     * 10 px away, and NONE when any extra finger lifts.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Degrees within which the rotation snaps to a right angle; for example 92 snaps to 90 and 3
     * snaps to 0.
     */
    private static final float ROTATION_OFFSET = 5.0f;
    /**
     * Alpha applied to the whole box while a drag hovers over the delete range.
     */
    private static final float TRANSPARENT_ALPHA = 0.4f;

    /**
     * Editor type codes that init sets from the fragment's class name; type stays -1 when nothing
     * matches, and then no type-specific branch runs anywhere.
     */
    public static final int DEFAULT_PAGE_TYPE = 1;
    public static final int PHOTO_PAGE_TYPE = 2;

    public static final int MAGAZINE_COVER_TYPE = 3;
    public static final int MAGAZINE_PHOTO_COVER_TYPE = 4;

    public static final int CUSTOM_PAGE_TYPE = 0;


    /**
     * Log tags for the rotation, drag and zoom messages in onTouchEvent.
     */
    String ROTATION_TAG = "RotationTag";
    String MOVE_TAG = "MoveTag";
    String ZOOM_TAG = "ZoomTag";

    private int mode = NONE;
    private int type = -1;

    /**
     * oldDist and d hold the finger distance and finger angle from the previous zoom step. dx and
     * dy are the offset from the raw touch point to the margins. x and y are the last raw move
     * position, which ACTION_UP uses for deletion.
     */
    float oldDist = 1f, d = 0f, newRot = 0f, dx = 0f, dy = 0f, x = 0f, y = 0f, downX = 0f, downY = 0f;
    float angle = 0;

    private Activity activity;
    private Context context;
    private Fragment fragment;

    /**
     * Text child that fills the box; the overlay layout is sized to its measured size.
     */
    public CustomizedTextView textView;
    private GestureDetectorCompat gestureDetectorCompat;

    private RelativeLayout textLayout;
    private CustomDotImageView leftDot;
    private CustomDotImageView rightDot;
    private ImageView border;

    /**
     * params is this layout's own LayoutParams, captured at ACTION_DOWN or on the first global
     * layout, and reused by adjustMargin and the size getters. tParams belongs to the text view
     * and tlParams to the overlay.
     */
    private RelativeLayout.LayoutParams params;
    private RelativeLayout.LayoutParams tParams;
    private RelativeLayout.LayoutParams tlParams;

    private ViewTreeObserver observer;
    private CustomizedTextLayout customizedTextLayout;

    /**
     * Only read when text is null, to show today's date instead of placeholder text.
     */
    private boolean isDate = false;
    public boolean isSelected = false;

    /**
     * Set from the current time in init and used in log messages; two boxes built in the same
     * millisecond get equal ids.
     */
    public long id;

    private Text text;

    /**
     * Becomes true once the first global layout has written the measured pixel size into this
     * layout's params; later layout passes only resize the overlay and the text view.
     */
    private boolean changedValueToNumber = false;


    /**
     * Builds a box styled from text, or with default styling when text is null; activity must not
     * be null because init reads its application context.
     */
    public CustomizedTextLayout(Activity activity, Fragment fragment, Context context, Text text) {
        super(context);
        this.activity = activity;
        this.fragment = fragment;
        this.context = context;
        this.text = text;
        init();
    }

    /**
     * Same as the constructor above, but isDate makes a null text show today's date.
     */
    public CustomizedTextLayout(Activity activity, Fragment fragment, Context context, Text text, boolean isDate) {
        super(context);
        this.activity = activity;
        this.fragment = fragment;
        this.context = context;
        this.text = text;
        this.isDate = isDate;
        init();
    }

    /**
     * These constructors do not run init, so the text view, overlay and gesture detector stay
     * unset.
     */
    public CustomizedTextLayout(Context context) {
        super(context);
    }

    public CustomizedTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomizedTextLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Builds the child views in order: the text view first, then the overlay on top of it. It
     * registers the size listener and hides the handles until selectLayout(true) is called.
     */
    private void init(){
        customizedTextLayout = this;


        // With no fragment, type stays -1: placeholder text falls back to the default and touches
        // trigger no editor callbacks.
        if (fragment != null) {
            String className = fragment.getClass().getSimpleName();
            if (className.equals("PageEditingFragment")) {
                type = DEFAULT_PAGE_TYPE;
            } else if (className.equals("PhotoPageEditingFragment")) {
                type = PHOTO_PAGE_TYPE;
            } else if (className.equals("CoverEditingFragment")) {
                type = MAGAZINE_COVER_TYPE;
            } else if (className.equals("PhotoCoverEditingFragment")) {
                type = MAGAZINE_PHOTO_COVER_TYPE;
            } else if (className.equals("CustomPageFragment")) {
                type = CUSTOM_PAGE_TYPE;
            }
        }
        // The listener is an inner class, so it reads isSelected, type and id from this instance
        // when a tap arrives.
        gestureDetectorCompat = new GestureDetectorCompat(getContext(), new TapsListener());

        this.id = System.currentTimeMillis();

        // Width fills the parent and height wraps the content; TextListener later replaces the
        // height with the measured pixel height.
        textView = new CustomizedTextView(activity, fragment, activity.getApplicationContext());
        tParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The same border padding is used on all four sides, which keeps the text clear of the
        // border and the dots.
        textView.setPadding(
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding)
        );

        textView.setLayoutParams(tParams);

        if (text != null) {
            // Gravity starts empty and gets one horizontal flag from the switch, then the vertical
            // centering flag.
            int gravity = 0x0000000;

            // Center and right align to the center and the end, and left or any other value aligns
            // to the start.
            switch (text.hor_align) {
                case Font.TEXT_HOR_ALIGN_CENTER:
                    gravity = gravity | Gravity.CENTER_HORIZONTAL;
                    break;
                case Font.TEXT_HOR_ALIGN_RIGHT:
                    gravity = gravity | Gravity.END;
                    break;
                case Font.TEXT_HOR_ALIGN_LEFT:
                default:
                    gravity = gravity | Gravity.START;
                    break;
            }

            gravity = gravity | Gravity.CENTER_VERTICAL;

            textView.setGravity(gravity);
            textView.setFont(Font.getFontName(this.text.font));
            // Color is applied only when present; the RGB parts are turned into a color string and
            // then parsed, otherwise the view keeps its default color.
            if (this.text.color != null)
                textView.setTextColor(Color.parseColor(StringConverter.RGBString(this.text.color.red, this.text.color.green, this.text.color.blue)));
            // Size is read as scaled pixels, so it follows the user's font scale setting.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.text.size);

            // The placeholder text comes from the host activity and is keyed by the text's length
            // code.
            String t = getRandomText(this.text.text_length);
            textView.setText(t);

            // Rotation applies to the whole layout, so the border and dots turn with the text.
            setRotation(this.text.rotation);

        } else {
            // The literal 1 equals Gravity.CENTER_HORIZONTAL, so default text is centered on both
            // axes.
            int gravity = 1 | Gravity.CENTER_VERTICAL;
            textView.setGravity(gravity);
            // Defaults are the second entry of the font list, white, 18 sp.
            textView.setFont(Font.FONT_LIST[1]);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);


            if (isDate)
                textView.setText(StringConverter.getTodayDate());
            else {
                // Default placeholder, requested with the length key "len_15".
                String t = getRandomText("len_15");
                textView.setText(t);
            }
        }



        // Adding the text view first puts the overlay, added next, above it in drawing order.
        addView(textView);


        // Overlay wraps its content for now; TextListener sets its width and height to the text
        // view's measured size.
        textLayout = new RelativeLayout(getContext());
        tlParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayout.setLayoutParams(tlParams);

        addView(textLayout);

        // Registered here so the first layout pass can fix the box's pixel size; the listener
        // removes itself after that pass.
        observer = textView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(TextListener);


        // Border fills the overlay and is stretched with FIT_XY, so it follows whatever size the
        // overlay gets.
        border = new ImageView(getContext());
        RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        border.setLayoutParams(bParams);
        border.setScaleType(ImageView.ScaleType.FIT_XY);
        border.setImageResource(R.drawable.img_media_border);

        // Each dot receives this layout so that it can call adjustMargin with its own corner code.
        leftDot = new CustomDotImageView(getContext(), this, CustomDotImageView.LEFT_TOP);
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.custom_layout_dot_size),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_dot_size));
        rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        leftDot.setLayoutParams(rParams);
        leftDot.setImageResource(R.drawable.img_adjust_left_top);

        rightDot = new CustomDotImageView(getContext(), this, CustomDotImageView.RIGHT_BOTTOM);
        RelativeLayout.LayoutParams dParams = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.custom_layout_dot_size),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_dot_size));
        dParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rightDot.setLayoutParams(dParams);
        rightDot.setImageResource(R.drawable.img_adjust_right_bottom);


        textLayout.addView(border);
        textLayout.addView(leftDot);
        textLayout.addView(rightDot);



        // Handles stay invisible until the box is selected.
        border.setVisibility(INVISIBLE);
        leftDot.setVisibility(INVISIBLE);
        rightDot.setVisibility(INVISIBLE);
    }

    /**
     * Returns "MaGg" when type is -1. Otherwise it asks the activity that matches type; both page
     * types use the page editor, and both cover types use the cover editor.
     */
    private String getRandomText(String textLength){
        String result = "MaGg";
        if(type == DEFAULT_PAGE_TYPE){
            result = ((PageEditorActivity)activity).getRandomText(textLength);
        }else if(type == PHOTO_PAGE_TYPE) {
            result = ((PageEditorActivity) activity).getRandomText(textLength);
        }else if(type == MAGAZINE_COVER_TYPE){
            result = ((MagazineCoverEditorActivity)activity).getRandomText(textLength);
        }else if(type == MAGAZINE_PHOTO_COVER_TYPE){
            result = ((MagazineCoverEditorActivity)activity).getRandomText(textLength);
        }else if(type == CUSTOM_PAGE_TYPE){
            result = ((CustomPageEditorActivity)activity).getRandomText(textLength);
        }

        return result;
    }

    /**
     * Turns taps into selection and editing. Only onSingleTapUp acts; the other callbacks only
     * log.
     */
    private final class TapsListener extends  GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true on down lets the detector go on to recognize the tap for this touch
         * sequence.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("magg_logging_tag", "Down Detected");
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("magg_logging_tag", "Long Press Detected - " + id);
        }

        /**
         * The first tap on an unselected box clears the fragment's other selections and selects
         * this one. A tap on an already selected box asks the activity to open the text editor for
         * it.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("magg_logging_tag", "Single Tap Detected - " + id);
            if(activity != null){
                // Each branch has the same shape and differs only in the activity and fragment
                // classes it casts to.
                if(type == DEFAULT_PAGE_TYPE) {
                    if (isSelected) {
                        ((PageEditorActivity) activity).editText(customizedTextLayout);
                    } else {
                        ((PageEditingFragment) fragment).unselectAllContents();
                        selectLayout(true);
                    }
                }else if(type == PHOTO_PAGE_TYPE){
                    if (isSelected) {
                        ((PageEditorActivity) activity).editText(customizedTextLayout);
                    } else {
                        ((PhotoPageEditingFragment) fragment).unselectAllContents();
                        selectLayout(true);
                    }
                }else if(type == MAGAZINE_COVER_TYPE){
                    if (isSelected) {
                        ((MagazineCoverEditorActivity) activity).editText(customizedTextLayout);
                    } else {
                        ((CoverEditingFragment) fragment).unselectAllContents();
                        selectLayout(true);
                    }
                }else if(type == MAGAZINE_PHOTO_COVER_TYPE){
                    if (isSelected) {
                        ((MagazineCoverEditorActivity) activity).editText(customizedTextLayout);
                    } else {
                        ((PhotoCoverEditingFragment) fragment).unselectAllContents();
                        selectLayout(true);
                    }
                }else if(type == CUSTOM_PAGE_TYPE){
                    if(isSelected){
                        ((CustomPageEditorActivity)activity).editText(customizedTextLayout);
                    }else{
                        ((CustomPageFragment)fragment).unselectAllContents();
                        selectLayout(true);
                    }
                }
            }
            return false;
        }

        /**
         * Double taps are only logged.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            Log.d("magg_logging_tag", "Double Tap Detected");
            return true;
        }
    }

    /**
     * The gesture detector sees every event first, so taps are recognized even when the checks
     * below return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetectorCompat.onTouchEvent(event);

        // An unselected box gives up the touch when its fragment already has selected content, so
        // it cannot be dragged away from under another selection.
        if(!isSelected){
            boolean hasSelected = false;
            if(type == DEFAULT_PAGE_TYPE){
                hasSelected = ((PageEditingFragment)fragment).hasSelectedContent();
                if(hasSelected)
                    return false;
            }else if(type == PHOTO_PAGE_TYPE){
                hasSelected = ((PhotoPageEditingFragment)fragment).hasSelectedContent();
                if(hasSelected)
                    return false;
            }else if(type == MAGAZINE_COVER_TYPE){
                hasSelected = ((CoverEditingFragment)fragment).hasSelectedContent();
                if(hasSelected)
                    return false;
            }else if(type == MAGAZINE_PHOTO_COVER_TYPE){
                hasSelected = ((PhotoCoverEditingFragment)fragment).hasSelectedContent();
                if(hasSelected)
                    return false;
            }else if(type == CUSTOM_PAGE_TYPE){
                hasSelected = ((CustomPageFragment)fragment).hasSelectedContent();
                if(hasSelected)
                    return false;
            }
        }

        // The mask strips the pointer index, so second-finger down and up events match the POINTER
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Margins are re-read on every press, because an earlier drag, resize or the
                // parent may have changed them.
                params = (RelativeLayout.LayoutParams) getLayoutParams();
                downX = event.getRawX(); downY = event.getRawY();
                // No move yet: the drop point is the press point, not the last move of an earlier
                // drag or zoom.
                x = downX; y = downY;
                // The offset keeps the grab point under the finger: a raw x of 300 with leftMargin
                // 120 gives dx 180, and a later move to 350 sets leftMargin to 170.
                dx = event.getRawX() - params.leftMargin;
                dy = event.getRawY() - params.topMargin;
                mode = DRAG;
                Log.d(MOVE_TAG, "downX: " + downX + ", downY: " + downY);
                break;
            // x and y hold the raw position from the last move of this touch, not from this up
            // event. The delete area is hidden on every up, and the text is removed only after a
            // drag whose last position was in range.
            case MotionEvent.ACTION_UP:
                if(type == DEFAULT_PAGE_TYPE){
                    ((PageEditorActivity)activity).showTextDeletingLayout(false);
                    if(mode == DRAG && isInDeleteRange(x, y)){
                        ((PageEditingFragment)fragment).removeText(this);
                    }
                }else if(type == PHOTO_PAGE_TYPE){
                    ((PageEditorActivity)activity).showTextDeletingLayout(false);
                    if(mode == DRAG && isInDeleteRange(x, y)){
                        ((PhotoPageEditingFragment)fragment).removeText(this);
                    }
                }else if(type == MAGAZINE_COVER_TYPE){
                    ((MagazineCoverEditorActivity)activity).showTextDeletingLayout(false);
                    if(mode == DRAG && isInDeleteRange(x, y)){
                        ((CoverEditingFragment)fragment).removeText(this);
                    }
                }else if(type == MAGAZINE_PHOTO_COVER_TYPE){
                    ((MagazineCoverEditorActivity)activity).showTextDeletingLayout(false);
                    if(mode == DRAG && isInDeleteRange(x, y)){
                        ((PhotoCoverEditingFragment)fragment).removeText(this);
                    }
                }else if(type == CUSTOM_PAGE_TYPE){
                    ((CustomPageEditorActivity)activity).showTextDeletingLayout(false);
                    if(mode == DRAG && isInDeleteRange(x, y)){
                        ((CustomPageFragment)fragment).removeText(this);
                    }
                }
                break;
            // Lifting one finger of a pinch sets NONE, so the remaining finger does not drag, and
            // the following ACTION_UP does not delete.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            // The angle is stored even when the fingers are too close to start a zoom, but it is
            // only used in ZOOM mode.
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    mode = ZOOM;
                }
                d = rotation(event);
                Log.d(ROTATION_TAG, "rotation d: " + d);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging moves the box by margins, not by translation.
                if (mode == DRAG) {
                    x = event.getRawX();
                    y = event.getRawY();


                    params.leftMargin = (int) (x - dx);
                    params.topMargin = (int)(y - dy);


                    // While dragging, the delete area is shown. The trashcan opens and the box
                    // fades inside the range; outside it, the trashcan closes and full alpha comes
                    // back.
                    if(type == DEFAULT_PAGE_TYPE){
                        ((PageEditorActivity)activity).showTextDeletingLayout(true);
                        if(isInDeleteRange(x, y)){
                            ((PageEditorActivity)activity).openTrashcan();
                            this.setAlpha(TRANSPARENT_ALPHA);
                        }else{
                            ((PageEditorActivity)activity).closeTrashcan();
                            this.setAlpha(1f);
                        }

                    }else if(type == PHOTO_PAGE_TYPE){
                        ((PageEditorActivity)activity).showTextDeletingLayout(true);
                        if(isInDeleteRange(x, y)){
                            ((PageEditorActivity)activity).openTrashcan();
                            this.setAlpha(TRANSPARENT_ALPHA);
                        }else{
                            ((PageEditorActivity)activity).closeTrashcan();
                            this.setAlpha(1f);
                        }
                    }else if(type == MAGAZINE_COVER_TYPE){
                        ((MagazineCoverEditorActivity)activity).showTextDeletingLayout(true);
                        if(isInDeleteRange(x, y)){
                            ((MagazineCoverEditorActivity)activity).openTrashcan();
                            this.setAlpha(TRANSPARENT_ALPHA);
                        }else{
                            ((MagazineCoverEditorActivity)activity).closeTrashcan();
                            this.setAlpha(1f);
                        }
                    }else if(type == MAGAZINE_PHOTO_COVER_TYPE){
                        ((MagazineCoverEditorActivity)activity).showTextDeletingLayout(true);
                        if(isInDeleteRange(x, y)){
                            ((MagazineCoverEditorActivity)activity).openTrashcan();
                            this.setAlpha(TRANSPARENT_ALPHA);
                        }else{
                            ((MagazineCoverEditorActivity)activity).closeTrashcan();
                            this.setAlpha(1f);
                        }
                    }else if(type == CUSTOM_PAGE_TYPE){
                        ((CustomPageEditorActivity)activity).showTextDeletingLayout(true);
                        if(isInDeleteRange(x, y)){
                            ((CustomPageEditorActivity)activity).openTrashcan();
                            this.setAlpha(TRANSPARENT_ALPHA);
                        }else{
                            ((CustomPageEditorActivity)activity).closeTrashcan();
                            this.setAlpha(1f);
                        }
                    }

                    Log.d(MOVE_TAG, "diffX: " + (x - downX) + ", diffY: " + (y - downY));
                    // Applies the new margins to move the box.
                    setLayoutParams(params);
                } else if (mode == ZOOM) {
                    // Rotation and scale are only computed with exactly two pointers down.
                    if (event.getPointerCount() == 2) {
                        // x and y follow the raw touch during a pinch as well, but ACTION_UP only
                        // checks them in DRAG mode.
                        x = event.getRawX();
                        y = event.getRawY();
                        // rotation
                        newRot = rotation(event);
                        // The angle is measured from d, the pointer angle at the previous move
                        // (or at ACTION_POINTER_DOWN), and rotationBy adds it to the view's
                        // current rotation.
                        angle = newRot - d;
                        d = newRot;
                        animate().rotationBy(angle)
                                .setDuration(0)
                                .setInterpolator(new LinearInterpolator())
                                .start();

                        Log.d(ROTATION_TAG, "newRot: " + newRot + ", angle: " + angle);
                        Log.d(ROTATION_TAG, "getRotation: " + getRotation());
                        // Java's remainder keeps the sign, so curRotation lies between -360 and
                        // 360; the bands below snap it to 0, 90, 270, 360, -90 or -270.
                        float curRotation = getRotation() % 360f;

                        Log.d(ROTATION_TAG, "curRotation: " + curRotation);
                        // Each band adds the gap to its target angle; for example curRotation 92
                        // rotates by -2 to land on 90.
                        if(curRotation < ROTATION_OFFSET && curRotation > -ROTATION_OFFSET){
                            animate().rotationBy((0f - curRotation))
                                    .setDuration(0)
                                    .setInterpolator(new LinearInterpolator())
                                    .start();
                        }else if(curRotation < 90f + ROTATION_OFFSET && curRotation > 90f - ROTATION_OFFSET){
                            animate().rotationBy((90f - curRotation))
                                    .setDuration(0)
                                    .setInterpolator(new LinearInterpolator())
                                    .start();
                        }else if(curRotation < 270f + ROTATION_OFFSET && curRotation > 270f - ROTATION_OFFSET){
                            animate().rotationBy((270f - curRotation))
                                    .setDuration(0)
                                    .setInterpolator(new LinearInterpolator())
                                    .start();
                        }else if(curRotation < 360f + ROTATION_OFFSET && curRotation > 360f - ROTATION_OFFSET){
                            // Near 360 the box is rotated back by the whole remainder, which
                            // leaves a multiple of 360; for example a rotation of 718 ends at 360.
                            animate().rotationBy((0f - curRotation))
                                    .setDuration(0)
                                    .setInterpolator(new LinearInterpolator())
                                    .start();
                        }else if(curRotation < -90f + ROTATION_OFFSET && curRotation > -90f - ROTATION_OFFSET){
                            animate().rotationBy((-90f - curRotation))
                                    .setDuration(0)
                                    .setInterpolator(new LinearInterpolator())
                                    .start();
                        }else if(curRotation < -270f + ROTATION_OFFSET && curRotation > -270f - ROTATION_OFFSET){
                            animate().rotationBy((-270f - curRotation))
                                    .setDuration(0)
                                    .setInterpolator(new LinearInterpolator())
                                    .start();
                        }

                        // zoom
                        float newDist = spacing(event);
                        // Finger distances of 10 px or less are skipped.
                        if (newDist > 10f) {
                            // New scale is the finger-distance ratio times the current scale, with
                            // oldDist the distance at the previous move. For example, oldDist 200,
                            // newDist 220 and scaleX 1.0 give 1.1.
                            float scalediff = (newDist / oldDist) * getScaleX();
                            // oldDist moves forward every step, so each move scales relative to
                            // the previous one and not to the start of the pinch.
                            oldDist = newDist;
                            // isInScaleRange accepts every value, so each computed scale is
                            // applied to both axes.
                            if(isInScaleRange(scalediff)){
                                this.setScaleX(scalediff);
                                this.setScaleY(scalediff);
                                Log.d(ZOOM_TAG, "scalediff: " + scalediff);
                            }
                        }
                    }
                }
                break;
        }
        // Returning true keeps this view receiving the rest of the touch sequence.
        return true;
    }


    /**
     * Keeps the overlay and the text view's height equal to the text's measured size. On its first
     * run it also fixes this layout's own width and height in pixels.
     */
    private ViewTreeObserver.OnGlobalLayoutListener TextListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int width = textView.getMeasuredWidth();
            int height = textView.getMeasuredHeight();

            tlParams.width = width;
            tlParams.height = height;

            textLayout.setLayoutParams(tlParams);

            // Only the height is fixed; the text view's width stays MATCH_PARENT of this layout.
            tParams.height = height;
            textView.setLayoutParams(tParams);


            // The one-time step turns the layout's wrap or match size into numbers, which
            // adjustMargin can then add to and subtract from.
            if(!changedValueToNumber) {
                params = (RelativeLayout.LayoutParams) customizedTextLayout.getLayoutParams();
                params.width = width;
                params.height = height;
                customizedTextLayout.setLayoutParams(params);


                changedValueToNumber = true;

                // The observer is fetched again before removal, because a ViewTreeObserver kept
                // from earlier can stop being alive and then refuses calls.
                if (observer != null) {
                    observer = textView.getViewTreeObserver();
                    observer.removeOnGlobalLayoutListener(TextListener);
                }
            }
        }
    };


    /**
     * Compares raw screen coordinates with the delete point from the activity that matches type.
     * With type -1 the point is 0,0.
     */
    private boolean isInDeleteRange(float curX, float curY){
        int deleteX = 0;
        int deleteY = 0;
        if(type == DEFAULT_PAGE_TYPE){
            deleteX = ((PageEditorActivity)activity).getDeletingPointX();
            deleteY = ((PageEditorActivity)activity).getDeletingPointY();
        }else if(type == PHOTO_PAGE_TYPE){
            deleteX = ((PageEditorActivity)activity).getDeletingPointX();
            deleteY = ((PageEditorActivity)activity).getDeletingPointY();
        }else if(type == MAGAZINE_COVER_TYPE){
            deleteX = ((MagazineCoverEditorActivity)activity).getDeletingPointX();
            deleteY = ((MagazineCoverEditorActivity)activity).getDeletingPointY();
        }else if(type == MAGAZINE_PHOTO_COVER_TYPE){
            deleteX = ((MagazineCoverEditorActivity)activity).getDeletingPointX();
            deleteY = ((MagazineCoverEditorActivity)activity).getDeletingPointY();
        }else if(type == CUSTOM_PAGE_TYPE) {
            deleteX = ((CustomPageEditorActivity) activity).getDeletingPointX();
            deleteY = ((CustomPageEditorActivity) activity).getDeletingPointY();
        }
        // The range size comes from a dimension resource, so it is already in pixels for the
        // screen density.
        int deletingRange = context.getResources().getDimensionPixelSize(R.dimen.page_editor_text_deleting_range);

        // In range means within deletingRange of deleteX horizontally, and anywhere below deleteY
        // minus deletingRange, with no lower bound. For example, deleteX 500 and deletingRange 80
        // accept x from 420 to 580.
        if(curX <= deleteX + deletingRange && curX >= deleteX - deletingRange &&
                curY >= deleteY - deletingRange){
            return true;
        }
        return false;
    }

    /**
     * Distance between the first two pointers; for example a gap of 120 by 160 gives 200.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the degree to be rotated by.
     *
     * @param event
     * @return Degrees
     */
    private float rotation(MotionEvent event) {
        // atan2 of the vector from pointer 1 to pointer 0 gives an angle between -180 and 180; for
        // example a gap of 0 by 100 gives 90.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }



    /**
     * Shows or hides the border and dots, and adds or removes the size listener so that the
     * overlay keeps up with text changes while the box is selected.
     */
    public void selectLayout(boolean isSelected) {
        this.isSelected = isSelected;
        if (isSelected) {
            this.border.setVisibility(View.VISIBLE);
            this.leftDot.setVisibility(View.VISIBLE);
            this.rightDot.setVisibility(View.VISIBLE);
            Log.d("magg_logging_tag", "SELECTED");

            observer = textView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(TextListener);
        } else {
            this.border.setVisibility(View.INVISIBLE);
            this.leftDot.setVisibility(View.INVISIBLE);
            this.rightDot.setVisibility(View.INVISIBLE);
            Log.d("magg_logging_tag", "UNSELECTED");

            observer = textView.getViewTreeObserver();
            observer.removeOnGlobalLayoutListener(TextListener);
        }
    }



    /**
     * Called by the dots with pixel deltas. LEFT_TOP moves the left and top edges and keeps the
     * right and bottom edges in place, so x 10 adds 10 to leftMargin and takes 10 from width.
     * RIGHT_BOTTOM grows width and height. params must already be captured by a press or the first
     * layout pass.
     */
    public void adjustMargin(int dot, int x, int y){
        switch (dot){
            case CustomDotImageView.LEFT_TOP:
                params.leftMargin += x;
                params.width -= x;
                params.topMargin += y;
                tParams.height -= y;
                // The height goes through the text view's params and is copied to the box, so both
                // keep the same height.
                params.height = tParams.height;
                break;
            case CustomDotImageView.RIGHT_BOTTOM:
                params.width += x;
                tParams.height += y;
                params.height = tParams.height;
                break;
        }

        // Applies the new margins and size; invalidate then asks for a redraw.
        this.setLayoutParams(params);
        this.invalidate();
    }

    /**
     * Before params is captured, the width comes straight from the current LayoutParams.
     */
    public int getCurrentWidth(){
        if(params == null){
            return getLayoutParams().width;
        }
        return params.width;
    }

    /**
     * Works the same way as getCurrentWidth, but for the height.
     */
    public int getCurrentHeight(){
        if(params == null){
            return getLayoutParams().height;
        }
        return params.height;
    }

    /**
     * Accepts every scale, so zoom has no lower or upper limit.
     */
    private boolean isInScaleRange(float scalediff){
        return true;
    }
}
