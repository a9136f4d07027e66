// Stand-in for the native banner ad loader, which is not rebuilt here: offline there is no ad, so
// A(activity, container) leaves the container empty.
package c.d.b.b.b;

import android.app.Activity;

import com.facebook.ads.NativeAdLayout;

public class b_2 {
    public static void A(Activity activity, NativeAdLayout container) {
    }
}
