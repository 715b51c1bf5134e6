/*
 * Keeps a static, process-wide list of push notifications with one entry per unique key, guarded
 * by a shared lock during enqueue, clear and sorting. snapshot sorts the list with
 * StartDateComparator and returns a copy, and indexOf searches that sorted copy, so positions
 * follow the comparator rather than arrival order. buildPayload turns one notification and its
 * stored read time into text fields.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import java.util.ArrayList;
import java.util.List;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.StartDateComparator;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.c.a.util.CommonUtils;

/**
 * A queue used for storing push notifications, one per unique key
 */
public class ActionQueue {
    private static final List<Notification> items = new ArrayList<>();
    private static final Object lock = new Object();
    /**
     * Only setReady writes it, and nothing here resets it to false.
     */
    private static boolean ready;

    public static int indexOf(Notification notification) {
        if (notification == null) {
            // A null notification, a null key and a key not in the queue all report -1.
            return -1;
        }

        String uniqueKey = notification.getUniqueKey();
        if (uniqueKey == null) {
            return -1;
        }

        List<Notification> snapshot = snapshot();
        synchronized (lock) {
            for (int i = 0; i < snapshot.size(); i++) {
                if (uniqueKey.equals(snapshot.get(i).getUniqueKey())) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static String buildPayload(Notification item, boolean open) {
        String payload = null;

        try {
            String readTime = PushNotificationStateStore.getNotificationTimestamp(item.getUniqueKey());
            StringBuilder sb = new StringBuilder();
            // Example: key k1, action a, open true and read time 1500 give UniqueId k1, Action a,
            // DirectOpen true and ReadTime /Date(1500)/; a blank read time leaves ReadTime empty.
            sb.append("\",\"UniqueId\":\"");
            sb.append(item.getUniqueKey());
            sb.append("\",\"Action\":\"");
            sb.append(item.getAction());
            sb.append("\",\"DirectOpen\":\"");
            sb.append(open);
            sb.append("\",\"ReadTime\":\"");
            if (!CommonUtils.isBlank(readTime)) {
                sb.append("/Date(");
                sb.append(readTime);
                sb.append(")/");
            }

            payload = sb.toString();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return payload;
    }

    public static void setReady() {
        ready = true;
    }

    public static void enqueue(Notification o) {
        if (o == null) {
            return;
        }

        String uniqueKey = o.getUniqueKey();
        if (uniqueKey == null) {
            return;
        }

        synchronized (lock) {
            // The old entry with the same key is dropped before adding, so a re-enqueued key is
            // replaced by the newer object. Breaking right after the remove stops the loop from
            // continuing over the changed list.
            for (Notification i : items) {
                if (uniqueKey.equals(i.getUniqueKey())) {
                    items.remove(i);
                    break;
                }
            }
            items.add(o);
        }
    }

    public static boolean isReady() {
        return ready;
    }

    public static int size() {
        return items.size();
    }

    public static boolean isEmpty() {
        return items.isEmpty();
    }

    public static List<Notification> snapshot() {
        if (items.size() > 1) {
            synchronized (lock) {
                ListSorter.sortWith(items, new StartDateComparator());
            }
        }

        return new ArrayList<>(items);
    }

    public static void clear() {
        synchronized (lock) {
            items.clear();
        }
    }
}
