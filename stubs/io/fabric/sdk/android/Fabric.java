// Stand-in for Fabric (io.fabric.sdk:fabric), the crash-reporting SDK's start-up: it keeps the kits
// handed to it, once. There is no reporting service here, so nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static Fabric singleton;

    private final Crashlytics[] kits;

    private Fabric(Crashlytics[] kits) {
        this.kits = kits;
    }

    /**
     * The kits are only kept, never started; later calls return the first instance and ignore
     * their kits, as Fabric does.
     */
    public static Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
