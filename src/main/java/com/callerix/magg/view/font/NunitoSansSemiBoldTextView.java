/*
 * Text view that shows its text in the semi-bold Nunito Sans font loaded from the app's assets.
 */
package com.callerix.magg.view.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * 굵은 글씨체의 텍스트뷰 적용을 위한 클래스
 */

public class NunitoSansSemiBoldTextView extends androidx.appcompat.widget.AppCompatTextView {

    public NunitoSansSemiBoldTextView(Context context) {
        super(context);
        init();
    }

    public NunitoSansSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NunitoSansSemiBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Runs after the superclass constructor has applied XML attributes, so this typeface
        // overrides any set in layout; each construction reads the font from assets anew.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/NunitoSans-SemiBold.ttf");
        setTypeface(tf);
    }
}
