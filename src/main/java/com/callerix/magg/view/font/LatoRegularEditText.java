/*
 * Gives an editable field the bundled regular Lato face: each constructor lets the AppCompat
 * parent finish its own set-up and only then calls init, which swaps the typeface.
 */
package com.callerix.magg.view.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * An edit text in Lato Regular.
 */
public class LatoRegularEditText extends androidx.appcompat.widget.AppCompatEditText {

    public LatoRegularEditText(Context context) {
        super(context);
        init();
    }

    public LatoRegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LatoRegularEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs once per construction and reads the font from assets each time, so no Typeface is
     * shared between fields.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
        setTypeface(tf);
    }
}
