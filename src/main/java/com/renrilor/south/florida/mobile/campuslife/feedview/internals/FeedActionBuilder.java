/*
 * Turns a notification into its list of feed actions, each an (action type, label) pair, and can
 * wrap those pairs into FeedActionEvent objects. collectActionPairs picks the pairs from the
 * notification's action string, the FeedViewUtils checks against a courses map, and one calendar
 * setting. buildActions runs that selection against a copy of the menu cache and converts each
 * pair into an event. Pairs keep the order they are added in, so the type-1 labelled entry, when
 * present, comes before any reply, calendar or link entry.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.c.a.courses.Courses;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.FeedViewUtils;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedActionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class FeedActionBuilder {

    /**
     * Maps the notification's action string to the label of the type-1 action.
     */
    private ActionLabelResolver labelFormatter;
    private Context context;

    public FeedActionBuilder(Context context, ActionLabelResolver labelFormatter) {

        this.context = context;
        this.labelFormatter = labelFormatter;
    }

    /**
     * Prepares and populates an {@link FeedActionEvent} list for a particular Notification.
     * @return the built list.
     * @param notification the notification.
     */
    public List<FeedActionEvent> buildActions(NotificationList.Notification notification) {

        List<Pair<Integer, String>> actionList = collectActionPairs(
                notification, MenuCache.copyCache()
        );
        List<FeedActionEvent> actions = Collections.emptyList();
        if (!actionList.isEmpty()) {

            actions = new ArrayList<>(actionList.size());
            for (Pair<Integer, String> actionMeta : actionList) {

                // Pair.first is the action type and Pair.second the label, while FeedActionEvent
                // takes them in label, type order.
                FeedActionEvent action = new FeedActionEvent(notification, actionMeta.second, actionMeta.first);
                actions.add(action);
            }
        }

        return actions;
    }

    /**
     * Builds the (action type, label) pairs for the passed Notification.
     * @return the completed list of actions, or empty if no actions exist
     */
    public List<Pair<Integer, String>> collectActionPairs(NotificationList.Notification notification, Map<String, TreeSet<Courses.CourseEntry>> coursesMap) {

        List<Pair<Integer, String>> actions = new ArrayList<>(1);
        String resourceType = notification.getAction();

        if (!TextUtils.isEmpty(resourceType)) {

            if (FeedViewUtils.hasDisplayableAction(notification)
                && FeedViewUtils.isAllowedForMap(notification, coursesMap)) {

                String label = labelFormatter.getLabel(resourceType);

                Pair<Integer, String> action = Pair.create(1, label);
                actions.add(action);

                // The reply pair is added for "dr" in any letter case, unless the settings
                // resource holds exactly the string "true" under postReplyDiscussionsDisabled; any
                // other value leaves it on.
                if ("dr".equalsIgnoreCase(resourceType) &&
                        !"true".equals(
                                ModuleConfig.calendarSettings.getResource().getString("postReplyDiscussionsDisabled")
                        )
                ) {

                    Pair<Integer, String> replyAction = Pair.create(3, context.getString(R.string.feed_view_action_discussion_reply));
                    actions.add(replyAction);
                }

                // Needs a positive due date, so a zero or negative date skips the calendar pair.
                if ("as".equalsIgnoreCase(resourceType)
                    && notification.getDueDate() > 0) {

                    Pair<Integer, String> addCalendar = Pair.create(4, context.getString(R.string.feed_view_action_add_to_calendar));
                    actions.add(addCalendar);
                }
            }

            // Independent of the displayability checks above; when the notification has no link
            // label, the default link text from resources is used.
            if (notification.hasWebUrl()) {

                String linkText = notification.hasLinkLabel() ? notification.getLinkLabel() : context.getString(R.string.feed_view_link_text);
                Pair<Integer,String> linkAction = Pair.create(2, linkText);
                actions.add(linkAction);
            }
        }
        return actions;
    }
}
