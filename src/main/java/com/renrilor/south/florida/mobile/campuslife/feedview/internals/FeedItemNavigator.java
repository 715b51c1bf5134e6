/*
 * Turns a FeedActionEvent into one of four effects, chosen by its position: a course screen, a web
 * screen, a reply dialog or a calendar prompt. Only the two screen actions pass through
 * startScreen, which records the intent before starting it, so getIntent reports the most recent
 * screen launch and the dialog and calendar actions leave it unchanged. A resource intent picks
 * its screen from the notification's action code and adds the current term, a banner title and an
 * analytics track. A link intent carries the notification's link and title into the web screen.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.content.Intent;

import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.common.CalendarEventHelper;
import com.renrilor.south.florida.mobile.campuslife.courses.discussion.DiscussionReplyDialog;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesAnnouncementsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesAssignmentsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesGradesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesThreadedDiscussionsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedActionEvent;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

/**
 * Carries out the action buttons of feed rows (see FeedActionBuilder): 1 opens the course screen of
 * the resource, 2 opens the link, 3 opens the discussion reply dialog, 4 offers to add the event
 * to a calendar. The last screen intent started is kept for getIntent.
 */
public class FeedItemNavigator {

    private final FragmentActivity activity;
    private final CalendarEventHelper calendarHelper;
    /**
     * Written only by startScreen, and before startActivity runs, so it already holds the new
     * intent even if starting the screen fails.
     */
    private Intent intent;

    public FeedItemNavigator(FragmentActivity activity, CalendarEventHelper calendarHelper) {
        this.activity = activity;
        this.calendarHelper = calendarHelper;
    }

    /**
     * @return the intent of the last screen opened from an action, or null when none was.
     */
    public Intent getIntent() {
        return intent;
    }

    public void dispatchItemClick(FeedActionEvent event) {
        // Nothing is started or shown for a missing event or activity, or for an activity that is
        // already finishing.
        if (event == null || activity == null || activity.isFinishing()) {
            return;
        }
        // Any position other than 1 to 4 reaches default and does nothing.
        switch (event.position) {
            case 1:
                startScreen(buildResourceIntent(event.notification));
                break;
            case 2:
                startScreen(buildLinkIntent(event.notification));
                break;
            case 3:
                // The dialog receives the whole event and is shown through the activity's
                // framework FragmentManager, tagged with the dialog's simple class name.
                DiscussionReplyDialog.newInstance(event, activity)
                        .show(activity.getFragmentManager(), DiscussionReplyDialog.class.getSimpleName());
                break;
            case 4:
                // The calendar intent is built from the event and handed to the helper, which
                // offers it; it is not started here and not recorded in intent.
                calendarHelper.showAddToCalendar(CalendarEventHelper.buildCalendarEventIntent(event));
                break;
            default:
                break;
        }
    }

    private void startScreen(Intent screenIntent) {
        // The screen intent is stored first, then started.
        intent = screenIntent;
        activity.startActivity(screenIntent);
    }

    /**
     * The course screen of the notification's action, for the current term: "as" assignments, "g"
     * grades, "di"/"dr" discussions, anything else announcements.
     */
    private Intent buildResourceIntent(NotificationList.Notification notification) {
        // The codes are compared case-insensitively, so "DR" and "dr" both open threaded
        // discussions with track DISCUSSIONS; a null or unknown action fails every test and opens
        // announcements.
        String action = notification.getAction();
        Intent screenIntent;
        String track;
        if ("as".equalsIgnoreCase(action)) {
            screenIntent = new Intent(activity, CoursesAssignmentsScreen.class);
            track = Analytics.ASSIGNMENTS;
        } else if ("g".equalsIgnoreCase(action)) {
            screenIntent = new Intent(activity, CoursesGradesScreen.class);
            track = Analytics.GRADES;
        } else if ("di".equalsIgnoreCase(action) || "dr".equalsIgnoreCase(action)) {
            screenIntent = new Intent(activity, CoursesThreadedDiscussionsScreen.class);
            track = Analytics.DISCUSSIONS;
        } else {
            screenIntent = new Intent(activity, CoursesAnnouncementsScreen.class);
            track = Analytics.ANNOUNCEMENTS;
        }
        // The same term value goes under two extra keys; when it is blank, neither extra is added
        // and the screen gets no term.
        String term = NotificationCounter.findCurrentTermCourse();
        if (!CommonUtils.isBlank(term)) {
            screenIntent.putExtra("com.dub.app.course.sectionterm", term);
            screenIntent.putExtra("com.dub.app.class.termNo", term);
        }
        screenIntent.putExtra("com.dub.app.banner_title", activity.getString(R.string.detail));
        screenIntent.putExtra("track", track);
        // With CLEAR_TOP and SINGLE_TOP, if this course screen is already in the task, the
        // activities above it are cleared and the running instance receives the new intent instead
        // of being recreated.
        screenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return screenIntent;
    }

    private Intent buildLinkIntent(NotificationList.Notification notification) {
        Intent screenIntent = new Intent(activity, WebScreenNew.class);
        screenIntent.putExtra("com.dub.app.web_url", notification.getLink());
        screenIntent.putExtra("com.dub.app.banner_title", activity.getString(R.string.detail));
        screenIntent.putExtra("com.dub.app.share_title", notification.getTitle());
        screenIntent.putExtra("track", Analytics.WEB_SCREEN);
        // CLEAR_TOP alone clears the activities above an existing web screen in the task;
        // SINGLE_TOP is not added as it is for course screens.
        screenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return screenIntent;
    }
}
