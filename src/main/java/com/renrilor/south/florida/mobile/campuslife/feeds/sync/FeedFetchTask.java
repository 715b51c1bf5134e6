/*
 * Runs in the background to download one configured feed, keep the entries dated inside an age
 * window, and turn them into FeedItems. loadFeeds sends an uncached request, adding stored
 * credentials when useAuth is set, and waits up to three request timeouts. On success it filters
 * the entries by their timestamps. Failures and timeouts are logged, reported as an "error"
 * progress value and answered with items built from an empty list. A blank URL, or a model that
 * Feed.wrap cannot read, gives null instead.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.sync;

import android.content.Context;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.DateParser;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Feed;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedItem;
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedSource;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * AsyncTask that fetches the provided feed and builds its {@link FeedItem}s. Items older than
 * the maximum age, or dated in the future, are left out and their notifications marked as read.
 */
public class FeedFetchTask extends ProgressTask {

    private int maxAgeDays = 365;
    private FeedSource.SingleFeed feed;
    private boolean includeAll;
    private boolean useAuth;
    private String feedKey;
    private Context context;

    public FeedFetchTask(Context c, FeedSource.SingleFeed _feed, boolean _includeAll,
                         boolean _useAuth, String _feedKey, int _maxAgeDays) {
        feed = _feed;
        includeAll = _includeAll;
        useAuth = _useAuth;
        feedKey = _feedKey;
        maxAgeDays = _maxAgeDays;
        context = c;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The task parameters pass straight through. Their first element, when present, is read as
        // a boolean that turns off date filtering.
        return loadFeeds(objects);
    }

    protected ArrayList<FeedItem> loadFeeds(Object... vals) {
        ArrayList<FeedItem> fullList = null;

        // Retrieve the items in the feed
        if (!CommonUtils.isBlank(feed.getUrl())) {
            final Request feedRequest = new Request(feed.getUrl().trim());
            if (useAuth) {
                feedRequest.setCallback(AuthCredentials.getInstance());
            }
            feedRequest.setBufferSize(2004);
            // Marking the request as not cached makes each run fetch the feed again.
            applyRefreshFlag(feedRequest);

            // The wait is three times the app's standard request timeout; a null response is
            // handled below as a timeout.
            final Response response = ResponseStatus.fetchResponse(feedRequest, AppConfig.REQUEST_TIMEOUT * 3L);
            if (response != null) {
                if (!response.isError()) {

                    // De-serialize the response into a Feed model instance
                    final Feed feed = Feed.wrap(response.getModel());
                    // Inside this block, feed names the parsed model and hides the field, so the
                    // SingleFeed has to be reached as this.feed.
                    if (feed != null) {
                        List entryList = new ArrayList<>();
                        final Feed.FeedEntry[] weekItems = feed.getEntries();
                        if (weekItems != null && weekItems.length > 0) {

                            // Only add items from the last maxAgeDays days, up to now
                            final long cutoff = cutoffTime();

                            // now is read once, so every entry is compared against the same
                            // instant.
                            final long now = toMillis(Calendar.getInstance());

                            for (Feed.FeedEntry entry : weekItems) {
                                final long itemTimestamp = entry.getTimestamp();
                                // A null or empty parameter array leaves filtering on. The flag is
                                // read for each entry, but it has the same value for all of them.
                                final boolean stopFilter = vals != null && vals.length > 0 ? (boolean) vals[0] : false;
                                // Because && binds tighter than ||, stopFilter alone is enough to
                                // keep an entry. Otherwise a timestamp of 0 counts as undated and
                                // passes, while a dated entry must lie between the cutoff and now.
                                // With maxAgeDays 365, an entry from 400 days ago or one dated
                                // tomorrow is skipped.
                                if ((itemTimestamp == 0L || itemTimestamp >= cutoff) && isWithin(now, itemTimestamp) || stopFilter) {
                                    entryList.add(entry);
                                } else {
                                    // Mark the notification of a skipped item as read
                                    PushNotificationStateStore.applyNotificationAction(
                                            context,
                                            Analytics.FEED_CATEGORY,
                                            PushNotificationStateStore.NotificationAction.READ,
                                            // The unique key to apply the action
                                            // to.
                                            entry.getString("uniqueKey"));
                                }
                            }
                        }

                        // Build the FeedItems from the kept entries
                        return (ArrayList<FeedItem>) FeedItem.Companion.createFromList(this.feed, entryList);
                    }
                } else {
                    // The response had an error
                    if (response.isError() && response.getStatusCode() == 401) {
                        // The user's credentials are no longer valid. Logout.
                        CommonUtil.logoutIfAuthenticated(context);
                    }
                    // Outside the success block, feed refers to the SingleFeed field, so the log
                    // names the configured feed.
                    DateParser.logError("Error: " + response.getRawBody()
                            + "\nFrom: " + feed);
                    reportProgress(new Object[]{"error"});
                    fullList = (ArrayList<FeedItem>) FeedItem.Companion.createFromList(this.feed, Collections.emptyList());

                }
            } else {
                DateParser.logError(
                        "Timed out waiting for a response from the network.\nFrom: "
                                + feed);
                reportProgress(new Object[]{"error"});
                fullList = (ArrayList<FeedItem>) FeedItem.Companion.createFromList(this.feed, Collections.emptyList());
            }
        }
        // Null is returned here when the URL is blank or Feed.wrap returns null; after an error or
        // a timeout, this holds the result built from the empty list.
        return fullList;
    }

    private void applyRefreshFlag(Request feedRequest) {
        feedRequest.setCached(false);
    }

    /**
     * Subtracts maxAgeDays calendar days from the current moment; with 365, the cutoff is the
     * instant 365 days before now, in milliseconds.
     */
    private long cutoffTime() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -maxAgeDays);
        return toMillis(cal);
    }

    private long toMillis(Calendar cal) {
        return cal.getTimeInMillis();
    }

    /**
     * True when dateToCompare is not later than thisDate; equal instants count as within.
     */
    private boolean isWithin(long thisDate, long dateToCompare) {
        return dateToCompare <= thisDate;
    }

}
