/*
 * Provides screens with a fingerprint-login button whose visibility follows configuration and
 * stored state. bindFingerprintButton first wipes stored fingerprint data when no sensor is
 * usable, then shows the button only when biometric login is enabled, the device is on API 23 or
 * later and no SSO URL is set. onResume can only hide it further, based on that flag and a failure
 * counter in the default preferences that onCreate opens.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

public class FingerPrintAbstractActivity extends AbstractScreen
{
    private SharedPreferences prefs;
    private boolean fingerprintEnabled;
    private View fingerprintButton;

    private void updateButtonVisibility()
    {
        if (fingerprintButton == null)
        {
            return;
        }
        // The button disappears from the third recorded failure on, a count above 2; this method
        // never makes it visible again.
        if (!fingerprintEnabled || prefs.getInt("key_fingerprint_failure", 0) > 2)
        {
            fingerprintButton.setVisibility(View.GONE);
        }
    }

    /**
     * screen must also implement View.OnClickListener, or the cast fails with ClassCastException.
     */
    void bindFingerprintButton(Activity screen, View button)
    {
        clearStaleFingerprintPrefs(screen);
        fingerprintButton = button;
        String ssoUrl = ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl");
        String enableFingerprint = ModuleConfig.autoLogoutSettings.getResource().getString("enableBiometricLogin");
        fingerprintEnabled = !CommonUtils.isBlank(enableFingerprint) &&
                enableFingerprint.equalsIgnoreCase("true") &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // A non-blank ssoUrl hides the button even when fingerprint login is enabled.
        button.setVisibility(!CommonUtils.isBlank(ssoUrl) || !fingerprintEnabled
                ? View.GONE : View.VISIBLE);
        button.setOnClickListener((View.OnClickListener) screen);
    }

    // Drops stored fingerprint data when no fingerprint sensor can be used
    protected boolean clearStaleFingerprintPrefs(Context context)
    {
        // Below API 23 nothing is removed and true is returned; false means both sensor checks
        // failed and the five fingerprint entries were deleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!FingerPrintActivity.isSamsungFingerprintAvailable(context) &&
                    !FingerPrintActivity.isFingerprintHardwareAvailable(context))
            {
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(context).edit();
                editor.remove("key_fingerprint_enabled");
                editor.remove("key_fingerprint_failure");
                editor.remove("key_finger_print_login");
                editor.remove("com.dub.app.auth_name_finger");
                editor.remove("com.dub.app.auth_password_finger");
                editor.apply();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateButtonVisibility();
    }
}
