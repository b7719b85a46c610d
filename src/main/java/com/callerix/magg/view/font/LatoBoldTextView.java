/*
 * Shows text in the bundled bold Lato face: each of the three constructors hands its arguments to
 * the AppCompat parent first and then calls init to replace the typeface.
 */
package com.callerix.magg.view.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * A text view in Lato Bold.
 */
public class LatoBoldTextView extends androidx.appcompat.widget.AppCompatTextView {

    public LatoBoldTextView(Context context) {
        super(context);
        init();
    }

    public LatoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LatoBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Loads a new Typeface from the app's assets for every view that is built, so each
     * construction reads the font file again.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Bold.ttf");
        setTypeface(tf);
    }
}
