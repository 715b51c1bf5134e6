/*
 * Computes badge counts for the app's home screen and course lists. An item counts as new when its
 * key is absent from the viewed map (and, on most paths, the deleted map) in
 * PushNotificationStateStore. Per-course counts first read the comma-separated key lists cached in
 * PropertyStore. When no list is cached, they fall back to in-memory caches in
 * PushNotificationStateStore, and the -1 return of countNewKeysInList selects that fallback. Each
 * per-type count is gated by a "…visible" flag in the calendar settings resource. The class also
 * keeps push-notification counters as decimal strings in PropertyStore and turns them into
 * percentages.
 */
package com.renrilor.south.florida.mobile.campuslife;

import android.content.Context;

import com.campus.app.core.DateParser;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.Assignments;
import com.c.a.courses.Courses;
import com.c.a.courses.Discussions;
import com.c.a.courses.Feed;
import com.c.a.courses.GradeList;
import com.c.a.courses.PlistDict;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.List;
import java.util.Map;

/**
 * Used to count badge.
 * New keys are read from the cache ("assignmentKeys_" + courseId, "gradeKeys_" + courseId, "discussionKeys_" + courseId)
 * and counted when they are not viewed.
 */
public class NotificationCounter {

    /**
     * Counts queued notifications not yet viewed or deleted.
     */
    public static int countNewItems(Context context) {
        int count = 0;
        // With both maps empty, every queued item counts, including ones with a blank key; once
        // either map has an entry, blank-key items are skipped.
        if (PushNotificationStateStore.getViewedMapNotifications(context).size() == 0 &&
                PushNotificationStateStore.getDeletedMapNotifications(context).size() == 0) {
            count = ActionQueue.size();
            return count;
        }
        for (final NotificationList.Notification notification : ActionQueue.snapshot()) {
            String asset = notification.getUniqueKey();
            if (!CommonUtils.isBlank(asset) &&
                    !PushNotificationStateStore.getViewedMapNotifications(context).containsKey(asset) &&
                    !PushNotificationStateStore.getDeletedMapNotifications(context).containsKey(asset))
                count++;
        }
        return count;
    }

    /**
     * Returns the new items count for course
     */
    public static  int countNewItemsForCourse(String courseId, Context context) {
        int count = 0;
        count += countNewAssignments(courseId, context);
        count += countNewGrades(courseId, context);
        // In edit mode, discussions are counted from loaded discussion results; otherwise they are
        // counted from the discussion feed arrays.
        count += PushNotificationStateStore.isEditMode ? countNewDiscussionTopics(courseId, context) : countNewDiscussions(courseId, context);
        count += countNewAnnouncements(courseId, context);
        return count;
    }

    // returns -1 when no keys are cached for the course
    private static int countNewKeysInList(String keyPrefix, String courseId, Context context) {
        // Trace: with a cached value "a,b,c" and "b" in the viewed map, this returns 2. Duplicate
        // keys in the string are counted once each time they appear. This path checks only the
        // viewed map, not the deleted map.
        int count = 0;
        String assignmentKeys = PropertyStore.getInstance().getProperty(keyPrefix + courseId);
        if (!CommonUtils.isBlank(assignmentKeys)) {
            String[] array = assignmentKeys.split(",");
            Map<String, String> map = PushNotificationStateStore.getViewedMapNotifications(context);
            for (String key : array) {
                if (key != null && !map.containsKey(key))
                    count++;
            }
            if (count < 0)
                count = 0;
        } else
            count = -1;
        return count;
    }

