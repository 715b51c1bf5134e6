/*
 * Turns a feed notification into an Android "add calendar event" intent and launches it through a
 * chooser, or shows a short toast when no installed app can handle it. The static builder needs no
 * instance; showAddToCalendar uses the activity passed to the constructor.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.content.Intent;
import android.widget.Toast;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedActionEvent;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

import org.jsoup.Jsoup;

public class CalendarEventHelper {
    private FragmentActivity activity;

    public CalendarEventHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Uses the notification title and due date as the event title and start time, with no end time
     * and allDay false. The description is HTML reduced to plain text by Jsoup and is left out
     * when the result is blank.
     */
    public static Intent buildCalendarEventIntent(FeedActionEvent event) {
        NotificationList.Notification notification = event.notification;
        Intent intent = new Intent("android.intent.action.EDIT");
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", notification.getTitle());
        String description = Jsoup.parse(notification.getDescriptionDetails()).text();
        if(!CommonUtils.isBlank(description)) {
            intent.putExtra("description", description);
        }

        intent.putExtra("beginTime", notification.getDueDate());
        intent.putExtra("allDay", false);
        return intent;
    }

    public void showAddToCalendar(Intent intent) {
        // The handler check comes first so that an intent no app can handle produces a message
        // instead of being started.
        if(Util.canHandleIntent(this.activity, intent)) {
            this.activity.startActivity(Intent.createChooser(intent, this.activity.getString(R.string.save_to_cal)));
        } else {
            Toast.makeText(this.activity, this.activity.getString(R.string.no_calendars_msg), Toast.LENGTH_SHORT).show();
        }
    }
}
