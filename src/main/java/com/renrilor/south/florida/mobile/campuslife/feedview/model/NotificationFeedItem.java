/*
 * Menu row holding one course entry; its constructor sets an empty label, and the row reports kind
 * 13.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.model;

import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.c.a.courses.Courses;

public class NotificationFeedItem extends MenuItem2 {

    public final Courses.CourseEntry courseEntry;

    public NotificationFeedItem(Courses.CourseEntry courseEntry) {
        this.label = "";
        this.courseEntry = courseEntry;
    }

    @Override
    public int getKind() {
        return 13;
    }
}
