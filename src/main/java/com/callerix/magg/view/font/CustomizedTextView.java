/*
 * A text view that records the font file name and the colour the editor chose. Neither can be read
 * back from the view: a Typeface does not keep its file name, and with a background the drawn
 * colour differs. setFont stores the name, setTextColor stores the colour, and every colour change
 * goes through TextBackground.apply.
 */
package com.callerix.magg.view.font;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;

import androidx.fragment.app.Fragment;

/**
 * The text of a CustomizedTextLayout. It remembers the font file (one of Font.FONT_LIST, loaded from
 * assets/fonts) and the colour chosen in the editor, and can switch a text background on and off.
 */
public class CustomizedTextView extends androidx.appcompat.widget.AppCompatTextView {
    /**
     * Whether the chosen colour fills the background. The editors copy it to their edit text.
     */
    public boolean hasBackground = false;

    private String currentFont;
    private int currentColor;

    public CustomizedTextView(Activity activity, Fragment fragment, Context context) {
        super(context);
        // Starts from the theme's text colour, so getCurrentColor is valid before any
        // setTextColor. currentFont stays null until setFont is called.
        currentColor = getCurrentTextColor();
    }

    public void setFont(String fontFileName) {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontFileName));
        // Stored only after createFromAsset succeeds, so a missing font file leaves the previous
        // name in place.
        currentFont = fontFileName;
    }

    public String getCurrentFont() {
        return currentFont;
    }

    /**
     * The colour chosen for this text. With a background on, the text itself is drawn in black or
     * white on that colour.
     */
    public int getCurrentColor() {
        return currentColor;
    }

    @Override
    public void setTextColor(int color) {
        currentColor = color;
        applyColors();
    }

    public void switchTextBackground() {
        hasBackground = !hasBackground;
        // Toggles rather than sets, so a second call restores the earlier look.
        applyColors();
    }

    private void applyColors() {
        // Passes null where CustomizedEditText passes its original background.
        TextBackground.apply(this, currentColor, hasBackground, null);
    }
}
