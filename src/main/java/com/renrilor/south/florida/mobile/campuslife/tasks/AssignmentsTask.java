package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.Assignments;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Courses;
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

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Loads the assignments of the current courses.
 */
public class AssignmentsTask extends ProgressTask<Object, Object, Object> {
    private Context context;
    protected String url;
    protected boolean useCache;
    protected String termFilter;

    private Dismissible listener;

    /**
     * Construct an assignments request
     *
     * @param ctx        Context
     * @param url        The URL to hit
     * @param refresh    Unused
     * @param useCache   Whether it's time to use the cache for the most part
     * @param termFilter The filter for the terms of the courses
     */
    public AssignmentsTask(Context ctx, String url, boolean refresh, boolean useCache, String termFilter) {
        this.context = ctx;
        this.url = url;
        this.useCache = useCache;
        this.termFilter = termFilter;
    }

    /**
     * Construct an assignments request
     *
     * @param ctx        Context
     * @param url        The URL to hit
     * @param refresh    Unused
     * @param useCache   Whether it's time to use the cache for the most part
     * @param termFilter The filter for the terms of the courses
     * @param listener   The task listener
     */
    public AssignmentsTask(Context ctx, String url, boolean refresh, boolean useCache, String termFilter, Dismissible listener) {
        this.context = ctx;
        this.url = url;
        this.useCache = useCache;
        this.termFilter = termFilter;
        this.listener = listener;
    }

    /**
     * Fetches the assignments of every course section and caches them by section id.
     *
     * @param objects params
     * @return Always null; the results go to the cache.
     */
    @Override
    protected Object doInBackground(Object... objects) {

        if (!CommonUtil.isLoggedIn()) {
            return null;
        }

        boolean updated = false;
        TaskExecutor executor = new TaskExecutor();
        List<Future<Response>> list = new ArrayList<>();

        Iterable<String> termKeys = CoursesScreen.getUnsortedTermKeys();
        for (String termCode : termKeys) {
            List<Courses.CourseEntry> entries = MenuCache.getEntries(termCode);
            if (entries != null) {
                if (!CommonUtils.isBlank(url)) {
                    // True only when no assignments are cached yet; it turns off redirect
                    // following for these requests.
                    final boolean refresh = PushNotificationStateStore.contentCache.isEmpty();
                    for (Courses.CourseEntry entry : entries) {
                        // Get an id
                        final String id = entry.getSectionId();
                        if (CommonUtils.isBlank(id)) {
                            continue;
                        }

                        final String term = entry.getSectionTerm();
                        // Unlike announcements, duplicate section ids are fetched more than once,
                        // the later result overwriting the earlier.
                        list.add(executor.submit(new Callable<Response>() {
                            public Response fetchAssignments() {
                                String target = url.trim() + "/" + CommonUtils.percentEncode(id) + "/assignments?termcode=" + CommonUtils.percentEncode(term);
                                Request request = new Request(target.trim());
                                request.setCallback(AuthCredentials.getInstance());
                                request.setFollowRedirects(!refresh);
                                Response response = ResponseStatus.fetchResponse(request, AppConfig.BASE_TIMEOUT * 3L);
                                if (response != null) {
                                    response.setErrorMessage(id);
                                }
                                return response;
                            }

                            @Override
                            public Response call() {
                                return fetchAssignments();
                            }
                        }));
                    }
                }
            }
        }
        // Cleared after all requests are submitted, so the cache is rebuilt only from this run's
        // responses.
        PushNotificationStateStore.contentCache.clear();

        for (Future<Response> future : list) {
            Response response = null;
            try {
                response = future.get();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            if (response == null) {
                continue;
            }
            if (response.getStatusCode() == 401) {
                // Unlike announcements, assignments already stored are kept on 401 before logging
                // out.
                CommonUtil.logoutIfAuthenticated(context);
                break;
            }
            if (!response.isError()) {
                String sectionID = response.getErrorMessage();
                if (sectionID == null) {
                    continue;
                }
                Assignments assignments = Assignments.wrap(response.getModel());
                if (assignments != null) {
                    // Sections without assignments get no cache entry.
                    if (assignments.getAssignments().length != 0) {
                        updated = true;
                        PushNotificationStateStore.contentCache.put(sectionID, assignments);
                    }
                }
            }
        }
        if (updated) {
            EventBus.getDefault().post(new CountUpdateEvent(Analytics.ASSIGNMENTS));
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
        if (listener != null) {
            listener.dismiss();
        }
    }
}