    /**
     * Returns null when the user is not logged in or no term keys exist.
     */
    public static String findCurrentTermCourse() {
        if (!CommonUtil.isLoggedIn())
            return null;

        String termKey = null;

        long now = CommonUtils.utcMidnightMillis();
        List<String> keys = MenuCache.listKeys();
        for (String key : keys) {
            List<Courses.CourseEntry> list = MenuCache.getEntries(key);
            if (list == null || list.isEmpty())
                continue;
            // Only the first course in each term is checked, and its section term dates stand for
            // the whole term.
            Courses.CourseEntry entry = list.get(0);
            long start = DateParser.parseMillis(entry.getString("SectionTermStartDate"));
            long end = DateParser.parseMillis(entry.getString("SectionTermEndDate"));
            // A term is current when today falls between its start and end dates, or when it has
            // started and its end date parses to 0. The first match in key order wins.
            if ((start <= now && end >= now) || (start <= now && end == 0)) {
                termKey = key;
                break;
            }
        }
        if (termKey == null && !keys.isEmpty()) {
            // If no term is current, the keys are sorted with SectionTermComparator and the last
            // one is taken.
            ListSorter.sortWith(keys, new SortUtils.SectionTermComparator());
            termKey = keys.get(keys.size() - 1);
        }
        return termKey;
    }

    /**
     * Removes the assignment, discussion and grade key lists for every cached section, so the next
     * counts use the in-memory fallbacks. Announcement counts do not use these lists.
     */
    public static void clearCachedKeys() {
        if (MenuCache.isCacheEmpty())
            return;

        final List<String> keys = MenuCache.listKeys();
        for (String key : keys) {
            final List<Courses.CourseEntry> list = MenuCache.getEntries(key);
            if (list == null)
                continue;
            for (Courses.CourseEntry entry : list) {
                String courseId = entry.getSectionId();
                PropertyStore.getInstance().removeProperty("assignmentKeys_" + courseId);
                PropertyStore.getInstance().removeProperty("discussionKeys_" + courseId);
                PropertyStore.getInstance().removeProperty("gradeKeys_" + courseId);
            }
        }
    }

    /**
     * Walks the post tree depth-first, adding each post's uniqueId and then its replies' ids.
     * Trace: null keys, posts A (with reply B) and C give "A,B,C". A discussion with no posts
     * returns keys unchanged, or "" when keys was null.
     */
    public static String appendUniqueIds(Discussions.Discussion discussion, String keys) {
        if (keys == null)
            keys = "";
        final Discussions.Discussion[] posts = discussion.getPosts();
        if (posts == null || posts.length <= 0)
            return keys;
        for (int i = 0; i < posts.length; i++) {
            final String uniqueId = posts[i].getString("uniqueId");
            keys = appendIfAbsent(uniqueId, keys);
            keys = appendUniqueIds(posts[i], keys);
        }
        return keys;
    }

    /**
     * Blank keys are ignored. The first key added to an empty list becomes the whole list, with no
     * leading comma.
     */
    private static String appendIfAbsent(String key, String keys) {
        if (CommonUtils.isBlank(key))
            return keys;
        if (CommonUtils.isBlank(keys))
            return key;
        if (!keys.contains(key))
            keys = keys + "," + key;
        return keys;
    }

    private static boolean isTrue(String strValue) {
        // Only the exact lowercase string "true" enables a flag; "TRUE", "1" or null all mean
        // false.
        return "true".equals(strValue);
    }

    public static boolean isGradesVisible() {
        boolean isVisible = false;
        // A missing calendar settings resource hides grades. The other three visibility checks
        // below follow the same rule for their own flag.
        PlistDict calendarEntry = ModuleConfig.calendarSettings.getResource();
        if (calendarEntry != null && isTrue(calendarEntry.getString("gradesvisible")))
            isVisible = true;
        return isVisible;
    }

    public static boolean isDiscussionsVisible() {
        boolean isVisible = false;
        PlistDict calendarEntry = ModuleConfig.calendarSettings.getResource();
        if (calendarEntry != null && isTrue(calendarEntry.getString("discussionsvisible")))
            isVisible = true;
        return isVisible;
    }

    public static boolean isAssignmentsVisible() {
        boolean isVisible = false;
        PlistDict calendarEntry = ModuleConfig.calendarSettings.getResource();
        if (calendarEntry != null && isTrue(calendarEntry.getString("assignmentsvisible")))
            isVisible = true;
        return isVisible;
    }

