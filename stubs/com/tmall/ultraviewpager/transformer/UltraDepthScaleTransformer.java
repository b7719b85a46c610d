// Stand-in for UltraViewPager's UltraDepthScaleTransformer (com.tmall.ultraviewpager, not served by the
// registry): pages shrink and fade as they move away from the centre, so the side pages look set back.
package com.tmall.ultraviewpager.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class UltraDepthScaleTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.8f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
