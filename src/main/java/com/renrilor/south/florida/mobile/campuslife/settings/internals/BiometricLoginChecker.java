/*
 * Decides from module configuration whether the biometric login settings row should appear.
 * Separately, it asks FingerPrintActivity's static checks whether the device reports standard or
 * Samsung fingerprint hardware.
 */
package com.renrilor.south.florida.mobile.campuslife.settings.internals;

import android.app.Activity;
import android.os.Build;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FingerPrintActivity;

public class BiometricLoginChecker {
    private Activity activity;

    public BiometricLoginChecker(Activity activity) {
        this.activity = activity;
    }

    private boolean meetsBiometricRequirements() {
        String ssoUrl = ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl");
        String enableFingerprintVal = ModuleConfig.autoLogoutSettings.getResource().getString("enableBiometricLogin");
        // Requires enableBiometricLogin to be the text true in any letter case and the device to
        // run API level 23 (M) or later; any other value, including blank, turns it off.
        boolean enableFingerprintPrint = !CommonUtils.isBlank(enableFingerprintVal) &&
                enableFingerprintVal.equalsIgnoreCase("true") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // A configured ssoUrl disables biometric login, so it wins even over enableBiometricLogin
        // set to true.
        return CommonUtils.isBlank(ssoUrl) && enableFingerprintPrint;
    }


    public boolean isBiometricLoginAvailable() {
        return meetsBiometricRequirements();
    }

    public boolean hasFingerPrintSetup() {
        final boolean isFingerprintAvailable = FingerPrintActivity.isFingerprintHardwareAvailable(activity);
        final boolean isSamsungFingerprintAvailable = FingerPrintActivity.isSamsungFingerprintAvailable(activity);
        // Either the standard check or the Samsung check passing is enough.
        return isFingerprintAvailable || isSamsungFingerprintAvailable;
    }

}
