/*
 * Snapshot of one feed load: the notifications, course entries grouped per key in sorted sets, and
 * labelled pairs per key. The references are final, though the collections themselves are whatever
 * the caller passed in.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.model;

import android.support.v4.util.Pair;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;
import com.c.a.courses.Courses;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class FeedState {
    /**
     * Built from empty collections; PhoneBaseFeedPresenter seeds its section builder with it
     * before any load.
     */
    public static final FeedState EMPTY = new FeedState(Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap());

    public final List<Notification> notifications;
    public final Map<String, TreeSet<Courses.CourseEntry>> entriesByKey;
    public final Map<String, List<Pair<Integer, String>>> labelsByKey;

    public FeedState(List<Notification> notifications, Map<String, TreeSet<Courses.CourseEntry>> entriesByKey, Map<String, List<Pair<Integer, String>>> labelsByKey) {
        this.notifications = notifications;
        this.entriesByKey = entriesByKey;
        this.labelsByKey = labelsByKey;
    }
}
