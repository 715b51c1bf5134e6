/*
 * Runs one request for the url and passes three times AppConfig.timeout to
 * ResponseStatus.fetchResponse, then unwraps the profile from the answer's model. loadItem clears
 * failed first and sets it only on a timeout or an error answer. So a null result with failed
 * still false means a blank url or an answer without a usable profile.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.AppConfig;
import com.campus.app.core.DateParser;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Profile;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;

/**
 * Loads one directory profile (Profile.ProfileEntry, null when there is none). failed tells a
 * request that did not succeed apart from a profile that is simply missing.
 */
public class SingleItemTask extends ProgressTask<Object, Object, Object> {

    protected Context context;
    protected String url;
    protected boolean isPrivate;
    protected boolean failed;

    public SingleItemTask(Context context, String url, boolean isPrivate) {
        this.context = context;
        this.url = url;
        this.isPrivate = isPrivate;
    }

    protected Profile.ProfileEntry loadItem(Object... params) {
        // Reset first so a value from an earlier call to loadItem does not carry over.
        failed = false;
        // A blank url sends no request and leaves failed false.
        if (CommonUtils.isBlank(url)) {
            return null;
        }

        // isPrivate decides whether the shared AuthCredentials go with the request; the url is
        // trimmed either way.
        Request request = isPrivate
                ? new Request(url.trim(), AuthCredentials.getInstance())
                : new Request(url.trim());
        Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);
        // A null response is taken as a timeout, as the logged message says.
        if (response == null) {
            failed = true;
            DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + url);
            return null;
        }
        if (response.isError()) {
            failed = true;
            // A 401 answer also signs the user out through CommonUtil before the error is logged.
            if (response.getStatusCode() == 401) {
                CommonUtil.logoutIfAuthenticated(context);
            }
            DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + url);
            return null;
        }

        // A model that Profile.wrap cannot use gives null without setting failed.
        Profile profile = Profile.wrap(response.getModel());
        return (profile == null) ? null : profile.getProfile();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadItem(params);
    }
}
