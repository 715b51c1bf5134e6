/*
 * Runs a single-sign-on login inside a WebView screen. On resume it either fetches an SSO session
 * from a configured base URL on a background ProgressTask, or builds the WebView straight away.
 * The task stores the user id, redirect URL, method, body and error page in fields that
 * setupWebView then reads to load or post the first page. The WebViewClient tracks redirects with
 * a flag, so only a settled page whose URL contains "/ssoResponse" saves the user id as the login
 * credentials and marks the app logged in. After that it loads an optional start URL or closes;
 * back navigation, the header buttons and finish() share the exit path.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.Status;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.FingerprintLoginHelper;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URL;
import java.util.Hashtable;

/**
 * Opened for result with request code 5 through start(); the banner label, title, web URL and
 * ONBOARDING extras come from the launching Intent.
 */
public class WebLoginScreen extends AbstractScreen implements View.OnClickListener {
    /**
     * Target of the first server redirect, kept for the whole screen; handleBack closes the screen
     * when the WebView is back on it.
     */
    private String firstRedirectUrl;
    /**
     * URL seen at the previous back press; if a later press finds the same URL, the earlier goBack
     * did not move and the screen closes.
     */
    private String lastUrl;
    /**
     * When non-null, setupWebView loads this bundled error page instead of the SSO redirect.
     */
    private String errorUrl;
    /**
     * This field and the next three are written by SsoConfigTask on a pool thread and read by
     * setupWebView on the main thread after onPostExecute.
     */
    private String redirectUrl = null;
    private String userId = null;
    private String ssoBaseUrl;
    private String ssoMethod = null;
    private String ssoContent = null;
    private ProgressDialog progressDialog;
    private WebView webView;
    private String startUrl;
    /**
     * Set when a load is overridden and cleared at each page start, so onPageFinished ignores a
     * response page that is still redirecting.
     */
    private boolean redirecting;
    /**
     * Static, so it is shared by every instance; it is only checked when the reload-disabled
     * resource is true, and finish() resets it.
     */
    private static boolean ssoStarted = false;

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ProgressBar progress = (ProgressBar) findViewById(R.id.header_web_progress_id);
            progress.setProgress(newProgress);
            // The bar hides at exactly 100 and shows for any lower value.
            progress.setVisibility(newProgress == 100 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private class SsoConfigTask extends ProgressTask {
        private String ssoUrl;
        private WebLoginScreen screen;

        SsoConfigTask(WebLoginScreen screen, String ssoUrl) {
            this.ssoUrl = ssoUrl;
            this.screen = screen;
        }

        @SuppressWarnings("unchecked")
        protected Response fetchSession(Object... params) {
            // The SSO URL is percent-encoded into the idp query parameter of the configured base
            // URL.
            String url = ssoBaseUrl + "?idp=" + CommonUtils.percentEncode(ssoUrl);
            Request request = new Request(url, AuthCredentials.getInstance());
            request.setAttempts(2); // 2 attempts
            // Two attempts, each allowed three times the app's normal request timeout.
            Response response = ResponseStatus.fetchResponse(request, AppConfig.requestTimeout * 3L);
            // On a null or error response only errorUrl changes; userId, redirectUrl and the SSO
            // fields keep their earlier values.
            if (response == null || response.isError()) {
                errorUrl = "file:///android_asset/login_error.html";
                Log.e("CampusApp", "Error: " + (response == null ? "NULL" : response.getRawBody()) + "\nFrom: " + url);
            } else {
                errorUrl = null;
                com.c.a.courses.Status status = com.c.a.courses.Status.wrap(response.getModel());
                if (status != null) {
                    Hashtable<String, Object> entry = (Hashtable<String, Object>) status.get("entry");
                    if (entry != null) {
                        userId = (String) entry.get("id");
                        redirectUrl = (String) entry.get("redirectUrl");
                        Hashtable<String, Object> sso = (Hashtable<String, Object>) entry.get("sso");
                        if (sso != null) {
                            ssoMethod = (String) sso.get("method");
                            ssoContent = (String) sso.get("content");
                        } else {
                            // With no "sso" block the redirect is loaded with GET and ssoContent
                            // is left unchanged.
                            ssoMethod = "GET";
                        }
                        try {
                            // The cookie domain is the host of the base URL; a malformed base URL
                            // throws here, the cookie is skipped and only the stack trace is
                            // printed.
                            URL tempUrl = new URL(ssoBaseUrl);
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.setCookie(ssoBaseUrl, "dubid=" + userId + "; Domain=" + tempUrl.getHost());
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }
            }
            // handleResult does not read the response's contents; the outcome reaches the WebView
            // only through the fields set above.
            return response;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSession(params);
        }

        @Override
        protected void onPostExecute(Object response) {
            handleResult((Response) response);
        }

        protected void handleResult(Response response) {
            // The WebView is not built if the activity is already closing when the task ends.
            if (!screen.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                progressDialog = null;
                setupWebView();
            }
        }
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, WebLoginScreen.class);
        activity.startActivityForResult(intent, 5);
    }

    private void showRightButton(String rightButtonText) {
        // The right button is configured only for launches with ONBOARDING set; otherwise it keeps
        // its layout state.
        boolean fromOnboarding = getIntent().getBooleanExtra("ONBOARDING", false);
        if (fromOnboarding) {
            Button aButton = (Button) findViewById(R.id.header_button_right_id);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) aButton.getLayoutParams();
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            aButton.setVisibility(View.VISIBLE);
            aButton.setText(rightButtonText);
            aButton.setOnClickListener(this);
        }
    }

    private void handleBack() {
        if (webView != null && webView.canGoBack()) {
            String url = webView.getUrl();
            // Closing here, rather than going back, keeps the user from stepping back into the
            // redirect chain.
            if (url.equals(lastUrl) || url.equals(firstRedirectUrl)) {
                WebLoginScreen.this.finish();
            } else {
                webView.goBack();
            }
            // Stored after either branch so the next press can compare against it.
            lastUrl = url;
        } else {
            WebLoginScreen.this.finish();
        }
        return;
    }

    private void setupWebView() {
        webView = (WebView) findViewById(R.id.web_id);
        configureWebSettings();
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The string overload loads every URL itself and marks the load as a redirect.
                view.loadUrl(url);
                redirecting = true;
                return true;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only server redirects are intercepted; returning false for other navigations
                // lets the WebView load them normally.
                if (request.isRedirect()) {
                    String redirect = request.getUrl().toString();
                    if (firstRedirectUrl == null) {
                        firstRedirectUrl = redirect;
                    }
                    view.loadUrl(redirect);
                    redirecting = true;
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: if "/ssoResponse" finishes but has already started a redirect,
                // redirecting is true and the credentials are not saved.
                if (url.contains("/ssoResponse") && !redirecting) {
                    //Set name and password.
                    SecurePrefs.writeSecureString("com.dub.app.auth_name", userId);
                    SecurePrefs.writeSecureString("com.dub.app.auth_password", userId);
                    PropertyStore.getInstance().setProperty("com.dub.app.auth_name", userId);
                    PropertyStore.getInstance().setProperty("com.dub.app.auth_password", userId);
                    AuthCredentials auth = AuthCredentials.getInstance();
                    auth.setName(userId);
                    auth.setPassword(userId);
                    AppConfig.isLoggedIn = true;
                    // A blank start URL ends the login screen; otherwise the same WebView
                    // continues to that page.
                    if (!CommonUtils.isBlank(startUrl)) {
                        view.loadUrl(startUrl);
                    } else {
                        WebLoginScreen.this.finish();
                    }
                } else {
                    super.onPageFinished(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cleared at every page start; an override that happens later sets it again before
                // onPageFinished runs.
                redirecting = false;
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                Log.e(" onReceivedSslError ", "  SslError is " + error.getPrimaryError() + " : " + error.getUrl() + " : " + error.toString());
                if (!WebLoginScreen.this.isFinishing()) {
                    WebLoginScreen.this.findViewById(R.id.header_web_progress_id).setVisibility(View.INVISIBLE);
                }

                // Proceeds only when allowUntrustedSsl is set and the primary error is
                // SSL_UNTRUSTED. Any other error clears the stored credentials and the logged-in
                // flag, then falls back to the default handler, which cancels the load.
                if (AppConfig.allowUntrustedSsl &&
                        SslError.SSL_UNTRUSTED == error.getPrimaryError()) {
                    handler.proceed();
                } else {
                    //Clear name and password
                    SecurePrefs.writeSecureString("com.dub.app.auth_name", "");
                    SecurePrefs.writeSecureString("com.dub.app.auth_password", null);
                    AuthCredentials auth = AuthCredentials.getInstance();
                    auth.setName("");
                    auth.setPassword(null);
                    AppConfig.isLoggedIn = false;
                    super.onReceivedSslError(view, handler, error);
                }
            }
        });

        // If the SSO task never ran, redirectUrl is still null and nothing is loaded here.
        if (errorUrl == null) {
            if (!CommonUtils.isBlank(redirectUrl)) {
                // A method containing POST sends ssoContent as the request body to the trimmed
                // URL; any other method loads the URL as it is.
                if (ssoMethod.contains("POST")) {
                    webView.postUrl(redirectUrl.trim(), ssoContent.getBytes());
                } else {
                    webView.loadUrl(redirectUrl);
                }
            }
        } else {
            webView.loadUrl(errorUrl);
        }

        if (!webView.hasFocus()) webView.requestFocus();
    }

    private void configureWebSettings() {
        if (webView == null) return;
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.getSettings().setDomStorageEnabled(true);
    }

    private void clearWebData() {
        if (webView == null) return;
        try {
            // All clearing happens in one try block, so a failure still reaches the line that
            // resets the first-launch flag.
            SettingsScreen.clearCookies();
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            webView.clearSslPreferences();
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        //Now that we've clear the WebView cookies, clear this so we won't try again.
        PushNotificationStateStore.isFirstLaunch = false;
    }

    @Override
    public void finish() {
        // Onboarding launches mark their step complete and hand control back to the onboarding
        // flow before closing.
        if (getIntent().getBooleanExtra("ONBOARDING", false)) {
            Main.getOnboarding().markTouchIdCompleted();
            Main.getOnboarding().startFlow(this);
        }
        // A token refresh is scheduled on every exit, whether login succeeded or not.
        ChatHelper.scheduleTokenRefresh();
        // Reset so that the next instance can start SSO again when the reload-disabled flag is on.
        ssoStarted = false;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                handleBack();
                break;
            case R.id.header_button_right_id:
                // The right button closes the screen at once, without walking back through the
                // WebView history.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = Analytics.screenName;
        setContentView(R.layout.screen_web);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintLoginHelper.handleUnsupportedFingerprint(this);
        }
        String buttonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        String title = getIntent().getStringExtra("com.dub.app.banner_title");
        startUrl = getIntent().getStringExtra("com.dub.app.web_url");
        // The base URL comes from the "url" entry of the auto-logout settings resource and is used
        // later by the task and the cookie.
        ssoBaseUrl = ModuleConfig.autoLogoutSettings.getResource().getString("url");
        // Both header styles default the title to "Login"; the action header also falls back to
        // the cancel string when no button label is given.
        if (shouldUseCompactLayout() && getIntent().getBooleanExtra("routeViaSideBar", false)) {
            setupHeader(CommonUtils.isBlank(title) ? "Login" : title, this);
        } else {
            setupActionHeader(CommonUtils.isBlank(title) ? "Login" : title, CommonUtils.isBlank(buttonLabel) ? getString(R.string.cancel) : buttonLabel, this);
        }
        showRightButton(buttonLabel);
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed on pause, and handleResult checks it for null, so a task that
        // finishes later does not touch a stale dialog.
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When this resource is true, SSO runs once until finish() resets ssoStarted; when it is
        // false, every resume restarts the login.
        if (Boolean.parseBoolean(getString(R.string.isReloadSSOLoginWhenBecomeActiveDisabled))) {
            if (ssoStarted) return;
            ssoStarted = true;
        }

        // On first launch, stored web data is cleared before any SSO page loads.
        if (PushNotificationStateStore.isFirstLaunch) {
            clearWebData();
        }

        String ssoUrl = ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl");
        // With an SSO URL, WebView setup waits for the task's onPostExecute; without one it
        // happens at once.
        if (!CommonUtils.isBlank(ssoUrl)) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading));
            new SsoConfigTask(this, ssoUrl).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            setupWebView();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On compact layouts the sidebar header's left button is set as focusViewId;
        // focusDelaySeconds is set to 4 on every start.
        if (shouldUseCompactLayout()) focusViewId = R.id.sidebar_header_button_left_id;
        focusDelaySeconds = 4;
    }
}
