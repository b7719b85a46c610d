/*
 * A TextureView that, once given a width:height ratio, measures itself to the largest size of that
 * ratio that fits inside the space its parent offers; with no ratio set it takes the offered size
 * unchanged.
 */
package com.callerix.magg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {

    /**
     * Ratio terms; a zero in either one means no ratio is applied.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stores the ratio and requests a new layout so that onMeasure applies it; a zero term turns
     * the ratio off and a negative one throws.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        mRatioWidth = width;
        mRatioHeight = height;

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            // The result is width-limited when the offered width is below the width the full
            // height would need; e.g. ratio 4:3 in 1080x1920 gives 1080 < 2560, so 1080x810, using
            // integer division.
            if (measuredWidth < measuredHeight * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(measuredWidth, measuredWidth * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(measuredHeight * mRatioWidth / mRatioHeight, measuredHeight);
            }
        }

    }

}
