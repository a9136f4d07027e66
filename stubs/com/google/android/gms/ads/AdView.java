// Stand-in for the ad service's banner view, which is not rebuilt here: offline it shows no ad. It keeps
// the unit and size that the app sets and the request that it is asked to load.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import c.d.b.a.a.f;
import c.d.b.a.g.a.ns2;

public class AdView extends FrameLayout {
    // Loads the banner's requests.
    public final Loader j = new Loader();
    public String adUnitId;
    public f adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(f adSize) {
        this.adSize = adSize;
    }

    public static class Loader {
        public ns2 request;

        public void x(ns2 request) {
            this.request = request;
        }
    }
}
