package com.renrilor.south.florida.mobile.campuslife.common.model;

/**
 * Whether the user's courses are in memory (MenuCache).
 */
public class CourseData {

    private CourseData() {
    }

    public static boolean isCached() {
        // Reads memory only; nothing is loaded here.
        return !MenuCache.isCacheEmpty();
    }
}
