// Stand-in for the Samsung SDK's SsdkVendorCheck (Samsung Pass SDK, not served by any registry): tells
// whether the device is made by Samsung.
package com.samsung.android.sdk;

import android.os.Build;

public final class SsdkVendorCheck {

    private SsdkVendorCheck() {
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) || "samsung".equalsIgnoreCase(Build.BRAND);
    }
}
