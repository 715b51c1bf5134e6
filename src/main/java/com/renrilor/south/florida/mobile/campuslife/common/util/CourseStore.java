package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.content.Context;

import com.c.a.courses.Courses;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;

import java.util.Map;
import java.util.TreeSet;

/**
 * The courses known to the app, keyed as in MenuCache.
 */
public class CourseStore {

    private CourseStore() {
    }

    /**
     * A copy of the cached course map; the sets in it are shared with the cache.
     */
    public static Map<String, TreeSet<Courses.CourseEntry>> getCourses(Context context) {
        // Adding or removing keys in the result leaves the cache alone. Changing a set in it
        // changes the cache's set.
        return MenuCache.copyCache();
    }
}
