// Stand-in for the ad service's request builder: i(id) names a test device.
package c.d.b.a.g.a;

import java.util.LinkedHashSet;
import java.util.Set;

public class qs2 {
    final Set<String> testDevices = new LinkedHashSet<>();

    public void i(String deviceId) {
        testDevices.add(deviceId);
    }
}
