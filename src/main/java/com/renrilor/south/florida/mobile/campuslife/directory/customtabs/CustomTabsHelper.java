/*
 * Chooses the browser package that will host Custom Tabs. It asks the package manager which apps
 * open web links, then keeps those that also offer the Custom Tabs connection service. The pick is
 * held in a static field once one is found.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the browser package whose Custom Tabs service CustomTabsManager binds to.
 */
public class CustomTabsHelper {
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
    private static final String[] CHROME_PACKAGES = {
            "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.google.android.apps.chrome"};

    /**
     * Static, so every caller shares the pick for the life of the process; it is set only when a
     * package was found, so a null result is looked up again on the next call.
     */
    private static String packageNameToUse;

    /**
     * The default browser when it supports Custom Tabs, else a Chrome build, else any browser with
     * a Custom Tabs service. Null when no installed browser has one. The choice is kept once made.
     */
    public static String getPackageName(Context context) {
        if (packageNameToUse != null) {
            return packageNameToUse;
        }

        PackageManager pm = context.getPackageManager();
        // Any http URL works here; it only asks which apps handle web links.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
        String defaultViewHandlerPackageName = null;
        if (defaultViewHandlerInfo != null && defaultViewHandlerInfo.activityInfo != null) {
            defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
        }

        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(activityIntent, 0)) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A package counts only if it also answers the Custom Tabs service action within the
            // same package.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        if (packagesSupportingCustomTabs.isEmpty()) {
            return null;
        }

        if (defaultViewHandlerPackageName != null && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
            packageNameToUse = defaultViewHandlerPackageName;
        } else {
            // The array order sets the priority: the stable build first, then beta and dev.
            for (String chromePackage : CHROME_PACKAGES) {
                if (packagesSupportingCustomTabs.contains(chromePackage)) {
                    packageNameToUse = chromePackage;
                    break;
                }
            }
            if (packageNameToUse == null) {
                // Falls back to the first supporting package in the order queryIntentActivities
                // returned.
                packageNameToUse = packagesSupportingCustomTabs.get(0);
            }
        }
        return packageNameToUse;
    }
}
