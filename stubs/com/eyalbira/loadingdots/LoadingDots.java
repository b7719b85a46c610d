// Stand-in for LoadingDots (com.eyalbira.loadingdots, not served by the registry): the app only shows and
// hides it, so it is a plain view that draws three dots across its middle.
package com.eyalbira.loadingdots;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LoadingDots extends View {
    private static final int DOTS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoadingDots(Context context) {
        this(context, null);
    }

    public LoadingDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = (float) getWidth() / DOTS;
        float radius = Math.min(step, getHeight()) / 4f;
        for (int i = 0; i < DOTS; i++) {
            canvas.drawCircle(step * (i + 0.5f), getHeight() / 2f, radius, paint);
        }
    }
}
