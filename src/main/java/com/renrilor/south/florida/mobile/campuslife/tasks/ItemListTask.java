package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;
import android.text.format.DateUtils;

import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Feed;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.Payload;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.ralrazo.ical.FeedParser;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.AscendingDateComparator;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.DescendingDateComparator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads an RSS/Atom feed and returns its entries (Feed.FeedEntry[]), limited to the last windowDays
 * days and sorted by sortOrder. Also holds the date helpers the feed screens share.
 */
public class ItemListTask extends UrlFetchTask {

    protected Context context;
    protected String url;
    protected boolean reload;
    protected boolean isPrivate;
    protected String sortOrder;
    protected int windowDays;

    public ItemListTask(Context context, String url, boolean reload, boolean isPrivate, String sortOrder, int windowDays) {
        this.context = context;
        this.url = url;
        this.reload = reload;
        this.isPrivate = isPrivate;
        this.sortOrder = sortOrder;
        this.windowDays = windowDays;
    }

    /**
     * Private feeds are requested with the stored credentials; a reload skips cached answers.
     */
    protected void configureRequest(Request request) {
        if (isPrivate) {
            request.setCallback(AuthCredentials.getInstance());
        }
        // A reload turns caching off for this request.
        request.setCached(!reload);
    }

    /**
     * The oldest time an entry may have, from the calendar set back by windowDays.
     */
    protected long toMillis(Calendar cal) {
        return cal.getTimeInMillis();
    }

    /**
     * True when checkMilli (the oldest allowed time) is on or before elapseMilli (the entry's
     * time), i.e. the entry is inside the window.
     */
    protected boolean isOnOrBefore(long elapseMilli, long checkMilli) {
        // An entry exactly at the oldest allowed time is kept.
        return checkMilli <= elapseMilli;
    }

    protected Feed.FeedEntry[] loadItems(Object... params) {
        if (CommonUtils.isBlank(url)) {
            return null;
        }

        Request request = new Request(url.trim());
        request.setFollowRedirects(true);
        configureRequest(request);

        Response response = fetchAnswer(request, url);
        if (response == null) {
            return null;
        }

        // A cached request's answer arrives as text (see NetworkHelper), so it is parsed here.
        Payload model = response.getModel();
        if (!(model instanceof JsonRecord)) {
            // Any model that is not a JsonRecord is turned into text and parsed as a feed, read as
            // UTF-8.
            model = new FeedParser().parse(new ByteArrayInputStream(String.valueOf(model).getBytes(StandardCharsets.UTF_8)));
        }
        Feed feed = Feed.wrap(model);
        // Only this failure reports "error". A blank url or a missing answer returns null without
        // a report.
        if (feed == null) {
            reportProgress("error");
            return null;
        }

        Calendar cal = Calendar.getInstance();
        // The window keeps the current time of day. For example, windowDays 7 at 14:00 on the 10th
        // gives 14:00 on the 3rd. With 0, only entries from now on pass, besides undated ones.
        cal.add(Calendar.DAY_OF_YEAR, -windowDays);
        long oldest = toMillis(cal);

        ArrayList<Feed.FeedEntry> kept = new ArrayList<Feed.FeedEntry>();
        for (Feed.FeedEntry entry : feed.getEntries()) {
            long ts = entry.getTimestamp();
            // entries without a date cannot be placed, so they are kept
            if (ts == 0 || isOnOrBefore(ts, oldest)) {
                kept.add(entry);
            }
        }
        Feed.FeedEntry[] entries = kept.toArray(new Feed.FeedEntry[0]);
        sortEntries(entries);
        return entries;
    }

