/*
 * Rebuilds the home screen module list and picks which home module to open. reloadConfig clears
 * two cached records in PushNotificationStateStore. When module settings exist, it regroups
 * modules through HomeModuleManager; otherwise it first rebuilds ModuleConfig from the stored
 * config string through ConfigLoadTask and retries. loadHomeModule runs that reload and returns
 * the plist default home once after the changed flag is set, and the user's default home
 * otherwise.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.Payload;
import com.campus.app.modules.WebModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;

public class HomeModuleTask extends ProgressTask {

    static int defaultModuleId = 103;

    /**
     * Versions without a case fall back to a numbered title, e.g. 110 gives "Web Module 110".
     */
    static String getModuleTitle(WebModuleConfig entry) {
        switch (entry.getVersion()) {
            case 101:
                return "Facebook";
            case 102:
                return "Twitter";
            case 103:
                return "Library";
            case 104:
                return "Bus Schedule";
            case 105:
                return "Bill Pay";
            case 106:
                return "Financial Aid";
            case 107:
                return "Holds";
            case 108:
                return "Banner Enrollment";
            case 109:
                return "Admittedly";
            case 111:
                return "Campus Job";
            default:
                return "Web Module " + entry.getVersion();
        }
    }

    /**
     * Re-load home screen modules configuration from Plist config payload
     */
    public static void reloadConfig() {
        PushNotificationStateStore.coursesModuleRecord = null;
        PushNotificationStateStore.directoryModuleRecord = null;

        if (ModuleConfig.moduleSettings != null) {
            // Module settings are loaded: rebuild the home screen modules
            HomeModuleManager.saveLocalIconModules(HomeModuleManager.getDirectoryModules());
            HomeModuleManager.groupModules(HomeModuleManager.loadCustomModules());
        } else {
            String config = PushNotificationStateStore.getStoredValue("com.dub.app.config");
            Payload payload = ConfigLoadTask.parseConfig(config);
            ConfigLoadTask.applyConfig(payload);
            // applyConfig always assigns a new HomeModule to moduleSettings, so the retry takes
            // the first branch and the recursion is at most one level deep.
            if (ModuleConfig.moduleSettings != null) {
                reloadConfig();
            }
        }
    }

    /**
     * Re-loads home screen modules configuration
     *
     * @return home screen key
     */
    protected String loadHomeModule(Void... params) {
        reloadConfig();

        String defaultHomeModuleChanged = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.default_home_module_changed");

        // Compared case-insensitively; the flag is reset before returning, so the plist home is
        // returned only once each time the flag is set.
        if ("true".equalsIgnoreCase(defaultHomeModuleChanged)) {
            PropertyStore.getInstance().setProperty("com.dub.app.vanilla.default_home_module_changed", "false");
            // This action will occur only once, the flag is reset above.
            return HomeModuleManager.getDefaultPlistHome();
        } else {
            return HomeModuleManager.getDefaultUserHome();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadHomeModule();
    }
}
