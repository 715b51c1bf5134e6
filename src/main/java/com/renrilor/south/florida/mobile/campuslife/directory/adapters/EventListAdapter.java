/*
 * Feeds calendar entries into the events list, one row per entry with its summary, description and
 * a date line. setEvents copies the given entries into the adapter's own list. setSelectedPosition
 * both marks the row as activated and stores the entry in
 * PushNotificationStateStore.selectedEvent. The date line comes from the entry's VEvent start when
 * there is one. Otherwise it comes from the entry's start and end times, where a missing span or
 * one of about a day is shown as all day.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.courses.CalendarEntries;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.DateFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.util.DayBounds;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends BaseAdapter {

    private Context context;
    private List<CalendarEntries.CalendarEntry> events = new ArrayList<CalendarEntries.CalendarEntry>();
    private boolean tabletLayout;
    private int selectedPosition;
    private final DateFormatter dateFormatter;

    public EventListAdapter(Context context) {
        this.context = context;
        this.tabletLayout = TabletHelper.isTablet(context);
        this.dateFormatter = new DateFormatter(context);
    }

    public CalendarEntries.CalendarEntry getEvent(int position) {
        return events.get(position);
    }

    public void clearEvents() {
        events.clear();
        notifyDataSetChanged();
    }

    public void setEvents(List<CalendarEntries.CalendarEntry> rawEvents) {
        if (rawEvents != null) {
            events.clear();
            // The entries are copied into the adapter's own list, so later changes to the caller's
            // list show only after another setEvents. A null argument is ignored and does not
            // refresh.
            events.addAll(rawEvents);
            notifyDataSetChanged();
        }
    }

    /**
     * Also publishes the selected event through PushNotificationStateStore.selectedEvent. The
     * position must index an existing event, or getEvent throws before the view refreshes.
     */
    public void setSelectedPosition(int selectedPosition){
        this.selectedPosition = selectedPosition;
        PushNotificationStateStore.selectedEvent = getEvent(selectedPosition);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return getEvent(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @return - Returns the formatted date for the given event entry
     */
    private String formatEventDate(CalendarEntries.CalendarEntry entry) {
        // Any failure while formatting is logged at debug level and yields an empty date line
        // instead of breaking the row.
        try {
            if (entry.getVEvent() != null) {
                // Both the date and the time come from the VEvent's start; its end is not shown.
                return dateFormatter.formatDate(entry.getVEvent().getDateStart()) + " " + dateFormatter.formatTime(entry.getVEvent().getDateStart());
            }
            return formatTimeRange(entry);
        } catch (Exception e) {
            Log.d("EventListAdapter", e.getMessage(), e);
            return "";
        }
    }

    /**
     * @param entry An event entry
     * @return Formats the timeframes for this event
     */
    private String formatTimeRange(CalendarEntries.CalendarEntry entry) {
        DateFormatter dateFormatter = new DateFormatter(context);
        String dateFormat = context.getString(R.string.date_string);
        String fallbackFormat = context.getString(R.string.time_string);

        long start = entry.getStartTime();
        start = (start == 0) ? DayBounds.startOfDay() : start;//Make sure we have a date
        String startDate = DayBounds.formatDate(start);
        long end = entry.getEndTime();
        // Duration counts only when an end is set, and an end of 0 gives 0. For example, a start
        // of 9:00 and an end of 10:00 give 3600000 ms, so the start time is shown. An end before
        // the start gives a negative duration and so All Day.
        long duration = (end == 0) ? 0 : (end - start);
        // No duration, or one of about a day (23h50m to 24h10m), counts as all day
        boolean allDay = duration <= 0 || (duration > 85800000L && duration < 87000000L);

        // DayBounds.formatDate and DayBounds.formatTime are both applied to start, including the
        // DayBounds.startOfDay value used when the entry had no start.
        return startDate + (allDay ? " All Day" : " " + DayBounds.formatTime(start));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_events_list, null);
            vh = new ViewHolder();
            vh.titleView = ((TextView) convertView.findViewById(R.id.tvTitle));
            vh.descriptionView = ((TextView) convertView.findViewById(R.id.tvDescription));
            vh.dateView = ((TextView) convertView.findViewById(R.id.tvDate));
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        convertView.setBackgroundResource(tabletLayout ? R.drawable.selector_tablet_events_list_item : R.drawable.selector_events_list_item);
        // Only the row at selectedPosition is activated. It starts at 0, so the first row looks
        // selected before setSelectedPosition runs, although no entry is published to the store
        // until then.
        convertView.setActivated(selectedPosition == position);

        // The more icon is looked up on each bind instead of being held in the ViewHolder, and it
        // is tinted only when a theme color exists.
        if (Style.hasThemeColor())
            ((ImageView) convertView.findViewById(R.id.ivMore)).setColorFilter(Style.getAppThemeColor(convertView.getContext()));
        CalendarEntries.CalendarEntry event = getEvent(position);
        vh.titleView.setText(event.getSummary());
        vh.descriptionView.setText(event.getDescription());

        String date = formatEventDate(event);
        vh.dateView.setText(date);
        return convertView;
    }

    private class ViewHolder {
        TextView titleView, descriptionView, dateView;
    }
}
