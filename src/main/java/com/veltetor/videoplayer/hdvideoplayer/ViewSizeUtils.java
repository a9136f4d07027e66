/*
 * Converts design pixels into this screen's pixels by scaling each axis on its own, then writes
 * the result into the view's existing layout params.
 */
package com.veltetor.videoplayer.hdvideoplayer;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes views from a 1080 x 1920 px design, so a dialog drawn 939 px wide there takes the same
 * share of any screen.
 */
public class ViewSizeUtils {
    private static final float DESIGN_WIDTH = 1080f;
    private static final float DESIGN_HEIGHT = 1920f;

    /**
     * Gives the view width x height design pixels, scaled to this screen. With sameRatio the height
     * follows the width's scale, keeping the design's shape; else it scales with the screen height.
     */
    public static void setSize(View view, int width, int height, boolean sameRatio) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        float widthScale = metrics.widthPixels / DESIGN_WIDTH;
        float heightScale = sameRatio ? widthScale : metrics.heightPixels / DESIGN_HEIGHT;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Example: on a 720 x 1280 screen both scales are 2/3, so 939 x 562 becomes 626 x 375
        // after rounding; the view must already have layout params.
        params.width = Math.round(width * widthScale);
        params.height = Math.round(height * heightScale);
        view.setLayoutParams(params);
    }
}
