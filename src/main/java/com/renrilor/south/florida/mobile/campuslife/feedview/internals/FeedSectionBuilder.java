/*
 * Builds the feed's list items from a FeedState. FeedDateGrouper groups the notifications into
 * string-keyed groups, and sections are emitted in sorted key order. buildSections and getDueItems
 * split email-action items with a start time on one cutoff: start time plus one day. Visibility
 * and selection flags live on the Notification objects, while viewed records and the saved key set
 * come from PushNotificationStateStore; selection changes post a FlagSet summary on the EventBus.
 * setNewFlags acts on the items gathered by the last buildSections call, so buildSections must run
 * first.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.content.Context;
import android.support.v4.util.Pair;

import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.events.FlagSet;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.AnnouncementFeedItem;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedActionEvent;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedItem;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedSectionItem;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.Instant;

/**
 * Groups the feed notifications by date and builds the list items shown in the feed.
 */
public class FeedSectionBuilder {

    /**
     * Receives the FlagSet published by postStatus.
     */
    private final EventBus eventBus;

    /**
     * Never null after construction, since a null state is replaced with FeedState.EMPTY.
     */
    private FeedState feedData;

    private final List<NotificationList.Notification> items;
    private Context context;

    interface ItemVisitor<T> {

        void visit(T item);
    }

    /**
     * The default filter passes only notifications whose visibility flag is set, and
     * applyFilterMode sets those flags.
     */
    public static ItemFilter selectedFilter = NotificationList.Notification::isVisible;

    /**
     * Built once in the constructor; its keys also serve as section titles.
     */
    private final Map<String, ArrayList<NotificationList.Notification>> itemsByCategory;

    /**
     * Flattened items from the last buildSections run, read by setNewFlags.
     */
    private List<FeedItem> feedItems = new ArrayList<>();
    /**
     * Refilled on each getDueItems call and read by markDueItemsRead.
     */
    private List<AnnouncementFeedItem> dueItems = new ArrayList<>();

    public FeedSectionBuilder(
        FeedState feedState, Context context, EventBus eventBus) {
        this.feedData = feedState != null ? feedState : FeedState.EMPTY;
        items = this.feedData.notifications;
        this.context = context;
        this.eventBus = eventBus;
        itemsByCategory =  FeedDateGrouper.groupByDate(items.toArray(new NotificationList.Notification[0]), context);
    }

    /**
     * Looks up the pairs FeedLoader precomputed under the notification's unique key; a missing or
     * empty entry gives the immutable empty list.
     */
    private List<FeedActionEvent> buildItemActions(NotificationList.Notification notification) {

        List<FeedActionEvent> actions = Collections.emptyList();
        List<Pair<Integer, String>> actionDefinitions = feedData.labelsByKey.get(notification.getUniqueKey());
        if (actionDefinitions != null
            && !actionDefinitions.isEmpty()) {

            actions = new ArrayList<>(actionDefinitions.size());
            for (Pair<Integer, String> actionMeta : actionDefinitions) {

                FeedActionEvent action = new FeedActionEvent(notification, actionMeta.second, actionMeta.first);
                actions.add(action);
            }
        }

        return actions;
    }

    /**
     * Records a READ action in PushNotificationStateStore for every due item, tagged with the
     * FEED_VIEW analytics source.
     */
    private void markDueItemsRead() {
        if (dueItems == null || dueItems.isEmpty()) {
            return;
        }
        for (AnnouncementFeedItem dueItem : dueItems) {
            PushNotificationStateStore.applyNotificationAction(
                    context,
                    Analytics.FEED_VIEW,
                    PushNotificationStateStore.NotificationAction.READ,
                    dueItem.notification.getUniqueKey());
        }
    }

    /**
     * Mode 2 counts items whose key is in the viewed map, mode 4 counts those not in it, and any
     * other mode counts all grouped items; visibility is ignored. Example: with 5 items and 2 keys
     * in the map, modes 2, 4 and 1 return 2, 3 and 5.
     */
    int countItems(int mode) {
        int count = 0;
        Map<String, String> pushNotifications = PushNotificationStateStore.getViewedMapNotifications(context);
        if(this.itemsByCategory != null){
            if(mode == 2){
                for (ArrayList<NotificationList.Notification> entryList : itemsByCategory.values()) {
                    for (NotificationList.Notification entry : entryList) {
                        if (pushNotifications.containsKey(entry.getUniqueKey())) {
                            count++;
                        }
                    }
                }
            } else if (mode == 4){
                for (ArrayList<NotificationList.Notification> entryList : itemsByCategory.values()) {
                    for (NotificationList.Notification entry : entryList) {
                        if (!pushNotifications.containsKey(entry.getUniqueKey())) {
                            count++;
                        }
                    }
                }
            }  else {
                for (ArrayList<NotificationList.Notification> entryList : itemsByCategory.values()) {
                    count += entryList.size();
                }
            }
        }
        return count;
    }