    /**
     * "descending"/"newest to oldest" and "ascending"/"oldest to newest" (spaces and case ignored);
     * anything else keeps the feed's order.
     */
    protected void sortEntries(Feed.FeedEntry[] entries) {
        if (CommonUtils.isBlank(sortOrder)) {
            return;
        }
        // For example, "Newest to Oldest" becomes "newesttooldest". "descending" is checked before
        // "ascending".
        String s = sortOrder.replace(" ", "").toLowerCase();
        Comparator comparator;
        if (s.contains("descending") || s.contains("newesttooldest")) {
            comparator = new DescendingDateComparator();
        } else if (s.contains("ascending") || s.contains("oldesttonewest")) {
            comparator = new AscendingDateComparator();
        } else {
            return;
        }
        // Arrays.sort on objects is stable, so entries with equal dates keep the feed's order.
        Arrays.sort(entries, comparator);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadItems(params);
    }

    public static String formatDate(String pattern, long millis) {
        // A new SimpleDateFormat per call, using the device's default locale and time zone.
        // Instances are not safe to share across threads.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /**
     * "5 minutes ago", "2 days ago", ... relative to now.
     */
    public static String formatRelativeTime(Context context, long millis, long now) {
        return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The link an entry opens: its link, else its enclosure. Null when it has neither.
     */
    public static String resolveLink(Feed.FeedEntry entry) {
        if (entry == null) {
            return null;
        }
        if (!CommonUtils.isBlank(entry.getLink())) {
            return entry.getLink();
        }
        if (!CommonUtils.isBlank(entry.getEnclosureUrl())) {
            return entry.getEnclosureUrl();
        }
        return null;
    }

    /**
     * All entries in one group keyed "All-" + title; an empty map when there are none.
     */
    public static Map<String, ArrayList<Feed.FeedEntry>> groupUnderAll(Feed.FeedEntry[] entries, String title) {
        Map<String, ArrayList<Feed.FeedEntry>> groups = new HashMap<String, ArrayList<Feed.FeedEntry>>();
        if (entries != null && entries.length > 0) {
            // Copied into an ArrayList so the group can grow, since Arrays.asList has a fixed
            // size. A null title gives the key "All-null".
            groups.put("All-" + title, new ArrayList<Feed.FeedEntry>(Arrays.asList(entries)));
        }
        return groups;
    }

    public static Map<String, ArrayList<Feed.FeedEntry>> groupByDate(Feed.FeedEntry[] entries, Context context) {
        return groupByDate(entries, context, false);
    }

    /**
     * Groups entries into Today, Yesterday, This Week and Older. Each key starts with one
     * ordering character that is not shown ("0Today", ...). Every entry gets its relative age in
     * "formattedDateSince". Entries without a date go under Today when undatedAsToday is set,
     * otherwise under Older.
     */
    public static Map<String, ArrayList<Feed.FeedEntry>> groupByDate(Feed.FeedEntry[] entries, Context context, boolean undatedAsToday) {
        // A HashMap keeps no order, so the leading digit of each key is what lets the groups be
        // sorted.
        Map<String, ArrayList<Feed.FeedEntry>> groups = new HashMap<String, ArrayList<Feed.FeedEntry>>();
        if (entries == null) {
            return groups;
        }

        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Local midnight at the start of today.
        long today = cal.getTimeInMillis();
        long yesterday = today - DateUtils.DAY_IN_MILLIS;
        // Midnight six days back. On a Wednesday, for example, "This Week" runs from the Thursday
        // before up to Monday.
        long week = today - 6 * DateUtils.DAY_IN_MILLIS;

        for (Feed.FeedEntry entry : entries) {
            long ts = entry.getTimestamp();
            String key;
            // A timestamp of 0 means the entry has no date.
            if (ts == 0) {
                key = undatedAsToday ? "0Today" : "3Older";
            } else if (ts >= today) {
                key = "0Today";
            } else if (ts >= yesterday) {
                key = "1Yesterday";
            } else if (ts >= week) {
                key = "2This Week";
            } else {
                key = "3Older";
            }
            // Undated entries get no formattedDateSince, even when grouped under Today.
            if (ts != 0) {
                entry.setString("formattedDateSince", formatRelativeTime(context, ts, now));
            }

            ArrayList<Feed.FeedEntry> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<Feed.FeedEntry>();
                groups.put(key, group);
            }
            group.add(entry);
        }
        return groups;
    }
}
