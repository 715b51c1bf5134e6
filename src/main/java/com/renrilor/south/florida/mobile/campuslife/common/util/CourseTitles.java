package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.c.a.courses.Courses;
import com.c.a.util.CommonUtils;

/**
 * The title a course is shown under: "course name - section title", or the section title alone
 * when the course has no name.
 */
public class CourseTitles {

    private CourseTitles() {
    }

    public static String getCourseTitle(Courses.CourseEntry entry) {
        String courseName = entry.getCourseName();
        String sectionTitle = entry.getSectionTitle();
        if (CommonUtils.isBlank(courseName)) {
            // Returns null when the course has no name and the section title is null.
            return sectionTitle;
        }
        // A null section title gives e.g. "Biology - ".
        return courseName + " - " + (sectionTitle == null ? "" : sectionTitle);
    }
}
