/*
 * A handle that moves a whole CustomizedRelativeLayout by dragging: each move passes the finger's
 * pixel change since the previous move to the layout's moveLayout. Only the constructor that takes
 * a layout sets the target, and the view consumes every touch event.
 */
package com.callerix.magg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomDragDotImageView extends androidx.appcompat.widget.AppCompatImageView {
    /**
     * Set only by the constructor that takes a layout.
     */
    private CustomizedRelativeLayout layout;
    String MOVE_TAG= "MoveTag";
    String ZOOM_TAG= "ZoomTag";
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private int mode = NONE;
    private RelativeLayout.LayoutParams params;
    float dx = 0F;
    float dy = 0F;
    int startwidth;
    int startheight;
    float x = 0F;
    float y = 0F;
    float downX = 0F;
    float downY = 0F;


    public CustomDragDotImageView(Context context) {
        super(context);
    }

    public CustomDragDotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDragDotImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomDragDotImageView(Context context, CustomizedRelativeLayout layout) {
        super(context);
        this.layout = layout;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float diffX = 0f;
        float diffY = 0f;


        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                startwidth = params.width;
                startheight = params.height;
                downX = event.getRawX();
                downY = event.getRawY();
                dx = event.getRawX() - params.leftMargin;
                dy = event.getRawY() - params.topMargin;
                // DRAG stays armed after ACTION_UP; only the lifting of a secondary finger returns
                // it to NONE.
                mode = DRAG;
                Log.d(MOVE_TAG, "downX: " + downX + ", downY: " + downY);
                break;

            case MotionEvent.ACTION_UP:
                // Clearing the last position makes the next gesture start from a zero delta
                // instead of jumping from the old finger position.
                x = 0;
                y = 0;


                break;

            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                // 1 pixel 이동중일 때, 새로 그리는 부분.
                if (mode == DRAG) {
                    // Deltas are measured from the previous move, not from ACTION_DOWN, so the
                    // layout receives small increments; e.g. raw x 200, 207, 215 sends 0, 7, 8.
                    if (x != 0f && y != 0f) {
                        diffX = event.getRawX() - x;
                        diffY = event.getRawY() - y;
                    }
                    x = event.getRawX();
                    y = event.getRawY();
                    // Both deltas are truncated to whole pixels, so a sub-pixel move sends 0 and
                    // its fraction is dropped.
                    layout.moveLayout((int)diffX, (int)diffY);

                    Log.d(MOVE_TAG, "diffX: " + diffX + ", diffY: " + diffY);
                    this.setLayoutParams(params);
                }
                break;

            default:
                break;
        }
        return true;
    }

}
