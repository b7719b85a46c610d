/*
 * An image view inside a RelativeLayout that the user pans with one finger and pinch-zooms with
 * two, with its margins clamped to limits derived from the sizes given to setSize and the current
 * zoom. An init overload supplies the hosting fragment, and the fragment's class name picks a type
 * code. That code decides what a short tap does and whether pan and zoom changes are reported
 * back. setSize needs RelativeLayout params already set, because it rewrites them.
 */
package com.callerix.magg.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.callerix.magg.fragment.CustomPageFragment;
import com.callerix.magg.fragment.PhotoCoverEditingFragment;
import com.callerix.magg.fragment.PhotoPageEditingFragment;

public class CustomizedImageView extends androidx.appcompat.widget.AppCompatImageView {
    String ROTATION_TAG= "RotationTag";
    String MOVE_TAG= "MoveTag";
    String ZOOM_TAG= "ZoomTag";
    /**
     * Current zoom factor, mirrored into scaleX and scaleY; it drives the margin limits and is the
     * scale reported to the fragment.
     */
    private float scalediff = 1.0f;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;
    /**
     * Host code set in init from the fragment's simple class name (0 CustomPageFragment, 1
     * PageEditingFragment, 2 PhotoPageEditingFragment, 3 CoverEditingFragment, 4
     * PhotoCoverEditingFragment); a name that matches none of these keeps the old value.
     */
    private int type = 2;
    private RelativeLayout.LayoutParams params;
    /**
     * Finger spacing at the last accepted zoom step; each pinch scale is computed relative to it.
     */
    float oldDist = 1f;
    float dx = 0F;
    float dy = 0F;
    int startwidth;
    int startheight;
    float x = 0F;
    float y = 0F;
    float downX = 0F;
    float downY = 0F;
    private Activity activity;
    private Fragment fragment;
    private Context context;
    private int position;
    private int parentWidth;
    private int parentHeight;
    private int textureWidth;
    private int textureHeight;
    private int photoPosition;
    /**
     * Largest absolute margin allowed on each axis: half of how far the scaled image exceeds the
     * parent, or 0 when it fits.
     */
    private int hMaxMargin;
    private int vMaxMargin;
    private CustomizedRelativeLayout customizedLayout;
    private GestureDetectorCompat gestureDetectorCompat;
    /**
     * A touch counts as a tap only when it lasts under 200 ms and ends within 50 px of where it
     * began; the same thresholds decide when moving pauses video.
     */
    public static final int CLICK_MAXIMUM_DURATION = 200;
    public static final int MINIMUM_MOVE_RANGE = 50;

    /**
     * When false, onTouchEvent returns false, so this view does not consume the touches.
     */
    public boolean touchEnabled = true;

    public long id;

    public CustomizedImageView(Context context) {
        super(context);
        init();
    }


