package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.Courses;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.CourseSelectionItem;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.NotificationFeedItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Course updates of the feed that the user selected (pending) or deleted. Deleted updates are kept
 * in the property store by key (section id and message), so a new message of the same course shows
 * again.
 */
public class DeletedCoursesStore {

    /**
     * Changing this key forgets every deletion stored under the old one.
     */
    private static final String DELETED_KEY = "com.dub.app.feed.deleted_courses";

    /**
     * Static and shared by all builders, in insertion order. It is only touched inside the
     * class-locked methods.
     */
    private static final Set<CourseSelectionItem> pendingItems = new LinkedHashSet<>();

    private DeletedCoursesStore() {
    }

    public static synchronized Collection<CourseSelectionItem> getPendingItems() {
        // Callers get a copy, so they can loop over it while markDeleted removes items from the
        // set.
        return new ArrayList<>(pendingItems);
    }

    public static synchronized void addPendingItem(CourseSelectionItem item) {
        pendingItems.add(item);
    }

    public static synchronized void removePendingItem(CourseSelectionItem item) {
        pendingItems.remove(item);
    }

    public static synchronized boolean containsItem(CourseSelectionItem item) {
        return pendingItems.contains(item);
    }

    /**
     * Stores the course update as deleted and drops it from the pending items.
     */
    public static synchronized void markDeleted(CourseSelectionItem item) {
        // The item leaves the pending set even when it has no course entry to store.
        pendingItems.remove(item);
        Courses.CourseEntry entry = entryOf(item);
        if (entry == null) return;
        List<String> keys = loadDeletedKeys();
        String key = keyOf(entry);
        // The property is rewritten only for a new key, so a key is never stored twice.
        if (!keys.contains(key)) {
            keys.add(key);
            PropertyStore.getInstance().setProperty(DELETED_KEY, new JSONArray(keys).toString());
        }
    }

    /**
     * @return true when the update of this course entry was deleted.
     */
    public static synchronized boolean isDeleted(Courses.CourseEntry entry) {
        return loadDeletedKeys().contains(keyOf(entry));
    }

    /**
     * Forgets the pending and the deleted course updates.
     */
    public static synchronized void clearAll() {
        pendingItems.clear();
        // With the property gone, every deleted update shows in the feed again.
        PropertyStore.getInstance().removeProperty(DELETED_KEY);
    }

    private static Courses.CourseEntry entryOf(CourseSelectionItem item) {
        // Takes the first NotificationFeedItem child. Returns null when there is none.
        if (item == null || item.children == null) return null;
        for (MenuItem2 child : item.children) {
            if (child instanceof NotificationFeedItem) {
                return ((NotificationFeedItem) child).courseEntry;
            }
        }
        return null;
    }

    private static String keyOf(Courses.CourseEntry entry) {
        // Example: section "101" with message "Exam moved" gives "101:Exam moved". A changed
        // message gives a new key.
        return entry.getSectionId() + ":" + entry.getString("message");
    }

    private static List<String> loadDeletedKeys() {
        List<String> keys = new ArrayList<>();
        String stored = PropertyStore.getInstance().getProperty(DELETED_KEY);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    keys.add(array.optString(i));
                }
            } catch (JSONException e) {
                // Unreadable stored JSON reads as no deletions. The next markDeleted then
                // overwrites it with just the new key.
                e.printStackTrace();
            }
        }
        return keys;
    }
}
