/*
 * Fetches the announcements of every course section, for each term whose course entries are in
 * MenuCache, and keeps them in the shared announcementArrayCache keyed by section id.
 * doInBackground submits one request per section to a TaskExecutor, then waits on the futures in
 * submit order. Each result is sorted by sortAnnouncements and stored. A CountUpdateEvent is
 * posted only if at least one section returned entries. The optional Dismissible is dismissed once
 * the work ends.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Courses;
import com.c.a.courses.Feed;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.CountUpdateEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Dismissible;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.AscendingDateComparator;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.DescendingDateComparator;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Loads the announcements of the current courses.
 */
public class AnnouncementsTask extends ProgressTask<Object, Object, Object> {
    private Context context;
    protected String url;
    protected boolean useCache;
    /**
     * Free-text order read by sortAnnouncements; blank or unrecognised values leave the server
     * order untouched.
     */
    protected String sortOrder;

    /**
     * Stays null with the five-argument constructor, in which case onPostExecute does nothing.
     */
    private Dismissible listener;

    /**
     * Constructor
     *
     * @param ctx      The context
     * @param url      The URL to hit
     * @param refresh  Unused
     * @param useCache Whether to use the content cache
     * @param sortBy   The sort order to use
     */
    public AnnouncementsTask(Context ctx, String url, boolean refresh, boolean useCache, String sortBy) {
        this.context = ctx;
        this.url = url;
        this.useCache = useCache;
        this.sortOrder = sortBy;
    }

    public AnnouncementsTask(Context ctx, String url, boolean refresh, boolean useCache, String sortBy, Dismissible listener) {
        this.context = ctx;
        this.url = url;
        this.useCache = useCache;
        this.sortOrder = sortBy;
        this.listener = listener;
    }

    /**
     * Sort the announcements by the configured order.
     *
     * @param feedEntries The entries
     */
    protected void sortAnnouncements(Feed.FeedEntry[] feedEntries) {
        // The value is trimmed and has its spaces removed before matching, so "Newest To Oldest"
        // becomes "newesttooldest" once lowercased and picks the descending comparator.
        if (!CommonUtils.isBlank(sortOrder)) {
            Comparator sorter = null;
            String sort = sortOrder.trim();
            sort = sort.replace(" ", "");
            // "descending" must be tested before "ascending", because "descending" contains
            // "ascending" as a substring and would otherwise select the ascending order.
            if (sort.toLowerCase().contains("descending")) {
                sorter = new DescendingDateComparator();
            } else if (sort.toLowerCase().contains("newesttooldest")) {
                sorter = new DescendingDateComparator();
            } else if (sort.toLowerCase().contains("ascending")) {
                sorter = new AscendingDateComparator();
            } else if (sort.toLowerCase().contains("oldesttonewest")) {
                sorter = new AscendingDateComparator();
            }
            if (sorter != null) {
                // Sorts the caller's array in place, so the same array that doInBackground then
                // caches is the sorted one.
                Arrays.sort(feedEntries, sorter);
            }
        }
    }

    /**
     * Fetches the announcements of every course section and caches them by section id.
     *
     * @param objects params
     * @return Always null; the results go to the cache.
     */
    @Override
    protected Object doInBackground(Object... objects) {

        // With no logged-in user nothing is fetched and the cache is left as it was.
        if (!CommonUtil.isLoggedIn()) {
            return null;
        }

        boolean updated = false;
        TaskExecutor executor = new TaskExecutor();
        List<Future<Response>> list = new ArrayList<>();
        Iterable<String> termKeys = CoursesScreen.getUnsortedTermKeys();
        for (String termCode : termKeys) {
            // Terms with no cached course entries are skipped entirely.
            List<Courses.CourseEntry> entries = MenuCache.getEntries(termCode);
            if (entries != null) {
                if (!CommonUtils.isBlank(url)) {
                    // Read before the clear below, so it is true only when the cache was empty at
                    // this point; in that case redirects are not followed.
                    final boolean refresh = PushNotificationStateStore.announcementArrayCache.isEmpty();
                    // Runs once for each term that has entries and a non-blank URL.
                    PushNotificationStateStore.announcementArrayCache.clear();
                    for (Courses.CourseEntry entry : entries) {
                        // Get an id
                        final String id = entry.getSectionId();
                        if (CommonUtils.isBlank(id)) {
                            continue;
                        }

                        final String term = entry.getSectionTerm();

                        // An empty placeholder is stored first, so a section id repeated within
                        // the term is requested only once. The placeholder remains if the answer
                        // has no entries.
                        if (!PushNotificationStateStore.announcementArrayCache.containsKey(id)) {
                            PushNotificationStateStore.announcementArrayCache.put(id, new Feed.FeedEntry[0]);
                            list.add(executor.submit(new Callable<Response>() {
                                public Response fetchAnnouncements() {
                                    // The target is built as url + "/" + encoded id +
                                    // "/announcements?termcode=" + encoded term.
                                    String target = url.trim() + "/" + CommonUtils.percentEncode(id) + "/announcements" + "?termcode=" + CommonUtils.percentEncode(term);
                                    Request request = new Request(target);
                                    request.setCallback(AuthCredentials.getInstance());
                                    request.setFollowRedirects(!refresh);
                                    Response response = ResponseStatus.fetchResponse(request, AppConfig.BASE_TIMEOUT * 3L);
                                    if (response != null) {
                                        // The section id travels in the error-message slot, so the
                                        // result loop can tell which section a response belongs
                                        // to.
                                        response.setErrorMessage(id);
                                    }
                                    return response;
                                }

                                @Override
                                public Response call() {
                                    return fetchAnnouncements();
                                }
                            }));
                        }
                    }
                }
            }
        }

        // Futures are awaited in submit order, so one slow section holds up the handling of later
        // ones.
        for (Future<Response> future : list) {
            Response response = null;
            try {
                response = future.get();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while waiting stops the whole loop, and the remaining responses are
                // not read.
                break;
            }
            if (response == null) {
                continue;
            }
            // A 401 empties the cache, logs the user out and stops processing all remaining
            // responses.
            if (response.getStatusCode() == 401) {
                PushNotificationStateStore.announcementArrayCache.clear();
                CommonUtil.logoutIfAuthenticated(context);
                break;
            }

            if (!response.isError()) {
                Feed feed = Feed.wrap(response.getModel());
                if (feed == null) {
                    continue;
                }
                // Reads back the section id set on the response in fetchAnnouncements.
                String sectionID = response.getErrorMessage();
                if (sectionID == null) {
                    continue;
                }
                // Feeds with zero entries do not count as an update and keep their empty
                // placeholder.
                if (feed.getEntries().length > 0) {
                    updated = true;
                    Feed.FeedEntry[] entries = feed.getEntries();
                    sortAnnouncements(entries);
                    PushNotificationStateStore.announcementArrayCache.put(sectionID, entries);
                }
            }
        }
        if (updated) {
            // Posted at most once per run, however many sections changed.
            EventBus.getDefault().post(new CountUpdateEvent(Analytics.ANNOUNCEMENTS));
        }
        return null;
    }

    /**
     * Launches the dismissal of components after our load is complete
     *
     * @param o The payload
     */
    @Override
    protected void onPostExecute(Object o) {
        // Runs whether or not anything was fetched, including the early logged-out return.
        if (listener != null) {
            listener.dismiss();
        }
    }
}
