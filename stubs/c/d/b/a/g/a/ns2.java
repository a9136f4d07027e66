// Stand-in for the ad service's request, built from a qs2.
package c.d.b.a.g.a;

import java.util.LinkedHashSet;
import java.util.Set;

public class ns2 {
    public final Set<String> testDevices;

    public ns2(qs2 builder) {
        testDevices = new LinkedHashSet<>(builder.testDevices);
    }
}
