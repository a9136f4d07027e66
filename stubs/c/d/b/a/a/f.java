// Stand-in for the ad service's banner size: a(context, width) is the adaptive size for a width in dp.
package c.d.b.a.a;

import android.content.Context;

public class f {
    public final int width;

    private f(int width) {
        this.width = width;
    }

    public static f a(Context context, int width) {
        return new f(width);
    }
}
