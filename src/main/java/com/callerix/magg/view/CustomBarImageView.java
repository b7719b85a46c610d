/*
 * An image handle that turns a one-finger drag into margin changes on one edge of a
 * CustomizedRelativeLayout. The owning layout and the edge it controls (LEFT, TOP, RIGHT or
 * BOTTOM) come from the three-argument constructor or from init. Each move then passes a pixel
 * delta to the layout's adjustMargin: horizontal for LEFT and RIGHT, vertical for TOP and BOTTOM.
 * The view consumes every touch event.
 */
package com.callerix.magg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomBarImageView extends androidx.appcompat.widget.AppCompatImageView {
    private CustomizedRelativeLayout layout;
    String MOVE_TAG= "MoveTag";
    String ZOOM_TAG= "ZoomTag";
    private static final int NONE = 0;
    private static final int DRAG = 1;
    /**
     * NONE until a first finger goes down; ACTION_DOWN sets it to DRAG, and only the lifting of a
     * secondary pointer sets it back to NONE.
     */
    private int mode = NONE;
    private RelativeLayout.LayoutParams params;
    public static final int RIGHT = 1;
    public static final int LEFT = 0;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;
    /**
     * One of LEFT, TOP, RIGHT or BOTTOM; while it stays -1, moves reach no adjustMargin call.
     */
    private int type = -1;
    float dx = 0F;
    float dy = 0F;
    int startwidth;
    int startheight;
    /**
     * Raw screen coordinates of the previous move; zero means this gesture has had no move yet.
     */
    float x = 0F;
    float y = 0F;
    float downX = 0F;
    float downY = 0F;


    public CustomBarImageView(Context context) {
        super(context);
    }

    public CustomBarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomBarImageView(Context context, CustomizedRelativeLayout layout, int type) {
        super(context);
        this.layout = layout;
        this.type = type;
    }

    public void init(CustomizedRelativeLayout layout, int type){
        this.layout = layout;
        this.type = type;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float diffX = 0f;
        float diffY = 0f;


        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Captures the current RelativeLayout params so that later moves reapply them; the
                // cast needs the view to sit in a RelativeLayout.
                params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                startwidth = params.width;
                startheight = params.height;
                downX = event.getRawX();
                downY = event.getRawY();
                dx = event.getRawX() - params.leftMargin;
                dy = event.getRawY() - params.topMargin;
                mode = DRAG;
                Log.d(MOVE_TAG, "downX: " + downX + ", downY: " + downY);
                break;

            case MotionEvent.ACTION_UP:
                // Resetting the previous position makes the first move of the next gesture produce
                // a zero delta.
                x = 0;
                y = 0;


                break;

            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                // 1 pixel 이동중일 때, 새로 그리는 부분.
                if (mode == DRAG) {
                    // The first move after a reset only records the position; later moves send the
                    // raw-pixel change since the previous move, e.g. x 500 then 512 gives diffX
                    // 12.
                    if (x != 0f && y != 0f) {
                        diffX = event.getRawX() - x;
                        diffY = event.getRawY() - y;
                    }
                    x = event.getRawX();
                    y = event.getRawY();

                    switch (type) {
                        case LEFT:
                            layout.adjustMargin(type, (int)diffX);
                            break;
                        case TOP:
                            layout.adjustMargin(type, (int)diffY);
                            break;
                        case RIGHT:
                            layout.adjustMargin(type, (int)diffX);
                            break;
                        case BOTTOM:
                            layout.adjustMargin(type, (int)diffY);
                            break;
                    }


                    Log.d(MOVE_TAG, "diffX: " + diffX + ", diffY: " + diffY);
                    // Reapplies the params captured on ACTION_DOWN, which requests a new layout
                    // pass.
                    this.setLayoutParams(params);
                }
                break;

            default:
                break;
        }
        return true;
    }



}