    public static boolean isAnnouncementsVisible() {
        boolean isVisible = false;
        PlistDict calendarEntry = ModuleConfig.calendarSettings.getResource();
        if (calendarEntry != null && isTrue(calendarEntry.getString("announcementsvisible")))
            isVisible = true;
        return isVisible;
    }

    /**
     * A missing value reads as 0. A non-numeric value is logged and also reads as 0.
     */
    public static int getPushCount(Context context) {
        int count = 0;
        try {
            String countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.push_count_notifications");
            if (CommonUtils.isBlank(countStr))
                count = 0;
            else
                count = Integer.parseInt(countStr);
        } catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    /**
     * The counter is read, incremented and written back as a string. A non-numeric stored value is
     * logged and nothing is written, so the counter stays stuck at that value.
     */
    public synchronized static void incrementPushCount(Context context) {
        int count = 0;
        try {
            String countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.push_count_notifications");
            if (CommonUtils.isBlank(countStr))
                count = 0;
            else
                count = Integer.parseInt(countStr);
            count++;
            PropertyStore.getInstance().setProperty("com.dub.app.vanilla.push_count_notifications", Integer.toString(count));
        } catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Same read-increment-write as incrementPushCount, but on the open counter and without
     * synchronization.
     */
    static void incrementPushOpenCount(Context context) {
        int count = 0;
        try {
            String countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.push_open_count_notifications");
            if (CommonUtils.isBlank(countStr))
                count = 0;
            else
                count = Integer.parseInt(countStr);
            count++;
            PropertyStore.getInstance().setProperty("com.dub.app.vanilla.push_open_count_notifications", Integer.toString(count));
        } catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    public static int getPushOpenCount(Context context) {
        int count = 0;
        try {
            String countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.push_open_count_notifications");
            if (CommonUtils.isBlank(countStr))
                count = 0;
            else
                count = Integer.parseInt(countStr);
        } catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    public static String getDirectPushPercent(Context context) {
        String percentStr = null;
        int directCount = getPushDirectCount(context);
        int totalCount = getPushCount(context);

        // Direct pushes as a share of all pushes. Trace: 3 direct of 8 total gives 37.5, formatted
        // as "37.50%". A total of zero gives "0.00%". The format uses the default locale, so the
        // decimal separator can differ.
        final float percent = totalCount != 0 ? ((float) directCount * 100.0f) / (float) totalCount : 0;
        percentStr = String.format("%.2f%%", percent);
        return percentStr;
    }

    public static String getPushOpenPercent(Context context) {
        String percentStr = null;
        int directCount = getPushOpenCount(context);
        int totalCount = getPushCount(context);

        // Same formula with opened pushes as the numerator: 1 of 4 gives "25.00%".
        final float percent = totalCount != 0 ? ((float) directCount * 100.0f) / (float) totalCount : 0;
        percentStr = String.format("%.2f%%", percent);
        return percentStr;
    }

    public static int getPushDirectCount(Context context) {
        int count = 0;
        try {
            String countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.push_direct_count_notifications");
            if (CommonUtils.isBlank(countStr))
                count = 0;
            else
                count = Integer.parseInt(countStr);
        } catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    public static void incrementPushDirectCount(Context context) {
        int count = 0;
        try {
            String countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.push_direct_count_notifications");
            if (CommonUtils.isBlank(countStr))
                count = 0;
            else
                count = Integer.parseInt(countStr);
            count++;
            PropertyStore.getInstance().setProperty("com.dub.app.vanilla.push_direct_count_notifications", Integer.toString(count));
        } catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * A blank course id or hidden announcements give 0. Entries with a blank uniqueKey are never
     * counted.
     */
    public static int countNewAnnouncements(String courseId, Context context) {
        int count = 0;
        if (CommonUtils.isBlank(courseId))
            return 0;

        if (isAnnouncementsVisible()) {
            Map<String, Feed.FeedEntry[]> map = PushNotificationStateStore.announcementArrayCache;
            Feed.FeedEntry[] entries = map.get(courseId);
            if (entries != null) {
                for (final Feed.FeedEntry entry : entries) {
                    String key = entry.getString("uniqueKey");
                    if (!CommonUtils.isBlank(key) &&
                            !PushNotificationStateStore.getViewedMapNotifications(context).containsKey(key) &&
                            !PushNotificationStateStore.getDeletedMapNotifications(context).containsKey(key))
                        count++;
                }
            }
        }
        return count;
    }

    /**
     * Sums the full per-course count over every section of every term returned by
     * CoursesScreen.getUnsortedTermKeys; terms with no cached entries add nothing.
     */
    private static int countAllItems(Context context) {
        int count = 0;
        List<String> termsKeyList = CoursesScreen.getUnsortedTermKeys();
        for (String termKey : termsKeyList) {
            List<Courses.CourseEntry> entries = MenuCache.getEntries(termKey);
            if (entries != null) {
                for (Courses.CourseEntry entry : entries) {
                    count += countNewItemsForCourse(entry.getSectionId(), context);
                }
            }
        }
        return count;
    }

    public static int countAssignmentItems(Context context) {
        int count = 0;
        List<String> termsKeyList = CoursesScreen.getUnsortedTermKeys();
        for (String termKey : termsKeyList) {
            List<Courses.CourseEntry> entries = MenuCache.getEntries(termKey);
            if (entries != null) {
                for (Courses.CourseEntry entry : entries) {
                    count += countNewAssignments(entry.getSectionId(), context);
                }
            }
        }
        return count;
    }

    public static int countGradeItems(Context context) {
        int count = 0;
        List<String> termsKeyList = CoursesScreen.getUnsortedTermKeys();
        for (String termKey : termsKeyList) {
            List<Courses.CourseEntry> entries = MenuCache.getEntries(termKey);
            if (entries != null) {
                for (Courses.CourseEntry entry : entries) {
                    count += countNewGrades(entry.getSectionId(), context);
                }
            }
        }
        return count;
    }

    public static int countAnnouncementItems(Context context) {
        int count = 0;
        List<String> termsKeyList = CoursesScreen.getUnsortedTermKeys();
        for (String termKey : termsKeyList) {
            List<Courses.CourseEntry> entries = MenuCache.getEntries(termKey);
            if (entries != null) {
                for (Courses.CourseEntry entry : entries) {
                    count += countNewAnnouncements(entry.getSectionId(), context);
                }
            }
        }
        return count;
    }

    /**
     * Always uses the discussion-topic count, unlike countNewItemsForCourse, which switches on
     * edit mode.
     */
    public static int countDiscussionItems(Context context) {
        int count = 0;
        List<String> termsKeyList = CoursesScreen.getUnsortedTermKeys();
        for (String termKey : termsKeyList) {
            List<Courses.CourseEntry> entries = MenuCache.getEntries(termKey);
            if (entries != null) {
                for (Courses.CourseEntry entry : entries) {
                    count += countNewDiscussionTopics(entry.getSectionId(), context);
                }
            }
        }
        return count;
    }

    public static int countNewAssignments(String sectionId, Context context) {
        int count = 0;
        if (isAssignmentsVisible()) {
            // Trace when no key list is cached: -1 leads to the contentCache lookup. If that
            // result is missing or empty, count stays -1 and the final clamp returns 0.
            count = countNewKeysInList("assignmentKeys_", sectionId, context);
            if (count == -1) {
                Map<String, Assignments> map = PushNotificationStateStore.contentCache;
                Assignments result = map.get(sectionId);
                if (result != null && result.getAssignments().length > 0) {
                    count = 0;
                    for (final Assignments.Assignment entry : result.getAssignments()) {
                        String key = entry.getString("AssignmentKey");
                        if (!CommonUtils.isBlank(key) &&
                                !PushNotificationStateStore.getViewedMapNotifications(context).containsKey(key) &&
                                !PushNotificationStateStore.getDeletedMapNotifications(context).containsKey(key))
                            count++;
                    }
                }
            }
        }
        return count < 0 ? 0 : count;
    }

    public static int countNewDiscussions(String sectionId, Context context) {
        int count = 0;
        if (isDiscussionsVisible()) {
            count = countNewKeysInList("discussionKeys_", sectionId, context);
            if (count == -1) {
                // Fallback reads feed arrays from announcementArraysByKey, not the
                // announcementArrayCache used by countNewAnnouncements.
                Map<String, Feed.FeedEntry[]> map = PushNotificationStateStore.announcementArraysByKey;
                Feed.FeedEntry[] entries = map.get(sectionId);
                if (entries != null && entries.length > 0) {
                    count = 0;
                    for (final Feed.FeedEntry entry : entries) {
                        String key = entry.getString("uniqueKey");
                        if (!CommonUtils.isBlank(key) &&
                                !PushNotificationStateStore.getViewedMapNotifications(context).containsKey(key) &&
                                !PushNotificationStateStore.getDeletedMapNotifications(context).containsKey(key))
                            count++;
                    }
                }
            }
        }
        return count < 0 ? 0 : count;
    }

    public static int countNewDiscussionTopics(String sectionId, Context context) {
        int count = 0;
        if (isDiscussionsVisible()) {
            count = countNewKeysInList("discussionKeys_", sectionId, context);
            if (count == -1) {
                Map<String, Discussions> map = PushNotificationStateStore.loadResultsByKey;
                Discussions respListDiscussions = map.get(sectionId);
                if (respListDiscussions != null) {
                    Discussions.Discussion[] discussions = respListDiscussions.getDiscussions();
                    if (discussions != null && discussions.length > 0) {
                        count = 0;
                        for (final Discussions.Discussion discussion : discussions) {
                            String key = discussion.getString("uniqueId");
                            // This fallback checks the viewedMapNotifications field directly and
                            // ignores the deleted map, so deleted topics still count here.
                            if (!CommonUtils.isBlank(key) &&
                                    !PushNotificationStateStore.viewedMapNotifications.containsKey(key))
                                count++;
                        }
                    }
                }
            }
        }
        return count < 0 ? 0 : count;
    }

    public static int countNewGrades(String sectionId, Context context) {
        int count = 0;
        if (isGradesVisible()) {
            Map<String, GradeList> map = PushNotificationStateStore.itemCache;
            // The grade map is fetched before the key list, but it is used only when no list is
            // cached.
            count = countNewKeysInList("gradeKeys_", sectionId, context);
            if (count == -1) {
                GradeList result = map.get(sectionId);
                if (result != null && result.getGrades().length > 0) {
                    GradeList.Grade[] grades = result.getGrades();
                    count = 0;
                    for (final GradeList.Grade grade : grades) {
                        final String key = grade.getString("GradeKey");
                        if (!CommonUtils.isBlank(key) &&
                                !PushNotificationStateStore.getViewedMapNotifications(context).containsKey(key) &&
                                !PushNotificationStateStore.getDeletedMapNotifications(context).containsKey(key))
                            count++;
                    }
                }
            }
        }
        return count < 0 ? 0 : count;
    }

    public static int getWebModuleBadgeCount(String moduleId, Context context) {
        // The courses module badge is the total of all new course items across terms.
        if (moduleId.equals(Analytics.coursesModuleId))
            return countAllItems(context);

        String count;
        // Financial aid and holds counts are read from PropertyStore; a blank value gives 0.
        if (moduleId.equalsIgnoreCase("WebModule106")) { // Financial aid
            count = PropertyStore.getInstance().getProperty("web_module_financial_aid_count");
            if (CommonUtils.isBlank(count))
                return 0;
        } else if (moduleId.equalsIgnoreCase("WebModule107")){ // My holds
            count = PropertyStore.getInstance().getProperty("web_module_holds_count");
            if (CommonUtils.isBlank(count))
                return 0;
        } else {
            // The chat module shows its unread message count. Any other module id gets 0.
            return moduleId.equals(Analytics.chatModuleId) ? ChatHelper.getUnreadMessageCount() : 0;
        }
        // A stored value that is not a number throws NumberFormatException here, because this path
        // has no catch.
        return Integer.parseInt(count);
    }
}
