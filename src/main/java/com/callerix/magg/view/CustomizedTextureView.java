/*
 * Lets the user move a video surface by dragging and enlarge it by pinching, and passes taps to
 * the editing fragment that hosts it. Dragging and zooming write straight to the view's
 * RelativeLayout margins and to its scale. Each margin is clamped to half of how far the scaled
 * surface overflows its parent, so the surface can only shift on an axis where it is larger than
 * the parent. setSize must be called once the view holds RelativeLayout.LayoutParams, and an init
 * overload taking a fragment must run before taps can reach that fragment.
 */
package com.callerix.magg.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.callerix.magg.fragment.CoverEditingFragment;
import com.callerix.magg.fragment.CustomPageFragment;
import com.callerix.magg.fragment.PageEditingFragment;

public class CustomizedTextureView extends TextureView {

    /**
     * Touch modes stored in mode: one finger drags, a second finger more than 10 pixels from the
     * first starts a pinch zoom, and lifting a secondary finger returns to none.
     */
    private final static int NONE = 0;
    private final static int DRAG = 1;
    private final static int ZOOM = 2;
    String ROTATION_TAG = "RotationTag";
    String MOVE_TAG = "MoveTag";
    String ZOOM_TAG = "ZoomTag";
    int startwidth;

    int startheight;
    /**
     * Scale currently applied to both axes. It starts at 1, pinching only sets it to values of 1
     * or more, and getMaxMargin uses it to compute the overflow.
     */
    private float scalediff = 1;

    /**
     * type stays -1 until init recognises the fragment class, and a tap does nothing when type is
     * -1, 2 or 4.
     */
    private int position, mode = 0, type = -1;
    /**
     * Finger spacing at the last applied zoom step. It is not updated when a step is rejected, so
     * the next ratio is measured against the last accepted spacing.
     */
    float oldDist = 1f;
    /**
     * Offset between the raw touch position at ACTION_DOWN and the left and top margins at that
     * moment, so a move keeps the same point of the view under the finger.
     */
    float dx = 0, dy = 0;
    /**
     * Set from the clock at construction, so two views created within the same millisecond share
     * an id.
     */
    public long id; // identifies the textureView

    private RelativeLayout.LayoutParams params;

    private int textureWidth, textureHeight;
    private int parentWidth, parentHeight;
    /**
     * Largest margin in pixels allowed on each side, horizontally and vertically, recomputed by
     * getMaxMargin from the stored sizes and the current scale.
     */
    private int hMaxMargin, vMaxMargin;
    private Context context;
    private Activity activity;
    private GestureDetectorCompat gestureDetectorCompat;


    private CustomizedRelativeLayout customizedLayout;
    private Fragment fragment;

    public CustomizedTextureView(Activity activity, Context context) {
        super(context);
        this.activity = activity;
        this.context = context;
        init();
    }

