/*
 * ViewPager calls transformPage for each visible page while it scrolls. Position 0 is the centre
 * and ±1 is one full page to either side. The page's scale, sideways shift and opacity are all
 * derived from that one number.
 */
package com.soldavan.adhawk.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Zoom-out page transform: a page shrinks (down to MIN_SCALE) and fades (down to MIN_ALPHA) as it
 * moves away from the centre; pages further than one page away are hidden.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // Pages more than one page away only get alpha 0; their scale and translation keep
        // whatever the last in-range call set.
        if (position < -1 || position > 1) {
            // Off screen to the left or right
            view.setAlpha(0);
        } else {
            // Position -1 to 1: shrink toward MIN_SCALE as the page leaves the centre
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // The margins are the space freed by scaling: at position 0.5 on a 1000 × 1600 px page
            // the scale is 0.85, which gives a 75 px horizontal and a 120 px vertical margin.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                // In that example a page to the right is moved by -75 + 60 = -15 px, back toward
                // the centre.
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade in step with the scale: MIN_SCALE gives MIN_ALPHA, full size gives 1
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
