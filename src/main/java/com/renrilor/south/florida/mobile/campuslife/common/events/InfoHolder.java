/*
 * Holds one Courses.CourseEntry in a final field set at construction.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

import com.c.a.courses.Courses;

public class InfoHolder {
    public final Courses.CourseEntry info;

    public InfoHolder(Courses.CourseEntry info) {
        this.info = info;
    }
}
