package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;

/**
 * Looks up the configured modules.
 */
public class ModuleRegistry {

    private ModuleRegistry() {
    }

    /**
     * The directory module whose tracker (or module name) is the given track, or null.
     */
    public static DirectoryItem findByTrack(String track) {
        // This class does no matching of its own; null handling follows HomeModuleManager.
        return HomeModuleManager.findDirectoryModule(track);
    }
}
