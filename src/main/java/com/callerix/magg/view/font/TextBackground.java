/*
 * Colours a text view from one chosen colour and a flag. Without the flag, apply puts the colour
 * on the text and restores the caller's plain background. With it, the colour fills a rounded
 * GradientDrawable and the text turns black or white according to the colour's luminance.
 */
package com.callerix.magg.view.font;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

/**
 * The text background of the editors' text views: with it on, the chosen colour fills a rounded
 * box and the text turns black or white, whichever reads better on it.
 */
final class TextBackground {
    /**
     * Corner radius in dp, turned into pixels for the current screen in apply; on an xhdpi screen
     * (density 2) it becomes 8 px.
     */
    private static final float CORNER_RADIUS_DP = 4f;

    private TextBackground() {
    }

    /**
     * Paints view in the chosen colour: as its text, or as a rounded box behind black or white
     * text. Without a background the view gets plainBackground back.
     */
    static void apply(TextView view, int chosenColor, boolean hasBackground, Drawable plainBackground) {
        if (!hasBackground) {
            view.setTextColor(ColorStateList.valueOf(chosenColor));
            view.setBackground(plainBackground);
            return;
        }
        // Luminance runs from 0 for black to 1 for white, and anything above a half gets black
        // text: white (1.0) gets black text, while pure blue (about 0.07) gets white text.
        boolean light = ColorUtils.calculateLuminance(chosenColor) > 0.5;
        view.setTextColor(ColorStateList.valueOf(light ? Color.BLACK : Color.WHITE));
        GradientDrawable box = new GradientDrawable();
        box.setColor(chosenColor);
        box.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DP,
                view.getResources().getDisplayMetrics()));
        view.setBackground(box);
    }
}
