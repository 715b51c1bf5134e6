/*
 * Shows the event held in PushNotificationStateStore.selectedEvent and acts on it: refresh fills
 * the view, share sends a text summary, and addToCalendar inserts the event into the device
 * calendar on a background task. Each of the three reads the shared field at call time, so they
 * follow whichever event was chosen last, and each does nothing when it is null. When the
 * permission is missing, addToCalendar requests it; a granted answer arriving in
 * onRequestPermissionsResult calls addToCalendar again.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.courses.CalendarEntries;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.util.DayBounds;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.CalendarEventWriter;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

/**
 * The details of the event chosen in the events list (PushNotificationStateStore.selectedEvent):
 * title, date and time, location and description. The screens holding it call share and
 * addToCalendar from their header buttons, and refresh when another event is chosen. Adding to the
 * calendar asks for the calendar permission first; the screens hand the answer on through
 * onRequestPermissionsResult.
 */
public class EventDetailsFragment extends Fragment {

    /**
     * The request code matched in onRequestPermissionsResult, so answers to other permission
     * requests are ignored.
     */
    private static final int CALENDAR_PERMISSION_REQUEST = 0xCD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called here because refresh returns early while the fragment has no view.
        refresh();
    }

    /**
     * Shows the chosen event, or an empty pane when there is none.
     */
    public void refresh() {
        View view = getView();
        // Screens may call refresh before the view exists or after it is gone, so that case is a
        // no-op.
        if (view == null) {
            return;
        }
        CalendarEntries.CalendarEntry event = PushNotificationStateStore.selectedEvent;
        view.findViewById(R.id.event_detail_content).setVisibility(event == null ? View.GONE : View.VISIBLE);
        // Only the content container is hidden; the old event's text stays in the hidden views
        // until another event is shown.
        if (event == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.event_detail_title)).setText(event.getSummary());
        ((TextView) view.findViewById(R.id.event_detail_date)).setText(formatDate(event));
        setOptionalText((TextView) view.findViewById(R.id.event_detail_location), event.getLocation());
        String description = event.getDescription();
        // A blank description is passed on as it is, so setOptionalText hides it. Otherwise the
        // HTML markup is stripped to plain text.
        setOptionalText((TextView) view.findViewById(R.id.event_detail_description),
                CommonUtils.isBlank(description) ? description : Html.fromHtml(description).toString());
    }

    /**
     * Shares the event's title, date, location and description as text.
     */
    public void share() {
        CalendarEntries.CalendarEntry event = PushNotificationStateStore.selectedEvent;
        if (event == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // With every field set, the text reads summary, date line, location, a blank line, then
        // the plain-text description. Blank location or description lines are left out.
        text.append(event.getSummary()).append('\n').append(formatDate(event));
        if (!CommonUtils.isBlank(event.getLocation())) {
            text.append('\n').append(event.getLocation());
        }
        if (!CommonUtils.isBlank(event.getDescription())) {
            text.append("\n\n").append(Html.fromHtml(event.getDescription()).toString());
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, event.getSummary());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
    }

    /**
     * Writes the event into the device calendar, asking for the permission first when it is
     * missing.
     */
    public void addToCalendar() {
        CalendarEntries.CalendarEntry event = PushNotificationStateStore.selectedEvent;
        // A detached fragment has no activity to check permission or insert with.
        if (event == null || getActivity() == null) {
            return;
        }
        if (Util.hasCalendarPermission(getActivity())) {
            new AddToCalendarTask(event).execute();
        } else {
            // The grant comes back through onRequestPermissionsResult, which starts this method
            // over with the permission now held.
            IntentHelper.requestPermission(getActivity(), Manifest.permission.WRITE_CALENDAR, CALENDAR_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. An empty result array, which a cancelled request can
        // return, adds nothing.
        if (requestCode == CALENDAR_PERMISSION_REQUEST && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            addToCalendar();
        }
    }

    private static String formatDate(CalendarEntries.CalendarEntry event) {
        long start = event.getStartTime();
        long end = event.getEndTime();
        String date = DayBounds.formatDate(start);
        // About a day long, or no length at all, counts as all day, as in the events list.
        long duration = end == 0 ? 0 : end - start;
        if (duration <= 0 || (duration > 85800000L && duration < 87000000L)) {
            return date + " All Day";
        }
        // For example, a 90-minute event shows the date, then the start and end times from
        // DayBounds.formatTime.
        return date + " " + DayBounds.formatTime(start) + " - " + DayBounds.formatTime(end);
    }

    private static void setOptionalText(TextView view, String text) {
        view.setText(text);
        // A blank value hides the whole row instead of leaving an empty line.
        view.setVisibility(CommonUtils.isBlank(text) ? View.GONE : View.VISIBLE);
    }

    private class AddToCalendarTask extends ProgressTask<Void, Void, Boolean> {
        private final CalendarEntries.CalendarEntry event;

        AddToCalendarTask(CalendarEntries.CalendarEntry event) {
            this.event = event;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The task may finish after the fragment detaches, so it gives up when there is no
            // activity to insert through.
            if (getActivity() == null) {
                return false;
            }
            CalendarEventWriter writer = new CalendarEventWriter();
            writer.setTitle(event.getSummary());
            writer.setDescription(CommonUtils.isBlank(event.getDescription()) ? "" : Html.fromHtml(event.getDescription()).toString());
            writer.setLocation(CommonUtils.isBlank(event.getLocation()) ? "" : event.getLocation());
            writer.setStartTime(event.getStart());
            writer.setEndTime(event.getEnd());
            if (!CommonUtils.isBlank(event.getRrule())) {
                // the parser keeps the rule's lines ("RRULE:...", "EXDATE:..."); the calendar
                // takes each value in its own column, and a series its length instead of an end
                StringBuilder exclusions = new StringBuilder();
                // For example, the lines "RRULE:FREQ=WEEKLY", "EXDATE:A" and "EXDATE;TZID=X:B"
                // give the rule "FREQ=WEEKLY" and the exclusions "A,B". Taking the text after the
                // first colon drops any parameters. An event from getStart to getEnd 5,400,000 ms
                // apart gets the duration "P5400S".
                for (String line : event.getRrule().split("\n")) {
                    if (line.startsWith("RRULE:")) {
                        writer.setRecurrenceRule(line.substring(6).trim());
                        writer.setDuration("P" + (event.getEnd() - event.getStart()) / 1000 + "S");
                    } else if (line.startsWith("EXDATE")) {
                        exclusions.append(exclusions.length() == 0 ? "" : ",").append(line.substring(line.indexOf(':') + 1).trim());
                    }
                }
                writer.setExclusionDates(exclusions.toString());
            }
            // A non-null result from insert counts as success.
            return writer.insert(getActivity()) != null;
        }

        @Override
        protected void onPostExecute(Boolean added) {
            // The toast appears only on failure, and only while the fragment is still attached.
            if (!added && getActivity() != null) {
                Toast.makeText(getActivity(), R.string.msg_error_add_to_calendar, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
