package com.renrilor.south.florida.mobile.campuslife;

import com.c.a.courses.PlistDict;

/**
 * The buildings settings ("buildingsUrl") live in the maps module's settings.
 */
public class BuildingsConfig {

    /** The maps module settings, or null when no config with a maps module is loaded. */
    public static PlistDict getInstance() {
        // This stays null until ConfigLoadTask.applyConfig sets mapSettings.
        return (ModuleConfig.mapSettings == null) ? null : ModuleConfig.mapSettings.getResource();
    }
}
