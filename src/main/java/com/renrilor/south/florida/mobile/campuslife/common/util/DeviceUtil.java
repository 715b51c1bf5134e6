/*
 * Reports whether the app is running on a television by asking the UI mode service of the context
 * that Main.getAppContext() returns.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.renrilor.south.florida.mobile.campuslife.directory.Main;

public class DeviceUtil {

    private DeviceUtil() {
    }

    public static boolean isTvDevice() {
        UiModeManager uiModeManager = (UiModeManager) Main.getAppContext().getSystemService(Context.UI_MODE_SERVICE);
        // If the service is missing, the device counts as not a television.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
