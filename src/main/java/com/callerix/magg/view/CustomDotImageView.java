/*
 * A corner handle that resizes either a text layout or a media layout by dragging. The constructor
 * that built it decides the target: the CustomizedRelativeLayout one sets MEDIA_TYPE and the
 * CustomizedTextLayout one sets TEXT_TYPE, while type says which corner (LEFT_TOP or
 * RIGHT_BOTTOM). Each move passes the pixel change on both axes to that layout's adjustMargin, and
 * the view consumes every touch event.
 */
package com.callerix.magg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomDotImageView extends androidx.appcompat.widget.AppCompatImageView {
    private CustomizedRelativeLayout mediaLayout;
    private CustomizedTextLayout textLayout;
    String MOVE_TAG= "MoveTag";
    String ZOOM_TAG= "ZoomTag";
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private int mode = NONE;
    private RelativeLayout.LayoutParams params;
    public static final int LEFT_TOP = 0;
    public static final int RIGHT_BOTTOM = 1;
    /**
     * TEXT_TYPE and MEDIA_TYPE reuse the same numbers as LEFT_TOP and RIGHT_BOTTOM, but they are
     * compared only against layoutType.
     */
    public static final int TEXT_TYPE = 0;
    public static final int MEDIA_TYPE = 1;
    private int type = -1;
    /**
     * Stays -1 when the view is built through a standard view constructor, and in that case moves
     * update no layout.
     */
    private int layoutType = -1;
    float dx = 0F;
    float dy = 0F;
    int startwidth;
    int startheight;
    float x = 0F;
    float y = 0F;
    float downX = 0F;
    float downY = 0F;


    public CustomDotImageView(Context context) {
        super(context);
    }

    public CustomDotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDotImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomDotImageView(Context context, CustomizedRelativeLayout layout, int type) {
        super(context);
        this.mediaLayout = layout;
        this.type = type;
        layoutType = MEDIA_TYPE;
    }

    public CustomDotImageView(Context context, CustomizedTextLayout layout, int type) {
        super(context);
        this.textLayout = layout;
        this.type = type;
        layoutType = TEXT_TYPE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float diffX = 0f;
        float diffY = 0f;


        // Same drag steps as the bar handle: DOWN arms DRAG and captures the params, UP clears the
        // last position, and POINTER_UP disarms.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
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
                x = 0;
                y = 0;


                break;

            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                // 1 pixel 이동중일 때, 새로 그리는 부분.
                if (mode == DRAG) {
                    // A zero last position marks the first move after a reset, which sends a zero
                    // delta; e.g. moves at (300,400) and then (295,410) send (-5, 10).
                    if (x != 0f && y != 0f) {
                        diffX = event.getRawX() - x;
                        diffY = event.getRawY() - y;
                    }
                    x = event.getRawX();
                    y = event.getRawY();
                    // Both deltas go to the layout, because a corner moves on two axes at once.
                    if(layoutType == TEXT_TYPE){
                        textLayout.adjustMargin(type, (int)diffX, (int)diffY);
                    }else if(layoutType == MEDIA_TYPE){
                        mediaLayout.adjustMargin(type, (int)diffX, (int)diffY);
                    }

                    Log.d(MOVE_TAG, "diffX: " + diffX + ", diffY: " + diffY);
                    // Reapplies the params held since ACTION_DOWN, which triggers a layout
                    // request.
                    this.setLayoutParams(params);
                }
                break;

            default:
                break;
        }
        return true;
    }

}
