/*
 * Loads a user timeline through twitter4j with OAuth credentials read from
 * PushNotificationStateStore. Each status becomes a table with title, pubDate and an optional
 * link, and the tables are wrapped as a Feed. fetchEntries drives the flow: fetchTimeline builds a
 * JsonRecord holding an "entries" list, Feed.wrap converts it, and sortEntries orders the result
 * by the configured sort order. Failures report "error" progress and give a null result. The
 * screen name comes from the URL's screen_name query parameter, falling back to the stored
 * logged-in user value.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.net.Uri;
import android.text.format.DateFormat;

import com.campus.app.core.DateParser;
import com.c.a.courses.Feed;
import com.c.a.courses.JsonRecord;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.AscendingDateComparator;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.DescendingDateComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterFeedTask extends ProgressTask<Object, Object, Object> {

    protected String url;

    private boolean includeRetweets = false;
    private String sortOrder;

    private int page = 0;

    public TwitterFeedTask(String url, boolean loggedIn, boolean enabled, String sortOrder) {
        this.url = url;
        this.sortOrder = sortOrder;
    }

    /**
     * Builds a new client on each call from four stored OAuth values. A TwitterException from
     * getUserTimeline is printed, and the record is still returned with an empty entry list. The
     * record is null only when the factory yields no client.
     */
    public JsonRecord fetchTimeline(boolean withRetweets, String urlTwitterFeed, int page) {
        List<twitter4j.Status> statuses = new ArrayList<twitter4j.Status>();
        ObjectList entryList = new ObjectList();

        String twitterLoggedInUser = PushNotificationStateStore.getStoredValue("isTwitterLogedIn");
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(PushNotificationStateStore.getStoredValue("oauth_consumer_key"));
        cb.setOAuthConsumerSecret(PushNotificationStateStore.getStoredValue("oauth_consumer_secret"));

        String accessToken = PushNotificationStateStore.getStoredValue("oauth_token");
        String tokenSecret = PushNotificationStateStore.getStoredValue("oauth_token_secret");
        cb.setOAuthAccessToken(accessToken);
        cb.setOAuthAccessTokenSecret(tokenSecret);
        Configuration configuration = cb.build();

        TwitterFactory factory = new TwitterFactory(configuration);
        Twitter twitter;
        twitter = factory.getInstance();
        if (twitter != null) {
            try {
                Paging paging = new Paging();
                // At most 100 statuses, and only the first page is requested.
                paging.setCount(100);
                String screenName = null;
                Uri uri = Uri.parse(urlTwitterFeed);
                // A URL without screen_name gives a blank name, which selects the stored logged-in
                // user instead.
                screenName = uri.getQueryParameter("screen_name");
                if (!CommonUtils.isBlank(screenName)) {
                    statuses = twitter.getUserTimeline(screenName, paging);
                } else {
                    statuses = twitter.getUserTimeline(twitterLoggedInUser, paging);
                }
                for (twitter4j.Status status : statuses) {
                    Hashtable<String, String> entryTable = new Hashtable<String, String>();
                    entryTable.put("title", status.getText());
                    // Uses a 24-hour clock, so morning and evening times of the same date differ.
                    entryTable.put("pubDate", (String) DateFormat.format("EEE, dd MMM yyyy HH:mm:ss", status.getCreatedAt()));
                    // Only the first URL entity becomes the link; statuses without one have no
                    // "link" key at all.
                    URLEntity entity[] = status.getURLEntities();
                    if (entity != null && entity.length > 0) {
                        URLEntity urlent = entity[0];
                        if (urlent != null) {
                            String loc = urlent.getURL();
                            if (!CommonUtils.isBlank(loc)) {
                                entryTable.put("link", loc);
                            }
                        }
                    }
                    entryList.add(entryTable);
                }
            } catch (TwitterException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

            // The record has a single key, "entries", holding the per-status tables in timeline
            // order.
            Hashtable<String, Object> table = new Hashtable<String, Object>();
            table.put("entries", entryList);

            JsonRecord record = new JsonRecord(table);
            return record;
        }
        return null;
    }

    /**
     * A blank URL returns null without reporting anything. A null record is logged as a network
     * timeout and reports "error", and so does a null Feed.
     */
    protected Feed.FeedEntry[] fetchEntries(Object... params) {
        if (!CommonUtils.isBlank(url)) {

            JsonRecord record = fetchTimeline(includeRetweets, url.trim(), page);
            if (record == null) {
                DateParser.log("Timed out waiting for a response from the network.\nFrom: " + url);

                reportProgress("error");
            } else {
                Feed feed = Feed.wrap(record);
                if (feed != null) {
                    Feed.FeedEntry[] entries = feed.getEntries();
                    sortEntries(entries);

                    return entries;
                } else {
                    reportProgress("error");
                }
            }
        }
        return null;
    }

    /**
     * The timeline's entries, as fetchEntries loads them.
     */
    protected Feed.FeedEntry[] loadFeed(Object... params) {
        return fetchEntries(params);
    }

    /**
     * Spaces are removed and matching ignores case, e.g. "Newest to Oldest" becomes
     * "newesttooldest" and sorts descending. Descending is tested first, and an unrecognized or
     * blank order leaves the array in timeline order.
     */
    protected void sortEntries(Feed.FeedEntry[] entries) {
        if (CommonUtils.isBlank(sortOrder)) {
            return;
        }

        String s = sortOrder.replace(" ", "");
        Comparator comparator = null;

        if (s.toLowerCase().contains("descending") || s.toLowerCase().contains("newesttooldest")) {
            comparator = new DescendingDateComparator();
        } else if (s.toLowerCase().contains("ascending") || s.toLowerCase().contains("oldesttonewest")) {
            comparator = new AscendingDateComparator();
        } else {
            return;
        }

        Arrays.sort(entries, comparator);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchEntries(params);
    }
}