    public CustomizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomizedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        gestureDetectorCompat = new GestureDetectorCompat(context, new TapsListener());
        id = System.currentTimeMillis();
    }

    public void init(Activity activity, Fragment fragment, int position) {
        this.activity = activity;
        this.fragment = fragment;
        this.position = position;
        // type changes only when the fragment is non-null and its name matches; later paths cast
        // the fragment to the class that type names, so the two must agree.
        if (fragment != null) {
            String className = fragment.getClass().getSimpleName();
            if (className.equals("PageEditingFragment")) {
                type = 1;
            } else if (className.equals("PhotoPageEditingFragment")) {
                type = 2;
            } else if (className.equals("CoverEditingFragment")) {
                type = 3;
            } else if (className.equals("PhotoCoverEditingFragment")) {
                type = 4;
            } else if (className.equals("CustomPageFragment")) {
                type = 0;
            }

        }
    }

    /**
     * Same as the three-argument init, but also stores the layout that type 0 taps check for
     * selection and pass to goMediaSelectActivity.
     */
    public void init(Activity activity, Fragment fragment, int position, CustomizedRelativeLayout layout) {
        this.activity = activity;
        this.fragment = fragment;
        this.position = position;
        customizedLayout = layout;
        if (fragment != null) {
            String className = fragment.getClass().getSimpleName();
            if (className.equals("PageEditingFragment")) {
                type = 1;
            } else if (className.equals("PhotoPageEditingFragment")) {
                type = 2;
            } else if (className.equals("CoverEditingFragment")) {
                type = 3;
            } else if (className.equals("PhotoCoverEditingFragment")) {
                type = 4;
            } else if (className.equals("CustomPageFragment")) {
                type = 0;
            }
        }
    }

    /**
     * Stores the image and parent sizes, re-clamps the current margins to the new limits, then
     * raises the scale to the minimum if it is below it.
     */
    public void setSize(int textureWidth, int textureHeight, int parentWidth, int parentHeight) {
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        getMaxMargin();
        checkScale();
    }

    private void getMaxMargin() {
        int scaledWidth = (int) (textureWidth * scalediff);
        int scaledHeight = (int) (textureHeight * scalediff);

        // E.g. a texture 1200 wide at scale 1.0 in a parent 1000 wide gives hMaxMargin (1200 -
        // 1000) / 2 = 100, so the image may shift at most 100 px either way.
        if (parentWidth < scaledWidth) {
            hMaxMargin = (scaledWidth - parentWidth) / 2;
        } else {
            hMaxMargin = 0;
        }
        if (parentHeight < scaledHeight) {
            vMaxMargin = (scaledHeight - parentHeight) / 2;
        } else {
            vMaxMargin = 0;
        }

        // Existing margins are pulled back inside the new limits and reapplied, so a smaller size
        // or scale cannot leave them beyond the limit.
        params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        params.leftMargin = getMovingX(params.leftMargin);
        params.topMargin = getMovingY(params.topMargin);
        params.rightMargin = getMovingX(params.rightMargin);
        params.bottomMargin = getMovingY(params.bottomMargin);
        this.setLayoutParams(params);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return false;

        // The detector sees every event, but its callbacks only log and its return value is not
        // used.
        gestureDetectorCompat.onTouchEvent(event);

        int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                startwidth = params.width;
                startheight = params.height;
                downX = event.getRawX();
                downY = event.getRawY();
                // Finger position minus the current margin, so that later moves set the margin to
                // its starting value plus the finger's travel.
                dx = event.getRawX() - params.leftMargin;
                dy = event.getRawY() - params.topMargin;
                mode = DRAG;
                Log.d(MOVE_TAG, "downX: " + downX + ", downY: " + downY);
                break;

            case MotionEvent.ACTION_UP:
                // Short, nearly still touches act as taps; what a tap does depends on type, and
                // types 1 and 3 do nothing.
                if (event.getEventTime() - event.getDownTime() < CLICK_MAXIMUM_DURATION && distance(downX, downY, event.getRawX(), event.getRawY()) < MINIMUM_MOVE_RANGE) {
                    if (type == 2) {
                        if (((PhotoPageEditingFragment) fragment).hasSelectedContent()) {
                            ((PhotoPageEditingFragment) fragment).unselectAllContents();
                        } else {
                            ((PhotoPageEditingFragment) fragment).switchPlayingVideo();
                        }
                    } else if (type == 4) {
                        if (((PhotoCoverEditingFragment) fragment).hasSelectedContent()) {
                            ((PhotoCoverEditingFragment) fragment).unselectAllContents();
                        }
                    } else if (type == 0) {
                        // For type 0, a tap clears the page's selection only when this layout is
                        // unselected and something else is selected; otherwise it opens media
                        // selection for this layout.
                        if (!customizedLayout.isSelected && ((CustomPageFragment) fragment).hasSelectedContent()) {
                            ((CustomPageFragment) fragment).unselectAllContents();
                        } else {
                            ((CustomPageFragment) fragment).goMediaSelectActivity(customizedLayout);
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger arms zoom only when the two fingers start more than 10 px apart,
                // which keeps ratio steps away from tiny spacings.
                oldDist = spacing(event);

                if (oldDist > 10f) {
                    mode = ZOOM;
                }
                break;

            // 멀티터치 시작 , 줌 등 변경될 시 일어나는 부분.
            case MotionEvent.ACTION_MOVE:
                // 1 pixel 이동중일 때, 새로 그리는 부분.
                if (mode == DRAG) {
                    x = event.getRawX();
                    y = event.getRawY();

                    // E.g. a down at raw x 500 with leftMargin 20 gives dx 480, and a move to 560
                    // then sets leftMargin 80, clamped to hMaxMargin; the right and bottom margins
                    // get the negated offsets.
                    params.leftMargin = getMovingX(x - dx);
                    params.topMargin = getMovingY(y - dy);
                    params.rightMargin = getMovingX(dx - x);
                    params.bottomMargin = getMovingY(dy - y);

                    Log.d(MOVE_TAG, "diffX: " + getMovingX(x - dx) + ", diffY: " + getMovingY(y - dy) + ", scale: " + scalediff);
                    this.setLayoutParams(params);
                } else if (mode == ZOOM) {
                    //pinch zooming
                    if (event.getPointerCount() == 2) {
                        x = event.getRawX();
                        y = event.getRawY();

                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            // The new scale is the spacing ratio times the current scaleX; e.g.
                            // fingers moving from 200 to 220 px apart at scale 1.0 give 1.1.
                            float scale = (newDist / oldDist) * this.getScaleX();
                            // A step below getMinScale is ignored and leaves oldDist unchanged, so
                            // the next step is measured from the last accepted spacing.
                            if (isInScaleRange(scale)) {
                                scalediff = scale;
                                oldDist = newDist;
                                this.setScaleX(scale);
                                this.setScaleY(scale);
                                // A change in zoom changes the margin limits, so they are
                                // recomputed and the margins re-clamped before the layout is
                                // reapplied.
                                getMaxMargin();
                                params.leftMargin = getMovingX(params.leftMargin);
                                params.topMargin = getMovingY(params.topMargin);
                                params.rightMargin = getMovingX(params.rightMargin);
                                params.bottomMargin = getMovingY(params.bottomMargin);
                                this.setLayoutParams(params);
                            }
                        }
                        Log.d(ZOOM_TAG, "scalediff: " + scalediff);
                    }
                }
                // On type 2 hosts, any move that runs past the tap duration or travels beyond the
                // tap range pauses video playback.
                if ((event.getEventTime() - event.getDownTime() > CLICK_MAXIMUM_DURATION || distance(downX, downY, x, y) > MINIMUM_MOVE_RANGE) && type == 2) {
                    ((PhotoPageEditingFragment) fragment).pauseVideo();
                }
                // Every move reports the clamped offsets and the scale, but only type 2 and type 4
                // hosts receive them.
                updatePhotoResizingInfo(getMovingX(params.leftMargin), getMovingY(params.topMargin), scalediff);
                break;

            default:
                break;
        }
        return true;
    }

    private void updatePhotoResizingInfo(int x, int y, float scale) {
        if (type == 2) ((PhotoPageEditingFragment) fragment).updatePhotoResizingInfo(x, y, scale);
        else if (type == 4) ((PhotoCoverEditingFragment) fragment).updatePhotoResizingInfo(x, y, scale);
    }

    private void checkScale() {
        if (scalediff < getMinScale()) {
            setScalediff(getMinScale());
        }
    }

    public void setScalediff(float scale) {
        this.scalediff = scale;
        this.setScaleX(scalediff);
        this.setScaleY(scalediff);
    }

    public float getScalediff() {
        return scalediff;
    }

    /**
     * Clamps an offset to plus or minus hMaxMargin and truncates it to whole pixels; e.g. with
     * hMaxMargin 100, 130 becomes 100 and -42.7 becomes -42.
     */
    private int getMovingX(float x) {
        if (Math.abs(x) > hMaxMargin) {
            if (x > 0) return hMaxMargin;
            else return -(hMaxMargin);
        } else return (int) x;
    }

    private int getMovingY(float y) {
        if (Math.abs(y) > vMaxMargin) {
            if (y > 0) return vMaxMargin;
            else return -(vMaxMargin);
        } else return (int) y;
    }

    /**
     * Only type 0 hosts can go below 1.0, and their floor is the smaller height-to-width ratio
     * over the larger one; a 1000x2000 texture in a 1000x1000 parent gives 1.0 / 2.0 = 0.5.
     */
    private float getMinScale() {
        float minScale = 1.0f;
        if (type == 0) {
            float imageRatio = (float) textureHeight / textureWidth;
            float viewRatio = (float) parentHeight / parentWidth;
            if (imageRatio > viewRatio) {
                minScale = viewRatio / imageRatio;
            } else {
                minScale = imageRatio / viewRatio;
            }
        }
        return minScale;
    }

    private boolean isInScaleRange(float scale) {
        if (scale < getMinScale()) return false;
        else return true;
    }

    /**
     * Straight-line distance between two raw points, used by the tap and pause range checks.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float diffx = x1 - x2;
        float diffy = y1 - y2;

        return (float) Math.sqrt(diffx * diffx + diffy * diffy);
    }


    // Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
        // Uses the view-relative coordinates of pointers 0 and 1, so the event must carry at least
        // two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Angle in degrees of the line from pointer 1 to pointer 0, computed with atan2, so it lies
     * between -180 and 180.
     */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Returns the negated left margin and also refreshes the shared params field from the current
     * layout.
     */
    public int getXMove() {
        params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        return -params.leftMargin;
    }

    public int getYMove() {
        params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        return -params.topMargin;
    }

    private class TapsListener extends GestureDetector.SimpleOnGestureListener {
        public TapsListener() {
            super();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.d("magg_logging_tag", "Single Tap Detected");
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Log.d("magg_logging_tag", "Double Tap Detected");
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            Log.d("magg_logging_tag", "Long Press Detected");
        }
    }

}
