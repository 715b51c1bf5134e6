/*
 * Runs single sign-on login or logout in a custom tab and reports back to the caller with result
 * code 5 or 6. For login, once the helper connects, a background task fetches identity-provider
 * entries. The user id and redirect from those entries build an sso.jsp address, which is opened
 * in the tab. SsoCustomTabsCallback watches page loads while the tab covers the activity. A
 * successful whoami check stores the id and starts this activity again with close_customtabs,
 * which schedules a chat token refresh and finishes. For logout, the tab opens the logout address
 * while a background request hits the logout endpoint and stored credentials are cleared.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.Status;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.customtabs.CustomTabsManager;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.CustomTabsHelperFragment;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class WebLoginCustomTabsActivity extends AbstractScreen {
    private ProgressDialog progressDialog;
    private boolean ssoLogin;
    private boolean stopped;
    private CustomTabsHelperFragment helperFragment;
    private boolean loggedIn;
    private String userId;
    /**
     * Static, so the fallback holds no reference to any instance; it gets the activity as a
     * parameter.
     */
    private static CustomTabsManager.CustomTabFallback fallbackHandler = new CustomTabsManager.CustomTabFallback() {
        @Override
        public void open(Activity context, Uri uri) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, "activity_not_found", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * launch WebLoginCustomTabsActivity, results delivered to googleActivity
     *
     * @param googleActivity  launcher
     * @param ssoLogin    if true sso login performed, otherwise sso logout performed
     */
    public static void launch(Activity googleActivity, boolean ssoLogin) {
        Intent intent = new Intent(googleActivity, WebLoginCustomTabsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // setFlags replaces the two flags added just above, so the intent carries only
        // FLAG_ACTIVITY_CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestCode;

        if (ssoLogin) {
            intent.putExtra("sso_login", true);
            // 5 marks login and 6 logout; onCreate sets the same numbers as the result code.
            requestCode = 5;
        } else {
            intent.putExtra("sso_logout", true);
            requestCode = 6;
        }

        googleActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts this activity again with close_customtabs, so the new instance schedules the chat
     * token refresh and finishes in onCreate.
     */
    private static void closeCustomTabs(Activity context) {
        Intent intent = new Intent(context, WebLoginCustomTabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("close_customtabs", true);
        // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK, which is added
        // above.
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Returns null when the "url" setting is missing.
     */
    private static String buildSsoUrl(String userId, String redirectUrl) {
        String baseUrl = getBaseUrl();
        if (baseUrl == null) return null;
        String sso = null;

        try {
            // Keeps everything before the first "/json" and appends "/sso.jsp"; with no "/json"
            // indexOf gives -1 and substring throws, leaving sso null.
            sso = baseUrl.substring(0, baseUrl.indexOf("/json")) + "/sso.jsp";
            String domain = new URL(baseUrl).getHost();
            Uri uri = Uri.parse(redirectUrl);
            // The service value is read from the full redirect URL before its query is cut off
            // below.
            String service = uri.getQueryParameter("service");

            int index = redirectUrl.indexOf("?");
            // The query is cut only when '?' appears after the first character.
            if (index > 0)
                redirectUrl = redirectUrl.substring(0, index);

            // Since %26 encodes '&', "renew=true" ends up inside the service parameter rather than
            // being a separate one. The user id and domain are appended without encoding.
            sso = sso + "?url=" + CommonUtils.percentEncode(redirectUrl) + "&service=" + CommonUtils.percentEncode(service) + "%26renew=true&u=" + CommonUtils.percentEncode(baseUrl) + "&t=" + userId + "&d=" + domain;
        } catch (Exception ex) {
            // If a step after the first assignment throws, the bare sso.jsp address without
            // parameters is returned.
            ThrowableExtension.printStackTrace(ex);
        }

        return sso;
    }

    private static String getSsoUrl() {
        return ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl");
    }

    private static String getBaseUrl() {
        return ModuleConfig.autoLogoutSettings.getResource().getString("url");
    }

    private static Response fetchIdpInfo() {
        String baseUrl = getBaseUrl();
        String ssoUrl = getSsoUrl();
        // Both settings are required; the request sends the encoded ssoUrl as the idp query value,
        // with two attempts and a 45000L limit.
        if (baseUrl == null || ssoUrl == null) return null;
        Request request = new Request(baseUrl + "?idp=" + CommonUtils.percentEncode(ssoUrl));
        request.setAttempts(2);
        return ResponseStatus.fetchResponse(request, 45000L);
    }

    private static String getLogoutBaseUrl() {
        String baseUrl = getBaseUrl();
        if (baseUrl == null) return null;
        // Every "/login" in the base URL is replaced, not only the last.
        return baseUrl.replace("/login", "/logout");
    }

    private static Response fetchWhoAmI(String userId) {
        String baseUrl = getBaseUrl();
        if (baseUrl == null) return null;
        // Replaces every "login", without a slash, with "whoami". The request authenticates with
        // the user id as both name and password.
        String url = baseUrl.replace("login", "whoami");
        AuthCredentials authCredentials = AuthCredentials.getInstance();
        authCredentials.setName(userId);
        authCredentials.setPassword(userId);
        Request request = new Request(url, authCredentials);
        request.setAttempts(2);
        return ResponseStatus.fetchResponse(request, 45000L);
    }

    private void showProgress(boolean show) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (show)
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading));
    }

    /**
     * Builds the address the tab opens on logout. The SSO URL is cut at its first "/login", or
     * "/logout" is appended when it has none. A logout.html page next to the "/json" path of the
     * "url" setting is added, UTF-8 encoded, as its url parameter. Returns null when ssoUrl is
     * blank or any step throws, such as a missing "url" setting or one without "/json".
     */
    private static String getLogoutUrl() {
        try {
            String url = ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl");
            if (!CommonUtils.isBlank(url)) {
                String ssoLogoutUrl;
                if (url.indexOf("/login") > -1)
                    ssoLogoutUrl = url.substring(0, url.indexOf("/login")) + "/logout";
                else
                    ssoLogoutUrl = url + "/logout";

                String logoutUrl = ModuleConfig.autoLogoutSettings.getResource().getString("url");
                logoutUrl = logoutUrl.substring(0, logoutUrl.indexOf("/json")) + "/logout.html";
                if (!CommonUtils.isBlank(logoutUrl)) {
                    return ssoLogoutUrl + "?url=" + URLEncoder.encode(logoutUrl, "UTF-8");
                }
            }
        } catch (Exception e) {
            Log.e("CampusApp", "WebLoginCustomTabsActivity.getLogoutURL, exception", e);
        }

        return null;
    }

    /**
     * Same styling as the plain web screen, but without the instant-apps option.
     */
    private CustomTabsIntent createCustomTabsSession() {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(helperFragment.getSession());

        if (Style.getBannerBackgroundGradientColors(this).length > 0) {
            int[] colors = Style.getBannerBackgroundGradientColors(this);
            if (colors.length > 0)
                builder.setToolbarColor(colors[0]);

            builder.setSecondaryToolbarColor(Style.getActionbarOverflowColor(this));
        }

        //custom back arrow
        LightingColorFilter colorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        Drawable back = getResources().getDrawable(R.drawable.ic_arrow_back);
        back.setColorFilter(colorFilter);
        builder.setCloseButtonIcon(((BitmapDrawable) back).getBitmap());
        builder.setStartAnimations(this, R.anim.slide_from_left, R.anim.slide_to_right);
        builder.setExitAnimations(this, R.anim.slide_from_right, R.anim.slide_to_left);
        builder.setShowTitle(true);

        return builder.build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageTitle = Analytics.SCREEN_WEB_CUSTOMTABS;

        setContentView(R.layout.screen_web_customtabs);

        Intent intent = getIntent();
        ssoLogin = intent.getBooleanExtra("sso_login", false);
        // The result is set before any branch, so even an early finish reports 5 for login or 6
        // otherwise.
        setResult(ssoLogin ? 5 : 6);

        // Only the instance started by closeCustomTabs carries this extra.
        if (intent.getBooleanExtra("close_customtabs", false)) {
            ChatHelper.scheduleTokenRefresh();
            finish();
            return;
        }

        showProgress(true);

        helperFragment = CustomTabsHelperFragment.getInstance(this);
        // This callback receives the tab's page-load events; the listener below receives the
        // connection.
        helperFragment.setConnectionCallback(new SsoCustomTabsCallback());
        helperFragment.setNavigationCallback(new CustomTabsManager.ConnectionListener() {
            @Override
            public void onConnected() {
                if (ssoLogin) {
                    // Login waits for the entries fetched on a worker thread; its callback runs on
                    // the main thread in onPostExecute.
                    new LoginEntriesTask(new LoginEntriesCallback() {
                        @Override
                        public void onEntries(Map<String, String> entries) {
                            // A null result, meaning fetch error, error response or no "entry"
                            // table, ends the screen with result 5.
                            if (entries == null || entries.isEmpty()) {
                                Log.e("CampusApp", "WebLoginCustomTabsActivity.onCreate empty response from sso.jsp request.");
                                finish();
                                return;
                            }

                            // Kept in the field so SsoCustomTabsCallback can run the whoami check
                            // with the same id.
                            userId = entries.get("id");

                            if (userId == null) {
                                finish();
                                return;
                            }

                            Uri uri = Uri.parse(buildSsoUrl(userId, entries.get("redirectUrl")));
                            helperFragment.mayLaunchUrl(uri, null, null);
                            CustomTabsIntent session = createCustomTabsSession();
                            CustomTabsHelperFragment.launchCustomTab(WebLoginCustomTabsActivity.this, session, uri, fallbackHandler);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                } else {
                    // userId is assigned only in the login branch, so for logout it is null and
                    // the logout request below is sent without credentials.
                    Uri uri = Uri.parse(getLogoutUrl());
                    helperFragment.mayLaunchUrl(uri, null, null);
                    new WebServiceTask(userId, getLogoutBaseUrl(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

                    //clear credentials
                    CommonUtil.clearCredentials((Context) WebLoginCustomTabsActivity.this);

                    CustomTabsIntent session = createCustomTabsSession();
                    CustomTabsHelperFragment.launchCustomTab(WebLoginCustomTabsActivity.this, session, uri, fallbackHandler);
                }
            }

            @Override
            public void onDisconnected() {}
        });
    }

    @Override
    protected void onPause() {
        showProgress(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (stopped) {
            // Removed at once, even after state was saved, so the fragment is gone before
            // finish().
            getSupportFragmentManager().beginTransaction().remove(helperFragment).commitNowAllowingStateLoss();
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This is the flag both onResume and SsoCustomTabsCallback check to tell that the tab is
        // covering the activity.
        stopped = true;
    }

    private interface LoginEntriesCallback {
        void onEntries(Map<String, String> entries);
    }

    /**
     * Fetches identity-provider entries in doInBackground on a worker thread and passes them to
     * the callback in onPostExecute on the main thread.
     */
    private static class LoginEntriesTask extends AsyncTask {
        private LoginEntriesCallback callback;

        LoginEntriesTask(LoginEntriesCallback callback) {
            this.callback = callback;
        }

        /**
         * Returns a HashMap copy of the response's "entry" table. A null response, an error
         * response or a missing table logs or falls through and returns null.
         */
        protected Map<String, String> fetchLoginEntries(Object... objects) {
            Response response = fetchIdpInfo();
            if (response != null) {
                if (response.isError()) {
                    Log.e("CampusApp", "WebLoginCustomTabsActivity.MyLoginAsyncTask web service error, code:" + response.getStatusCode() + ", msg:" + response.getRawBody());
                } else {
                    com.c.a.courses.Status status = com.c.a.courses.Status.wrap(response.getModel());
                    Hashtable<String, String> entries = (Hashtable<String, String>) status.get("entry");
                    if (entries != null) {
                        Map<String, String> params = new HashMap<>();
                        params.putAll(entries);
                        return params;
                    }
                }
            } else {
                Log.e("CampusApp", "WebLoginCustomTabsActivity.MyLoginAsyncTask web service error, Response:NULL");
            }

            return null;
        }

        protected void deliverEntries(Map<String, String> entries) {
            if (callback != null)
                callback.onEntries(entries);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchLoginEntries(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverEntries((Map<String, String>) o);
        }
    }

    /**
     * Runs fetchWhoAmI for the given id off the main thread and hands the Response, possibly null,
     * to the callback on the main thread.
     */
    private static class WhoAmITask extends AsyncTask {
        private String userId;
        private WhoAmICallback callback;

        WhoAmITask(String userId, WhoAmICallback callback) {
            this.userId = userId;
            this.callback = callback;
        }

        protected Response requestWhoAmI(Object... objects) {
            return fetchWhoAmI(userId);
        }

        protected void deliverWhoAmI(Response response) {
            if (callback != null)
                callback.onWhoAmI(response);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestWhoAmI(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverWhoAmI((Response) o);
        }
    }

    private interface WhoAmICallback {
        void onWhoAmI(Response response);
    }

    /**
     * Sends one request to url, attaching the user id as name and password only when it is
     * non-null. A null callback makes deliver do nothing.
     */
    private static class WebServiceTask extends AsyncTask {
        private String userId;
        private String url;
        private WebServiceCallback callback;

        WebServiceTask(String userId, String url, WebServiceCallback callback) {
            this.userId = userId;
            this.url = url;
            this.callback = callback;
        }

        protected Response request(Object... objects) {
            Request request = new Request(url);
            if (userId != null) {
                AuthCredentials authCredentials = AuthCredentials.getInstance();
                authCredentials.setName(userId);
                authCredentials.setPassword(userId);
                request.setCallback(authCredentials);
            }
            return ResponseStatus.fetchResponse(request, 45000L);
        }

        protected void deliver(Response response) {
            if (callback != null)
                callback.onResponse(response);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliver((Response) o);
        }
    }

    private interface WebServiceCallback {
        void onResponse(Response response);
    }

    /**
     * Reacts only while the activity is stopped and in login mode. Each finished page load starts
     * a whoami check until one succeeds. Because loggedIn is set only in that success callback,
     * loads that finish before then can each start their own check.
     */
    private class SsoCustomTabsCallback extends CustomTabsCallback {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            if (!stopped) return;
            if (!ssoLogin) return;

            if (navigationEvent == NAVIGATION_FINISHED) {
                if (!loggedIn) {
                    new WhoAmITask(userId, new WhoAmICallback() {
                        @Override
                        public void onWhoAmI(Response response) {
                            // A null or error response leaves the tab open, so the next finished
                            // page load tries again.
                            if (response == null || response.isError()) return;

                            // The user id is stored as both the saved auth name and the saved
                            // password.
                            SecurePrefs.writeSecureString("com.dub.app.auth_name", userId);
                            SecurePrefs.writeSecureString("com.dub.app.auth_password", userId);

                            loggedIn = true;
                            closeCustomTabs(WebLoginCustomTabsActivity.this);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
            }
        }
    }
}
