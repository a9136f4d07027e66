// Stand-in for the ad hooks that FoldersFrag calls around its creation (h, g) and on resume (j). The
// ad services are not rebuilt here: offline the hooks have nothing to show and do nothing.
package c.b.a;

import android.app.Activity;

public class a_2 {
    public static void h(Activity activity) {
    }

    public static void g(Activity activity) {
    }

    public static void j(Activity activity) {
    }
}
