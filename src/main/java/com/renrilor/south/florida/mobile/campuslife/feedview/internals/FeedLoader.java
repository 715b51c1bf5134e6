/*
 * Loads notifications on a background executor, computes each one's action pairs through
 * FeedActionBuilder, and publishes the result as a FeedState on the main thread. The last
 * published state is kept in feedData, so listeners added later get it replayed. loadFeed notifies
 * both its one-shot callback and every registered listener. loadCachedFeed builds a state with no
 * notifications, only the course map from CourseStore, and hands it to its own callback alone.
 * feedData is only assigned inside runnables posted to the main looper.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;

import com.c.a.courses.Courses;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Callback;
import com.renrilor.south.florida.mobile.campuslife.common.util.CourseStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.NotificationStore;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedState;
import com.renrilor.south.florida.mobile.campuslife.tasks.NotificationsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedLoader {

    public static final String TAG = FeedLoader.class.getCanonicalName();

    /**
     * A copy-on-write list lets the delivery loop in loadFeed iterate while addListener or
     * removeListener change the list, without a ConcurrentModificationException.
     */
    private List<Callback<FeedState>> callbacks = new CopyOnWriteArrayList<>();

    /**
     * EMPTY marks that nothing has been published yet; addListener compares against it by
     * identity.
     */
    private FeedState feedData = FeedState.EMPTY;

    private Context context;
    private FeedActionBuilder actionBuilder;

    /**
     * Bound to the main looper, so every state delivery runs on the UI thread whichever thread
     * called in.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public FeedLoader(Context context, FeedActionBuilder actionBuilder) {
        this.context = context;
        this.actionBuilder = actionBuilder;
    }

    /**
     * If a state was already published, the new listener receives it through a posted runnable, so
     * delivery happens after the current main-thread work and not inside this call.
     */
    public void addListener(Callback<FeedState> callback) {
        callbacks.add(callback);
        if (feedData != FeedState.EMPTY) {
            mainHandler.post(() -> callback.accept(feedData));
        }
    }

    /**
     * When useCachedNotifications is true, notifications come from NotificationsTask.load(false);
     * otherwise they are read from NotificationStore.
     */
    void loadFeed(Callback<FeedState> callback, boolean useCachedNotifications) {

        TaskExecutor<FeedState> executor = new TaskExecutor<>();

        executor.submit(() -> {

            // Starts empty; the same instance is handed to every collectActionPairs call and then
            // stored in the FeedState.
            final Map<String, TreeSet<Courses.CourseEntry>> coursesMap = new TreeMap<>();
            final Map<String, List<Pair<Integer, String>>> actionsMap = new ArrayMap<>();

            List<NotificationList.Notification> notifications = (useCachedNotifications)
                    ? new NotificationsTask().load(false)
                    : NotificationStore.getNotifications();

            // A null result is replaced with an empty list, so the state always holds a list.
            if (notifications == null) {
                notifications = new ArrayList<>();
            }

            for (NotificationList.Notification notification : notifications) {

                final List<Pair<Integer, String>> actions = actionBuilder.collectActionPairs(notification, coursesMap);
                // Notifications with no actions get no entry, so readers must handle a missing
                // key, as FeedSectionBuilder.buildItemActions does with its null check.
                if (!actions.isEmpty()) {
                    actionsMap.put(notification.getUniqueKey(), actions);
                }
            }

            // Lambdas capture only effectively final locals, and notifications may be reassigned
            // above, so a final copy is captured instead.
            final List<NotificationList.Notification> finalNotifications = notifications;
            mainHandler.post(() -> {

                final FeedState feedData = new FeedState(
                   finalNotifications, coursesMap, actionsMap
                );

                FeedLoader.this.feedData = feedData;

                // The one-shot callback runs before the registered listeners; a callback that is
                // also registered is invoked twice.
                callback.accept(feedData);
                for (Callback<FeedState> cb : FeedLoader.this.callbacks) {
                    cb.accept(feedData);
                }
            });
        });
    }

    public void removeListener(Callback<FeedState> callback) {
        callbacks.remove(callback);
    }

    /**
     * Publishes a state with empty notification and action collections but courses read from
     * CourseStore. It replaces feedData, so later addListener calls replay this state, yet
     * currently registered listeners are not called.
     */
    void loadCachedFeed(Callback<FeedState> callback) {
        TaskExecutor<FeedState> executor = new TaskExecutor<>();

        executor.submit(() -> {
            final List<NotificationList.Notification> notifications = new ArrayList<>();
            final Map<String, List<Pair<Integer, String>>> actionsMap = new ArrayMap<>();
            final Map<String, TreeSet<Courses.CourseEntry>> courseMap = CourseStore.getCourses(context);

            mainHandler.post(() -> {
                final FeedState feedData = new FeedState(
                    notifications, courseMap, actionsMap
                );

                FeedLoader.this.feedData = feedData;

                callback.accept(feedData);
            });
        });
    }
}
