/*
 * An AppCompatEditText that keeps its chosen text colour and its original background, so
 * TextBackground.apply can redraw both whenever either changes. init captures the theme's text
 * colour and the starting background once, at construction. setTextColor and switchTextBackground
 * update the stored state and then reapply it. plainBackground, the background the view was built
 * with, goes to TextBackground.apply on every change.
 */
package com.callerix.magg.view.font;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * The editors' text input. It follows the CustomizedTextView being edited: the same font from
 * assets/fonts, colour and text background.
 */
public class CustomizedEditText extends androidx.appcompat.widget.AppCompatEditText {
    /**
     * Whether the chosen colour fills the background. Setting it takes effect with the next
     * setTextColor or switchTextBackground.
     */
    public boolean hasBackground = false;

    private int currentColor;
    private Drawable plainBackground;

    public CustomizedEditText(Context context) {
        super(context);
        init();
    }

    public CustomizedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomizedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Read in every constructor, so a switchTextBackground made before any setTextColor still
        // uses the theme's colour.
        currentColor = getCurrentTextColor();
        plainBackground = getBackground();
    }

    public void setFont(String fontFileName) {
        // The name is looked up under the assets fonts folder. Typeface.createFromAsset throws if
        // the file is missing and builds a new Typeface on every call.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontFileName));
    }

    @Override
    public void setTextColor(int color) {
        // Overrides only the int overload, so setTextColor(ColorStateList) does not go through the
        // stored colour.
        currentColor = color;
        applyColors();
    }

    public void switchTextBackground() {
        // Toggles rather than sets, so a second call restores the earlier look.
        hasBackground = !hasBackground;
        applyColors();
    }

    private void applyColors() {
        TextBackground.apply(this, currentColor, hasBackground, plainBackground);
    }
}
