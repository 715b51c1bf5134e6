package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.AppConfig;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedInEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;

import org.greenrobot.eventbus.EventBus;

/**
 * Authenticates a user name and password against the login module's "url". The result is the
 * Response, or null when no request could be made; a null network answer is reported through
 * progress ("error"). On success the credentials are stored and a login event is posted.
 */
public class LoginTask extends ProgressTask<Object, Object, Object> {

    protected Context context;
    private String userName;
    private String password;

    public LoginTask(Context context, String userName, String password) {
        this.context = context;
        this.userName = userName;
        this.password = password;
    }

    /**
     * The login module's "url", or null when the module or its url is not configured.
     */
    protected static String getAuthUrl() {
        // Both the module and its resource may be missing; either way the result is null, which
        // callers treat like a blank url.
        PlistDict settings = (ModuleConfig.autoLogoutSettings == null) ? null : ModuleConfig.autoLogoutSettings.getResource();
        return (settings == null) ? null : settings.getString("url");
    }

    protected Response authenticate(Object... params) {
        String url = getAuthUrl();
        // With no url or no user name, no request is made: the result is null, nothing is
        // reported, and the shared credentials are left as they were.
        if (CommonUtils.isBlank(url) || CommonUtils.isBlank(userName)) {
            return null;
        }

        // This is the same shared instance LogoutTask sends, so the name set here goes out with
        // the later logout request.
        AuthCredentials credentials = AuthCredentials.getInstance();
        credentials.setName(userName);
        credentials.setPassword(password);

        Request request = new Request(url.trim(), credentials);
        // The wait is three times the app timeout, so a timeout of 20000 gives 60000. The L keeps
        // the product in long arithmetic.
        Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);

        // The password is cleared before "error" is reported, so the shared credentials no longer
        // hold it once the caller reacts.
        if (response == null) {
            // no answer from the network: the caller shows the network message
            credentials.setPassword(null);
            reportProgress("error");
        } else if (response.isError() || response.getStatusCode() > 200) {
            // rejected: the password is not kept
            credentials.setPassword(null);
        } else {
            // Only a non-error answer with a status of 200 or below is stored. A 201 or 204 counts
            // as rejected.
            storeCredentials(response);
        }
        return response;
    }

    /**
     * Writes the same name and password under the same keys to three stores. The logged-in flag
     * and the event come last, so a LoggedInEvent subscriber finds everything already stored.
     */
    private void storeCredentials(Response response) {
        SecurePrefs.writeSecureString("com.dub.app.auth_name", userName);
        SecurePrefs.writeSecureString("com.dub.app.auth_password", password);

        PropertyStore store = PropertyStore.getInstance();
        store.setProperty("com.dub.app.auth_name", userName);
        store.setProperty("com.dub.app.auth_password", password);
        // The raw answer body is kept only on success.
        store.setProperty("com.dub.app.auth_response", response.getRawBody());

        PushNotificationStateStore.savePushPreference(context, "com.dub.app.auth_name", userName);
        PushNotificationStateStore.savePushPreference(context, "com.dub.app.auth_password", password);
        PushNotificationStateStore.credentialsStored = true;
        AppConfig.isLoggedIn = true;

        EventBus.getDefault().post(new LoggedInEvent());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return authenticate(params);
    }

    /**
     * Logs the user out: the logout address derived from the login module's "url" is requested
     * with the current credentials, then the stored session data is cleared whatever the answer.
     * The result is the Response (null when no request could be made).
     */
    public static class LogoutTask extends ProgressTask<Object, Object, Object> {

        protected Context context;

        public LogoutTask(Context context) {
            this.context = context;
        }

        protected Response logout(Object... params) {
            Response response = null;
            String url = getAuthUrl();
            if (!CommonUtils.isBlank(url)) {
                url = url.trim();
                // ".../json/..." services have their logout page beside the json folder
                int json = url.indexOf("/json");
                // The address is cut at the first "/json": "host/app/json/auth" gives
                // "host/app/logout". A "/json" at index 0 is not cut, and a url without it just
                // gets "/logout" appended.
                String logoutUrl = (json > 0 ? url.substring(0, json) : url) + "/logout";
                Request request = new Request(logoutUrl, AuthCredentials.getInstance());
                response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);
            }

            // Session data is cleared after the request, so the logout still carries the current
            // credentials. It is also cleared when the url is blank and no request is made.
            SettingsScreen.clearAuthData();
            AppConfig.isLoggedIn = false;
            return response;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return logout(params);
        }
    }

    /**
     * The same logout, under the name the home screen uses.
     */
    public static class LogoutRequest extends LogoutTask {

        /**
         * This adds nothing to LogoutTask; its behaviour is identical.
         */
        public LogoutRequest(Context context) {
            super(context);
        }
    }
}
