// Stand-in for Samsung Pass's Spass (Samsung Pass SDK, not served by any registry): the entry point that
// checks the SDK works on this device and which features it has. Samsung Pass is a feature of Samsung
// devices' fingerprint hardware; this host has none, so no feature is enabled.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

public class Spass {

    private boolean initialized;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!SsdkVendorCheck.isSamsungDevice()) {
            throw new SsdkUnsupportedException("This is not a Samsung device.", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
        initialized = true;
    }

    public boolean isFeatureEnabled(int type) {
        if (!initialized) {
            throw new IllegalStateException("Spass is not initialized.");
        }
        return false;
    }
}
