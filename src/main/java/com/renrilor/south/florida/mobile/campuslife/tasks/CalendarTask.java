/*
 * Downloads an iCalendar feed for one URL on a background thread, parses it into calendar entries
 * and sorts the ones that have not yet ended into lists for today, this week, the weekend and this
 * month. The lists go into static maps of PushNotificationStateStore keyed by the URL.
 * doInBackground calls loadCalendar, which fetches and parses only when no upcoming list exists
 * yet for the URL or a refresh is forced, then passes the entries to bucketEvents. Each date-range
 * helper builds a fresh calendar from the current clock and widens its range by timeoutMillis at
 * both ends.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.text.format.DateUtils;

import biweekly.Biweekly;
import biweekly.ICalendar;

import com.campus.app.AppConfig;
import com.c.a.courses.CalendarEntries;
import com.c.a.courses.CalendarEntries.CalendarEntry;
import com.c.a.courses.Payload;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.AuthCredentials;
import com.c.a.util.CommonUtils;
import com.ralrazo.ical.IcsParser;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.TimestampComparator;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.campus.app.core.DateParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarTask extends ProgressTask
{

	private String url;
	/**
	 * Set to five seconds in the constructor; the range checks add it as slack on both bounds, so
	 * an event that starts five seconds after the week ends still counts as this week.
	 */
	private long timeoutMillis;
	private boolean forceRefresh;
	private boolean authenticate;

	public CalendarTask(String url, boolean forceRefresh, boolean authenticate)
	{
		this.url = url;
		this.timeoutMillis = TimeUnit.SECONDS.toMillis(5);
		this.forceRefresh = forceRefresh;
		this.authenticate = authenticate;
	}

	/**
	 * Uses a US locale, so day and month names stay in English, and a null timeZone leaves the
	 * formatter on the device default zone; for example, pattern "EEE" gives "Mon" for an instant
	 * on a Monday in that zone.
	 */
	public static String formatDate(String pattern, long milliseconds, String timeZone)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliseconds);

		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
		if (timeZone != null)
		{
			dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		}

		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Weeks start on Monday, so setting DAY_OF_WEEK in isThisWeek and isWeekend stays inside the
	 * Monday-to-Sunday week that holds now; on a Sunday, setting Saturday lands on the day before.
	 */
	private Calendar newCalendar()
	{
		final Calendar calendar = new GregorianCalendar();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTimeInMillis(System.currentTimeMillis());
		return calendar;
	}

	/**
	 * An entry can land in several lists at once.
	 */
	private void bucketEvents(CalendarEntry[] events)
	{
		// firstList holds ongoing or today's events, secondList this month, thirdList the weekend,
		// fourthList this week, and rest every kept entry.
		ArrayList<CalendarEntry> firstList = new ArrayList<CalendarEntry>();
		ArrayList<CalendarEntry> secondList = new ArrayList<CalendarEntry>();
		ArrayList<CalendarEntry> thirdList = new ArrayList<CalendarEntry>();
		ArrayList<CalendarEntry> fourthList = new ArrayList<CalendarEntry>();
		ArrayList<CalendarEntry> rest = new ArrayList<CalendarEntry>();

		// Null or empty input still reaches the puts below, which replace any earlier lists for
		// this URL with empty ones.
		if (events != null && events.length > 0)
		{
			// sort by timestamp
			Arrays.sort(events, new TimestampComparator());

			// Taken once, so every entry is judged against the same instant.
			long key = System.currentTimeMillis();
			for (CalendarEntry e : events)
			{
				long start = e.getStart();
				long finish = e.getEnd();
				// An end of zero counts as open-ended and is kept; otherwise only entries that
				// have not ended pass, and one ending exactly now still counts.
				if (finish == 0 || finish >= key)
				{
					// Tags each kept entry with the feed URL it came from.
					e.setString("icalname", url);
					rest.add(e);
					// ongoing and today's events
					if (isOngoing(key, e) || DateUtils.isToday(start))
					{
						firstList.add(e);
					}

					// this week
					if (isThisWeek(start))
					{
						fourthList.add(e);
					}

					// weekend
					if (isWeekend(start))
					{
						thirdList.add(e);
					}

					// this month
					if (isThisMonth(start))
					{
						secondList.add(e);
					}

					// Checked after the add, so the loop stops once rest holds maxListSize + 1
					// entries; because of the sort, these are the entries that come first in
					// comparator order.
					if (rest.size() > AppConfig.maxListSize)
					{
						break;
					}
				}
			}
		}

		PushNotificationStateStore.upcomingEventsByUrl.put(url, rest);
		PushNotificationStateStore.todayEventsByUrl.put(url, firstList);
		PushNotificationStateStore.thisWeekEventsByUrl.put(url, fourthList);
		PushNotificationStateStore.weekendEventsByUrl.put(url, thirdList);
		PushNotificationStateStore.thisMonthEventsByUrl.put(url, secondList);
	}

	private boolean isWeekend(long date)
	{
		final Calendar calendar = newCalendar();
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);

		calendar.clear(Calendar.HOUR);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);

		long saturday = calendar.getTimeInMillis();
		// Saturday 00:00 plus two days is Monday 00:00, so the range covers all of Saturday and
		// Sunday plus the slack.
		long sunday = saturday + DateUtils.DAY_IN_MILLIS * 2;
		return date >= saturday - timeoutMillis && date <= sunday + timeoutMillis;
	}

	private boolean isOngoing(long date, CalendarEntry event)
	{
		// let's compare for start..end
		Date start = new Date(event.getStart());
		Date end = new Date(event.getEnd());
		Date now = new Date(date);

		// Both bounds are strict, so an event starting exactly now is not ongoing, and one with an
		// end of zero never is, since its end lies at the epoch.
		return (now.after(start) && now.before(end));
	}

	private boolean isThisWeek(long date)
	{
		final Calendar calendar = newCalendar();
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

		calendar.clear(Calendar.HOUR);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);

		long start = calendar.getTimeInMillis();
		// Covers Monday 00:00 up to the next Monday 00:00.
		long finish = start + DateUtils.WEEK_IN_MILLIS;
		return date >= start - timeoutMillis && date <= finish + timeoutMillis;
	}

	private boolean isThisMonth(long date)
	{
		final Calendar calendar = newCalendar();
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

		calendar.clear(Calendar.HOUR);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);

		long start = calendar.getTimeInMillis();
		// Adds the month's day count to the first day: in a 30-day month, the 1st at 00:00 plus 30
		// days is the 1st of the next month at 00:00.
		long finish = calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS * calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		return date >= start - timeoutMillis && date <= finish + timeoutMillis;
	}

	protected String loadCalendar(Object... params)
	{
		// The URL is returned even when this branch is skipped.
		if (!CommonUtils.isBlank(url) && (!PushNotificationStateStore.upcomingEventsByUrl.containsKey(url) || forceRefresh))
		{
			Request request = new Request(url.trim());
			if (authenticate)
			{
				request.setCallback(AuthCredentials.getInstance());
			}

			request.setCached(true);

			long timeout = AppConfig.requestTimeout * 3L;
			// A null response is reported below as a timeout.
			Response response = ResponseStatus.fetchResponse(request, timeout);
			if (response != null)
			{
				if (!response.isError())
				{
					Payload parsedCal = null;
					try
					{
						// The body is parsed twice: Biweekly takes the first calendar from the
						// text, and IcsParser reads the same text from a byte stream after
						// receiving that calendar.
						InputStream stream = new ByteArrayInputStream(response.getModel().toString().getBytes());

						ICalendar ical = Biweekly.parse(response.getModel().toString()).first();
						IcsParser parser = new IcsParser();
						parser.setCalendar(ical);
						parsedCal = parser.parse(stream);
						stream.close();
					}
					catch (Exception e)
					{
						// A parse failure is only printed; parsedCal stays null and is still
						// passed to wrap.
						ThrowableExtension.printStackTrace(e);
					}

					CalendarEntries entries = CalendarEntries.wrap(parsedCal);
					if (entries != null)
					{
						bucketEvents(entries.getEntries());
					}
				}
				else
				{
					String errorMessage = "Error: " + response.getRawBody();

					errorMessage += "\nFrom: " + url;
					DateParser.logError(errorMessage);

					// No lists are stored on this path, so the URL is not marked as loaded and the
					// next run fetches again.
					reportProgress("error");
				}
			}
			else
			{
				String errorMessage = "Timed out waiting for a response from the network.";

				errorMessage += "\nFrom: " + url;
				DateParser.logError(errorMessage);

				reportProgress("error");
			}
		}
		return url;
	}

	@Override
	protected String doInBackground(Object[] params)
	{
		// The result is the URL, so the caller can tell which feed finished.
		return loadCalendar(params);
	}
}