    public CustomizedTextureView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CustomizedTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CustomizedTextureView(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public CustomizedTextureView(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    /**
     * Classes are matched by simple name only, and a name outside the five listed leaves type at
     * its previous value. The tap handler casts fragment according to type, so fragment must
     * really be the class its name announces.
     */
    public void init(Activity activity, Fragment fragment, int position) {
        this.activity = activity;
        this.fragment = fragment;
        this.position = position;

        // identify the type
        if (fragment != null) {
            String className = fragment.getClass().getSimpleName();
            if (className.equals("PageEditingFragment"))
                type = 1;
            else if (className.equals("PhotoPageEditingFragment"))
                type = 2;
            else if (className.equals("CoverEditingFragment"))
                type = 3;
            else if (className.equals("PhotoCoverEditingFragment"))
                type = 4;
            else if (className.equals("CustomPageFragment"))
                type = 0;
        }
    }
     /**
      * Also stores the layout that the type 0 tap branch reads, so CustomPageFragment hosts need
      * this overload.
      */
     public void init(Activity activity, Fragment fragment, int position, CustomizedRelativeLayout customizedLayout) {
        this.activity = activity;
        this.fragment = fragment;
        this.position = position;
        this.customizedLayout = customizedLayout;

        // identify the type
        if (fragment != null) {
            String className = fragment.getClass().getSimpleName();
            if (className.equals("PageEditingFragment"))
                type = 1;
            else if (className.equals("PhotoPageEditingFragment"))
                type = 2;
            else if (className.equals("CoverEditingFragment"))
                type = 3;
            else if (className.equals("PhotoCoverEditingFragment"))
                type = 4;
             else if (className.equals("CustomPageFragment"))
                 type = 0;
        }
    }

    /**
     * Does not recompute type, so a replacement must be of the same class as the fragment given to
     * init, or the casts in the tap handler fail.
     */
    public void setFragment(Fragment fragment){
        this.fragment = fragment;
    }

    /**
     * Reads and rewrites the current layout params through getMaxMargin, so the view must already
     * carry RelativeLayout.LayoutParams.
     */
    public void setSize(int textureWidth, int textureHeight, int parentWidth, int parentHeight) {

        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;

        getMaxMargin();
    }

    /**
     * Returns nothing: it recomputes the allowed margins and re-clamps the present ones. Example:
     * texture width 1000 at scale 1.2 is 1200 wide, so in a parent 1000 wide hMaxMargin is (1200 -
     * 1000) / 2 = 100. At scale 1 in the same parent it is 0, and the view cannot move sideways.
     */
    private void getMaxMargin () {

        final int scaleWidth = (int) (textureWidth * scalediff);
        final int scaleHeight = (int) (textureHeight * scalediff);

        if (parentWidth < scaleWidth)
            hMaxMargin = (scaleWidth - parentWidth) / 2;
        else
            hMaxMargin = 0;

        if (parentHeight < scaleHeight)
            vMaxMargin = (scaleHeight - parentHeight) / 2;
        else
            vMaxMargin = 0;

        params = (RelativeLayout.LayoutParams) getLayoutParams();

        // Re-clamping matters after the limit shrinks, which would otherwise leave the view offset
        // further than the new overflow allows.
        params.leftMargin = getMovingX(params.leftMargin);
        params.topMargin = getMovingY(params.topMargin);
        params.rightMargin = getMovingX(params.rightMargin);
        params.bottomMargin = getMovingY(params.bottomMargin);

        setLayoutParams(params);
    }

    private void init() {
        this.gestureDetectorCompat = new GestureDetectorCompat(context, new TapsListener ());
        this.id = System.currentTimeMillis();
    }

    private final class TapsListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("magg_logging_tag","Single Tap Detected");
            if (type == 1) { /* page editing
                if there is a selected content, and user taps, then unselect it
                if there is no selected content and user taps, then switch playing video
            */
                if (((PageEditingFragment) fragment).hasSelectedContent())
                    ((PageEditingFragment)fragment).unselectAllContents();
                else
                    ((PageEditingFragment) fragment).switchPlayingVideo(position);
            } else if (type == 3) { // cover editing
                if (((CoverEditingFragment) fragment).hasSelectedContent())
                    ((CoverEditingFragment)fragment).unselectAllContents();
                else
                    ((CoverEditingFragment) fragment).switchPlayingVideo(position);
            } else if (type ==0)
            {
                // When this layout is itself selected, or the fragment has nothing selected, the
                // tap opens media selection for this layout instead of clearing the selection.
                if(!customizedLayout.isSelected&&((CustomPageFragment)fragment).hasSelectedContent())
                {
                    ((CustomPageFragment)fragment).unselectAllContents();
                }
                else
                {
                    ((CustomPageFragment)fragment).goMediaSelectActivity(customizedLayout);
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("magg_logging_tag", "Long Press Detected");
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("magg_logging_tag", "Double Tap Detected");
            return true;
        }
    }

    float x = 0, y = 0;
    float downX = 0, downY = 0;
    public boolean touchEnabled=true;
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector is fed every event first, before the touchEnabled check can return.
        this.gestureDetectorCompat.onTouchEvent(event);
        // Returning false reports the event as not handled and leaves the drag and zoom state
        // untouched.
        if(!touchEnabled)
            return false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:


                // Later moves mutate this same params object and push it back with
                // setLayoutParams.
                params = (RelativeLayout.LayoutParams) getLayoutParams();
                startwidth = params.width;
                startheight=params.height;
                downX = event.getRawX();
                downY = event.getRawY();

                // Example: leftMargin 0 and raw X 100 give dx 100.
                this.dx = event.getRawX() - params.leftMargin;
                this.dy = event.getRawY() - params.topMargin;

                mode = DRAG;

                Log.d(MOVE_TAG, "downX: " + downX + ", downY: " + downY);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                oldDist = spacing(event);
                // Two fingers closer than 10 pixels stay in drag mode, which also keeps the later
                // zoom ratio from dividing by a tiny spacing.
                if (oldDist > 10f) {
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {

                    x = event.getRawX();
                    y = event.getRawY();

                    // Continuing the example with hMaxMargin 50: raw X 130 gives leftMargin 30 and
                    // rightMargin -30, while raw X 200 is clamped to 50 and -50. Opposite margins
                    // mirror each other because both go through the same symmetric clamp.
                    params.leftMargin = getMovingX(x - dx);
                    params.topMargin = getMovingY(y - dy);
                    params.rightMargin = getMovingX(dx - x);
                    params.bottomMargin = getMovingY(dy - y);
                    Log.d(MOVE_TAG, "diffX: " + getMovingX(x - dx) + ", diffY: " + getMovingY(y - dy) + ", scale: " + scalediff);
                    setLayoutParams(params);

                } else if (mode == ZOOM && event.getPointerCount() == 2) {

                    x = event.getRawX();
                    y = event.getRawY();

                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        // The new scale is the spacing ratio times the current scale. Example:
                        // spacing 200 at the last applied step, 300 now, scale 1 gives 1.5.
                        float newScale =  (newDist / oldDist) * getScaleX();


                        Log.d(ZOOM_TAG, "scale: " + newScale);
                        // A step that would shrink the scale below 1 is dropped, leaving oldDist
                        // and the scale unchanged.
                        if(isInScaleRange(newScale)){
                            scalediff = newScale;
                            oldDist = newDist;
                            setScaleX(scalediff);
                            setScaleY(scalediff);
                            // Recomputes the limits for the new scale and re-clamps the margins,
                            // so the view stays within the new overflow.
                            getMaxMargin();

                            params.leftMargin = getMovingX(params.leftMargin);
                            params.topMargin = getMovingY(params.topMargin);
                            params.rightMargin = getMovingX(params.rightMargin);
                            params.bottomMargin = getMovingY(params.bottomMargin);
                            setLayoutParams(params);
                        }
                    }
                    Log.d(ZOOM_TAG, "scalediff: " + scalediff);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger of a pinch stops all movement until the next ACTION_DOWN,
                // so the remaining finger does not start dragging.
                mode = NONE;
                break;
            case MotionEvent.ACTION_UP:

                break;
        }
        return true;
    }

    public float getScalediff () {
        return this.scalediff;
    }

    /**
     * Clamps an offset to the range -hMaxMargin to hMaxMargin and truncates toward zero. When
     * hMaxMargin is 0, every result is 0.
     */
    private int getMovingX(float diffX) {
        if (Math.abs(diffX) > this.hMaxMargin) {
            if (diffX > 0)
                return this.hMaxMargin;
            else
                return -this.hMaxMargin;
        }

        return (int) diffX;
    }

    /**
     * Vertical counterpart of getMovingX, bounded by vMaxMargin.
     */
    private int getMovingY(float diffY) {
        if (Math.abs(diffY) > this.vMaxMargin) {
            if (diffY > 0)
                return this.vMaxMargin;
            else
                return -this.vMaxMargin;
        }

        return (int) diffY;
    }

    /**
     * Distance between the first two pointers in view coordinates. The caller must make sure a
     * second pointer exists.
     */
    private float spacing(MotionEvent event) {

        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Angle of the line from the second pointer to the first, in degrees between -180 and 180.
     */
    private float rotation(MotionEvent event) {


        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);

    }

    /**
     * Example: a left margin of 30 returns -30.
     */
    public int getXMove()
    {
        params = (RelativeLayout.LayoutParams) getLayoutParams();
        return -(params.leftMargin);
    }

    public int getYMove()
    {
        params = (RelativeLayout.LayoutParams) getLayoutParams();
        return -(params.topMargin);
    }

    /**
     * Accepts any scale of at least 1 and rejects anything smaller.
     */
    private boolean isInScaleRange (float newScale) {

        if (newScale < 1) {
            return false;
        } else {
            return true;
        }

    }
}
