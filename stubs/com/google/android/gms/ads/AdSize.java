// Stand-in for the ad service's banner size, which is not rebuilt here:
// getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width) is the adaptive size for a width in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public final int width;

    private AdSize(int width) {
        this.width = width;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Ignores the context and computes no height, unlike the real SDK.
        return new AdSize(width);
    }
}