    /**
     * A mechanism for filtering the posted feed item groupings.
     */
    public interface ItemFilter {

        boolean matches(NotificationList.Notification notification);
    }

    /**
     * Rebuilds from scratch: the feedItems field is cleared and groups are visited in ascending
     * key order. A section is added only when at least one item passes the filter and is not held
     * back for the due list.
     */
    public List<? extends ListItem> buildSections(ItemFilter filter) {
        feedItems.clear();
        String[] keys = this.itemsByCategory.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        final List<ListItem> sections = new ArrayList<>();
        for (final String key : keys) {
            final ArrayList<NotificationList.Notification> items = this.itemsByCategory.get(key);
            // This local list shadows the feedItems field; its entries are copied into the field
            // only when the section is kept.
            final List<FeedItem> feedItems = new ArrayList<>(items.size());
            for (NotificationList.Notification item : items) {
                if (filter.matches(item)) {
                    List<FeedActionEvent> itemActions = buildItemActions(item);
                    FeedItem entry;

                    //If this is an Email Action item, we need to add it to the top of the list and not in the regular list.
                    if(item.isEmailAction() && item.getStartTime() > 0) {
                        // Example: start time noon Monday gives a cutoff of noon Tuesday. At
                        // Tuesday 1 pm the item is listed here; at Tuesday 11 am it is skipped and
                        // getDueItems picks it up instead.
                        if (new Instant(item.getStartTime()).toDateTime().plusDays(1).isBeforeNow()) {
                            entry = new FeedItem(item, itemActions);
                        } else {
                            //Skip the entry because it is due now, and not passed
                            continue;
                        }
                    } else { //This is a regular item. Add it into the list.
                        entry = new FeedItem(item, itemActions);
                    }

                    feedItems.add(entry);
                }
            }
            if (!feedItems.isEmpty()) {
                // The anonymous subclass sets the inherited title field to the group key in an
                // instance initializer.
                sections.add(new FeedSectionItem(feedItems) {{
                    title = key;
                }});
                this.feedItems.addAll(feedItems);
            }

        }
        return sections;
    }

    /**
     * Posts whether all saved keys are viewed, whether none are, and a count that adds the saved
     * key set size to the pending deleted-course items.
     */
    void postStatus() {

        eventBus.post(
            new FlagSet(
                isSelectionAll(),
                isSelectionCleared(),
                PushNotificationStateStore.unreadCourseKeys.size() + DeletedCoursesStore.getPendingItems().size()
            )
        );
    }

    /**
     * Visits every grouped item, hidden ones included.
     */
    void forEachItem(ItemVisitor<NotificationList.Notification> visitor) {
        if (this.itemsByCategory != null) {
            for (ArrayList<NotificationList.Notification> entryList : itemsByCategory.values()) {
                for (NotificationList.Notification entry : entryList) {
                    visitor.visit(entry);
                }
            }
        }
    }

    /**
     * Only visible items change their selected flag. Selecting adds visible keys to the static
     * saved set; deselecting empties the whole set, including keys of items hidden now. The status
     * is posted afterwards.
     */
    void applySelection(boolean select) {
        if (this.itemsByCategory != null) {
            for (ArrayList<NotificationList.Notification> entryList : itemsByCategory.values()) {
                for (NotificationList.Notification entry : entryList) {
                    if (entry.isVisible()) {
                        entry.setSelected(select);
                    }
                }
            }
        }

        if (select) {
            saveSelection();
        } else {
            clearSavedSelection();
        }

        postStatus();
    }

    /**
     * Modes 1, 2 and 4 set each item's visibility to true, to its key being in the viewed map, or
     * to its key being absent from it. Any other value returns without touching visibility. The
     * map is read once, before the walk.
     */
    public void applyFilterMode(int filterMode) {
        final Map<String, String> pushNotifications = PushNotificationStateStore.getViewedMapNotifications(context);

        ItemVisitor<NotificationList.Notification> visitor;

        switch (filterMode) {
            case 1:
                visitor = notification -> notification.setVisibility(true);
                break;
            case 2:
                visitor = notification -> notification.setVisibility(pushNotifications.containsKey(notification.getUniqueKey()));
                break;
            case 4:
                visitor = notification -> notification.setVisibility(!pushNotifications.containsKey((notification.getUniqueKey())));
                break;
            default:
                //Invalid mode, abort
                return;
        }

        forEachItem(visitor);
    }

    /**
     * Changes only the items collected by the last buildSections call.
     */
    public void setNewFlags(boolean isItemNew){
        for(FeedItem item : feedItems){
            item.highlighted = isItemNew;
        }
    }

