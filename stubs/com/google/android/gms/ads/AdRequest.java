// Stand-in for the ad service's request and its builder, which are not rebuilt here: the request keeps
// the test devices that the builder names.
package com.google.android.gms.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
    /**
     * Only this stub exposes the test devices; the real AdRequest has no such field.
     */
    public final Set<String> testDevices;

    private AdRequest(Builder builder) {
        testDevices = new LinkedHashSet<>(builder.testDevices);
    }

    public static class Builder {
        private final Set<String> testDevices = new LinkedHashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
