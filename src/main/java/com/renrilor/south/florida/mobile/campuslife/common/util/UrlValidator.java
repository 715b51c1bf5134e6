package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;

/**
 * URL checks shared by the screens that load campus data.
 */
public class UrlValidator {

    private UrlValidator() {
    }

    /**
     * True for a whole http or https URL.
     */
    public static boolean isValidUrl(String url) {
        // Same result as CoursesScreen.isValidUrl; this class adds no checks of its own.
        return CoursesScreen.isValidUrl(url);
    }

    /**
     * True when the maps module settings hold a valid buildings URL.
     */
    public static boolean hasBuildingsUrl() {
        return CoursesScreen.hasBuildingsUrl();
    }
}