    /**
     * True only when the saved set is non-empty and none of its keys is in the viewed map; an
     * empty set gives false.
     */
    boolean isSelectionCleared() {
        boolean selectionCleared = !PushNotificationStateStore.unreadCourseKeys.isEmpty();
        final Map<String, String> pushRecords = PushNotificationStateStore.getViewedMapNotifications(context);
        for (String savedSelection : PushNotificationStateStore.unreadCourseKeys) {
            selectionCleared = selectionCleared & !pushRecords.containsKey(savedSelection);
        }
        return selectionCleared;
    }

    /**
     * True only when the saved set is non-empty and every key is in the viewed map. An empty set
     * gives false, so this and isSelectionCleared can both be false.
     */
    boolean isSelectionAll() {
        boolean selectionComplete = !PushNotificationStateStore.unreadCourseKeys.isEmpty();
        final Map<String, String> pushRecords = PushNotificationStateStore.getViewedMapNotifications(context);
        for (String savedSelection : PushNotificationStateStore.unreadCourseKeys) {
            selectionComplete = selectionComplete & pushRecords.containsKey(savedSelection);
        }
        return selectionComplete;
    }

    /**
     * Counts all grouped items, hidden ones included, giving the same result as countItems with a
     * mode other than 2 or 4.
     */
    int getTotalCount() {
        int count = 0;
        if (this.itemsByCategory != null){
            for (ArrayList<NotificationList.Notification> notifications : this.itemsByCategory.values()) {
                count += notifications.size()  ;
            }
        }
        return count;
    }

    /**
     * Counts by viewed-map membership, not by the selected flag, giving the same result as
     * countItems(2).
     */
    int getSelectedCount() {
        int count = 0;
        if (this.itemsByCategory != null){
            final Map<String, String> pushRecords = PushNotificationStateStore.getViewedMapNotifications(context);
            for (ArrayList<NotificationList.Notification> entryList : itemsByCategory.values()) {
                for (NotificationList.Notification entry : entryList) {
                    count += pushRecords.containsKey(entry.getUniqueKey()) ? 1 : 0;
                }
            }
        }
        return count;
    }

    /**
     * The set is static, so clearing it outlasts this builder instance.
     */
    void clearSavedSelection() {
        PushNotificationStateStore.unreadCourseKeys.clear();
    }

    /**
     * Adds the keys of visible items and never removes any, so keys saved earlier stay in the set.
     */
    void saveSelection() {
        for (ArrayList<NotificationList.Notification> entryList : itemsByCategory.values()) {
            for (NotificationList.Notification entry : entryList) {
                if (entry.isVisible()) {
                    PushNotificationStateStore.unreadCourseKeys.add(entry.getUniqueKey());
                }
            }
        }
    }

    /**
     * True when no item is visible or there are no groups; otherwise true only if every visible
     * item is selected.
     */
    boolean isAllSelectedComplete() {
        boolean isComplete = true;
        if (this.itemsByCategory != null){
            for (ArrayList<NotificationList.Notification> entryList : this.itemsByCategory.values()) {
                for (NotificationList.Notification entry : entryList) {
                    if (entry.isVisible()) {
                        isComplete = isComplete & entry.isSelected();
                    }
                }
            }
        }
        return isComplete;
    }

    /**
     * Collects email-action items whose start time plus one day is still ahead, sorts them by
     * start time, marks them read as a side effect, and wraps them in a single ListItem. When none
     * qualify, it returns an empty list and marks nothing.
     */
    public List<? extends ListItem> getDueItems() {
        dueItems.clear();
        //Walk the groups in sorted key order.
        final String[] keys = this.itemsByCategory.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        for (final String key : keys) {
            final ArrayList<NotificationList.Notification> items = this.itemsByCategory.get(key);
            for (NotificationList.Notification item : items) {
                //If it's a due date, and it isn't passed yet, then include it in the DUE list.
                if(item.isEmailAction() && item.getStartTime() > 0) {
                    if (new Instant(item.getStartTime()).toDateTime().plusDays(1).isAfterNow()) {
                        dueItems.add(new AnnouncementFeedItem(item, buildItemActions(item)));
                    }
                }
            }
        }

        if(!dueItems.isEmpty()){
            //Sort by time, earliest first.
            ListSorter.sortWith(dueItems, (o1, o2) -> {
                long time1 = o1.getStartTime();
                long time2 = o2.getStartTime();
                // Compares the longs directly instead of subtracting them, because the difference
                // could overflow when cast to an int result.
                return time1 < time2 ? -1 : time1 == time2 ? 0 : 1;
            });
            //Mark them as read
            markDueItemsRead();
            ListItem div = new ListItem(dueItems);
            return Collections.singletonList(div);
        }

        return Collections.emptyList();

    }
}
