/*
 * Text view that draws its semi-bold Nunito Sans text vertically, reading bottom to top.
 * Constructors set the asset typeface through init, and onDraw replaces normal horizontal drawing
 * with text laid along an upward path.
 */
package com.callerix.magg.view.font;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * 굵은 글씨체의 세로 텍스트뷰 적용을 위한 클래스
 */

public class NunitoSansSemiBoldVerticalTextView extends androidx.appcompat.widget.AppCompatTextView {

    public NunitoSansSemiBoldVerticalTextView(Context context) {
        super(context);
        init();
    }

    public NunitoSansSemiBoldVerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NunitoSansSemiBoldVerticalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/NunitoSans-SemiBold.ttf");
        setTypeface(tf);
    }

    /**
     * Skips super.onDraw, so only the path text is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Color is set by hand because the skipped superclass drawing would apply it; only the
        // default color is used, ignoring state colors.
        int color = this.getTextColors().getDefaultColor();
        int paddingBottom = this.getPaddingBottom();
        int paddingTop = this.getPaddingTop();
        int width = this.getWidth();
        int height = this.getHeight();
        TextPaint textPaint = this.getPaint();
        textPaint.setColor(color);
        // For example, width 110 gives x 90; glyphs extend left of an upward path.
        float x_pos = width * 9.0f / 11.0f;

        // 글자 시작하는 위치 지정
        Path p = new Path();
        // With height 200 and both paddings 10, the path runs from y 180 up to y 10.
        p.moveTo(x_pos, height - paddingBottom - paddingTop);
        p.lineTo(x_pos, paddingTop);
        canvas.drawTextOnPath(this.getText().toString(), p, 0, 0, textPaint);

    }
}
