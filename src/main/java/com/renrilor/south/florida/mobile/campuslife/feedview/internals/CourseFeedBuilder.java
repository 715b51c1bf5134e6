package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.content.Context;

import com.c.a.courses.Courses;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.CourseSelectionItem;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.NotificationFeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Builds the course update rows of the feed: one selectable group per course entry that carries a
 * "message", holding that entry's row, leaving out updates the user deleted.
 */
public class CourseFeedBuilder {

    private final List<CourseSelectionItem> courseItems = new ArrayList<>();

    public CourseFeedBuilder(Map<String, TreeSet<Courses.CourseEntry>> entriesByKey, Context context) {
        // A null map leaves no groups, so getCount is 0.
        if (entriesByKey == null) return;
        for (TreeSet<Courses.CourseEntry> entries : entriesByKey.values()) {
            for (Courses.CourseEntry entry : entries) {
                // isDeleted reloads and parses the stored key list for every entry checked.
                if (CommonUtils.isBlank(entry.getString("message")) || DeletedCoursesStore.isDeleted(entry)) {
                    continue;
                }
                // Each group holds exactly one NotificationFeedItem. DeletedCoursesStore finds the
                // entry to delete through that child.
                CourseSelectionItem item = new CourseSelectionItem(Collections.singletonList(new NotificationFeedItem(entry)));
                item.label = entry.getSectionTitle();
                // The group header binds only hidden items; visible shows the course row below it.
                item.hidden = true;
                item.visible = true;
                courseItems.add(item);
            }
        }
    }

    public List<CourseSelectionItem> getCourseItems() {
        // This is the builder's own list, not a copy.
        return courseItems;
    }

    public int getCount() {
        return courseItems.size();
    }

    /**
     * Turns the selection marks of the course groups on or off (selection mode).
     */
    public void setAllHighlighted(boolean highlighted) {
        for (CourseSelectionItem item : courseItems) {
            // The selection mark is kept in the expanded flag.
            item.expanded = highlighted;
        }
    }

    /**
     * Adds every course group to the pending selection, or removes every one.
     */
    public void updateAllPending(boolean pending) {
        // Pending items sit in a set, so adding an already pending group again changes nothing.
        for (CourseSelectionItem item : courseItems) {
            if (pending) {
                DeletedCoursesStore.addPendingItem(item);
            } else {
                DeletedCoursesStore.removePendingItem(item);
            }
        }
    }
}
