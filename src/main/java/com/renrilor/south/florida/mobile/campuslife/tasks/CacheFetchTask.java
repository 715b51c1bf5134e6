/*
 * For a logged-in user, fetches a URL with AuthCredentials as the request callback, wraps the body
 * as Discussions and stores it in PushNotificationStateStore.loadResultsByKey under the given key,
 * then posts a count update for the discussions module. A 401 error logs the user out through
 * CommonUtil.logoutIfAuthenticated. Every path returns null, so consumers read the fetched data
 * from the shared map, not from the task result.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Discussions;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.CountUpdateEvent;

import org.greenrobot.eventbus.EventBus;

public class CacheFetchTask extends ProgressTask<Object, Object, Object> {

    protected String url;

    protected boolean enabled;

    protected String label;

    private String cacheKey;

    private Context context;

    public CacheFetchTask(Context context, String url, String key, boolean loggedIn, boolean enabled, String label) {
        this.context = context;
        this.url = url;
        this.enabled = enabled;
        this.label = label;
        this.cacheKey = key;
    }

    /**
     * Does nothing unless the user is logged in and both the key and the URL are non-blank; the
     * URL is trimmed before use.
     */
    protected Discussions fetchAndCache(Object... params) {
        if (!CommonUtil.isLoggedIn()) {
            return null;
        }

        if (!CommonUtils.isBlank(cacheKey) && !CommonUtils.isBlank(url)) {
            Request request = new Request(url.trim());
            request.setCallback(AuthCredentials.getInstance());

            Response response = ResponseStatus.fetchResponse(request, AppConfig.requestTimeout * 3L);

            if (response != null) {
                if (!response.isError()) {
                    Discussions discussions = Discussions.wrap(response.getModel());
                    // Replaces any earlier result for the same key; the count event is posted
                    // after the put, so listeners that react to it find the new data.
                    PushNotificationStateStore.loadResultsByKey.put(cacheKey, discussions);
                    EventBus.getDefault().post(new CountUpdateEvent(Analytics.DISCUSSIONS_MODULE));
                } else if (response.isError() && response.getStatusCode() == 401) {
                    CommonUtil.logoutIfAuthenticated(context);
                }
            }
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchAndCache(params);
    }

}
