/*
 * Shows a course web page inside an in-app WebView. Each resume clears named session cookies for
 * the base URL, then resolves the start URL on a background thread and loads it. Resolving asks
 * the server for a "d2lurl", passing the last finished page as a target so the user returns to it.
 * Static fields keep that last page and any pending download across instances, and both are
 * cleared on logout or a 401. Downloads, full-screen video and the header buttons each leave
 * through their own callbacks.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.Status;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Deprecation warnings are suppressed for the whole class, which covers calls such as
 * CookieSyncManager.createInstance.
 */
@SuppressWarnings("deprecation")
public class D2LWebScreen extends AbstractScreen implements DialogInterface.OnDismissListener,
        View.OnClickListener
{
    /**
     * Read once per class load and used in onDestroy as the delay before the hidden WebView is
     * destroyed.
     */
    private static final long ZOOM_CONTROLS_TIMEOUT = ViewConfiguration.getZoomControlsTimeout();
    /**
     * Static, so it outlives this activity; onPageFinished sets it, and onCreate, a logout page or
     * a 401 response set it to null.
     */
    private static String lastPageUrl = null;

    /**
     * Bound to the main looper so the background URL resolution can post its UI work back to the
     * UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Comes from the "com.dub.app.web_url" intent extra in onCreate and may be null; resolveUrl
     * and clearSessionCookies both start from it.
     */
    private String baseUrl;
    /**
     * Written from the executor thread and then trimmed and loaded on the main thread inside the
     * posted runnable.
     */
    private String resolvedUrl;

    // Permission-gated download context. Set before the permission prompt, consumed in callback.
    private static String pendingDownloadUrl = null;
    /**
     * Static like pendingDownloadUrl, so the pair survives until onRequestPermissionsResult reads
     * and clears both.
     */
    private static String pendingDownloadName = null;

    // Whether the URI belongs to the media documents provider
    private static boolean isMediaDocument(final Uri uri) {
        // Compares only the authority string; hasDocumentsProvider builds a content URI from each
        // provider's authority just to pass it here.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Applies the settings used for every load: JavaScript and DOM storage on, pop-up windows
     * allowed, default cache mode.
     */
    private void configureWebView(final WebView v) {
        v.getSettings().setJavaScriptEnabled(true);
        v.setVerticalScrollBarEnabled(false);
        v.requestFocusFromTouch();
        v.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        v.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        v.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        v.getSettings().setDomStorageEnabled(true);

    }

    /**
     * Runs on every onResume, so each resume replaces the clients and listener and starts a fresh
     * resolve-and-load.
     */
    private void setUpWebView() {
        final WebView v = (WebView) findViewById(R.id.web_id);

        configureWebView(v);
        v.setWebChromeClient(new ChromeClient());
        v.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                lastPageUrl = url;

                // The check is case-insensitive; on a match, credentials and the saved page are
                // cleared and the method returns before super.onPageFinished.
                if (url.toLowerCase().contains("logout=")) {
                    CommonUtil.clearCredentials(D2LWebScreen.this.getApplicationContext());
                    lastPageUrl = null;
                    // With a sidebar activity present, its activity group is reset using the
                    // "track" extra; otherwise this intent is stored in HomeScreen.pendingIntent
                    // and the screen closes.
                    if (PushNotificationStateStore.sideBarActivity != null) {
                        PushNotificationStateStore.sideBarActivity.resetActivityGroup(getIntent().getStringExtra("track"));
                    } else {
                        HomeScreen.pendingIntent = getIntent();
                        finish();
                    }
                    return;
                }

                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Hide the progress bar when the page hits a certificate error
               if(!D2LWebScreen.this.isFinishing()) {
                   // Skipped while finishing, when the header view may no longer be usable.
                   View viewP = D2LWebScreen.this.findViewById(R.id.header_progress_id);
                   viewP.setVisibility(View.INVISIBLE);
               }
                // Accept an untrusted certificate only when the debug flag is set
                if (AppConfig.DEBUG && (SslError.SSL_UNTRUSTED == error.getPrimaryError())) {

                    handler.proceed();
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

        });

        // A URL ending in /notes.pdf gives the file name notes.pdf; a URL ending in "/" gives an
        // empty name and a toast instead of a download.
        v.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (url != null && url.length() > 0) {
                    String fielName = url.substring(url.lastIndexOf("/")+1, url.length());
                    if (fielName.length() > 0) {

                        // HTTPS links skip DownloadManager and the permission check and go to
                        // whichever app handles ACTION_VIEW for the URL.
                        if(url.startsWith("https://")) {
                            Intent download;
                            download = new Intent(Intent.ACTION_VIEW);
                            download.setData(Uri.parse(url));
                            startActivity(download);
                            return;
                        }

                        if (Util.hasStoragePermission(D2LWebScreen.this)) {
                            downloadFile(url, fielName);
                        } else {
                            // Store file details and request permission
                            pendingDownloadUrl = url;
                            pendingDownloadName = fielName;

                            // The request code 203 is the one onRequestPermissionsResult checks
                            // for before using the pending fields.
                            ActivityCompat.requestPermissions(D2LWebScreen.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 203);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),"Unable to Download File",Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),"Unable to Download File",Toast.LENGTH_LONG).show();
                }
            }
        });

        // The bar stays visible until the posted runnable hides it, after which onProgressChanged
        // drives it from page progress.
        showProgressBar();
        final WebView webView = v;
        // resolveUrl does network I/O, so it runs off the main thread; only the load and focus
        // steps are posted back.
        Executors.newSingleThreadExecutor().submit(() -> {
            resolvedUrl = resolveUrl();
            mainHandler.post(() -> {
                hideProgressBar();
                // A blank result loads nothing, leaving the WebView on whatever it showed before.
                if (!CommonUtils.isBlank(resolvedUrl)) {
                    resolvedUrl = resolvedUrl.trim();
                    webView.loadUrl(resolvedUrl);
                }
                if (!webView.hasFocus()) {
                    webView.requestFocus();
                }
            });
        });
    }

    private void cancelPendingCallbacks() {
        // A null token removes every pending runnable on this handler, including a load step
        // posted before the stop but not yet run.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void hideProgressBar() {
        getProgressBar().setVisibility(View.INVISIBLE);
    }

    private void showProgressBar() {
        getProgressBar().setVisibility(View.VISIBLE);
    }

    private ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.header_progress_id);
    }

    /**
     * Returns false below API 19; otherwise it is true only when an installed documents provider
     * has the media documents authority.
     */
    private boolean hasDocumentsProvider() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= 19) {
            final Intent intent = new Intent(DocumentsContract.PROVIDER_INTERFACE);
            final List<ResolveInfo> info = getPackageManager().queryIntentContentProviders(intent, 0);

            for (ResolveInfo r : info) {
                if (r != null) {
                    final ProviderInfo p = r.providerInfo;

                    if (p != null && isMediaDocument(Uri.parse("content://" + p.authority))) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Each named cookie is overwritten with the value '' for baseUrl, and nothing is set when
     * baseUrl is blank; exceptions are printed, not rethrown.
     */
    private void clearSessionCookies() {
        try {
            CookieSyncManager.createInstance(this);
            if (!CommonUtils.isBlank(baseUrl)) {
                CookieManager.getInstance().setCookie(baseUrl, "d2lSessionVal=''");
                CookieManager.getInstance().setCookie(baseUrl, "d2lSecureSessionVal=''");
                CookieManager.getInstance().setCookie(baseUrl, "ShibbolethSSO=''");
                CookieManager.getInstance().setCookie(baseUrl, "LoginKey=''");
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Saves the file under the given name in the public Downloads directory, with a notification
     * that stays once the download completes.
     */
    public void downloadFile(String url, String fileName) {
        Log.e(" downloadfileto : ", "url is--->" + url
                + " and file name--->" + fileName);

        final DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // If the download service is unavailable, nothing is enqueued, yet the "Downloading File"
        // toast below is still shown.
        if (manager != null) {
            manager.enqueue(request);
        }

        // File picker intent; it is built but never started
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // Use ACTION_OPEN_DOCUMENT when the media documents provider is available
        if (hasDocumentsProvider()) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }

        // Only openable files
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Allow for all file types
        intent.setType("*/*");

        Toast.makeText(getApplicationContext(),"Downloading File",Toast.LENGTH_LONG).show();
    }

    /**
     * Falls back to the request URL whenever the call fails, throws or returns no usable "d2lurl",
     * so the caller always gets baseUrl or something derived from it.
     */
    protected String resolveUrl() {
        String resolvedUrl = baseUrl;
        try {

            if(!CommonUtils.isBlank(lastPageUrl)) {
                // With base URL B and saved page P the request goes to B + "?target=" + P, so the
                // server can send back a link to that page.
                resolvedUrl = baseUrl + "?target=" + lastPageUrl;
            }

            final Request request = new Request(resolvedUrl, AuthCredentials.getInstance());
            // Two attempts, each bounded by three times AppConfig.REQUEST_TIMEOUT.
            request.setAttempts(2);

            final Response response = ResponseStatus.fetchResponse(request, AppConfig.REQUEST_TIMEOUT * 3L);

            if (response != null) {
                if (!response.isError()) {
                    // The model is expected to hold a "d2lWebView" table whose "d2lurl" entry
                    // replaces the request URL when it is not blank.
                    final com.c.a.courses.Status status = com.c.a.courses.Status.wrap(response.getModel());
                    if (status != null) {
                        @SuppressWarnings("unchecked")
                        final Hashtable<String, Object> htmlData = (Hashtable<String, Object>) status.get("d2lWebView");
                        if (htmlData != null) {
                            final String d2lUrl = (String)htmlData.get("d2lurl");
                            if (!CommonUtils.isBlank(d2lUrl)) {
                                resolvedUrl = d2lUrl;
                            }
                        }

                    }
                } else {

                    // A 401 clears credentials and the saved page and then leaves the screen in
                    // the same way a logout page does in onPageFinished.
                    if(response.getStatusCode() == 401) {
                        CommonUtil.clearCredentials(getApplicationContext());
                        lastPageUrl = null;
                        if(PushNotificationStateStore.sideBarActivity != null) {
                            PushNotificationStateStore.sideBarActivity.resetActivityGroup(getIntent().getStringExtra("track"));
                        } else {
                            HomeScreen.pendingIntent = getIntent();
                            finish();
                        }
                    } else {
                        Log.e("D2LWebScreen", "Error: " + response.getRawBody() + "\nFrom: " + baseUrl);
                    }
                    return resolvedUrl;
                }
            }

        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
        return resolvedUrl;
    }

    @Override
    public void onBackPressed() {
        // Closes the screen instead of navigating back through the WebView history.
        finish();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                finish();
                break;
            // This button only has a listener when the "key_need_refresh" extra was true in
            // onCreate.
            case R.id.header_refresh_view_id:
                final WebView refreshView = (WebView) findViewById(R.id.web_id);
                refreshView.reload();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        pageTitle = Analytics.D2L_WEB;

        // Starting fresh means the first resolveUrl call sends no target, even if an earlier
        // instance left a page behind.
        lastPageUrl = null;

        setContentView(R.layout.screen_web);

        final String label = getIntent().getStringExtra("com.dub.app.banner_button_label");
        final String title = getIntent().getStringExtra("com.dub.app.banner_title");

        baseUrl = getIntent().getStringExtra("com.dub.app.web_url");

        // The plain header is used only for a compact layout opened through the sidebar; otherwise
        // the action header is used, with the home string when no label extra is given.
        if (shouldUseCompactLayout() && getIntent().getBooleanExtra("routeViaSideBar",false)) {
            setupHeader(CommonUtils.isBlank(title) ? "" : title, this);
        } else {
            setupActionHeader(CommonUtils.isBlank(title) ? "" : title, CommonUtils.isBlank(label) ? getString(R.string.home) : label, this);
        }

        if (getIntent().getBooleanExtra("key_need_refresh", false)) {
            setRefreshListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        final WebView v = (WebView) findViewById(R.id.web_id);

        if (v != null) {
            // The zoom settings are switched right before teardown, and the destroy below waits
            // out ZOOM_CONTROLS_TIMEOUT.
            v.getSettings().setBuiltInZoomControls(true);
            v.getSettings().setDisplayZoomControls(false);

            // Hide the WebView now and destroy it once the zoom controls timeout has passed.
            v.setVisibility(View.GONE);
            final Handler h = v.getHandler();
            // A destroy is scheduled only while the view still has a handler.
            if (h != null) {
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            v.destroy();
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }, ZOOM_CONTROLS_TIMEOUT);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // In the compact layout, dismissing a dialog leaves the screen open.
        if (!shouldUseCompactLayout()) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("D2LWebScreen", " onRequestPermissionsResult : requestCode = " + requestCode);

        if (requestCode != 203) {
            return;
        }

        // Downloads the stored URL and name only when the first result is a grant; either way both
        // pending fields are cleared below.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
            // Download the file once permission is granted
            downloadFile(pendingDownloadUrl, pendingDownloadName);
        }

        // Reset variables
        pendingDownloadUrl = null;
        pendingDownloadName = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cookies are cleared before setUpWebView starts the new resolve-and-load.
        clearSessionCookies();
        setUpWebView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelPendingCallbacks();
    }

    /**
     * Handles page progress and full-screen video; full-screen views are passed on to VideoScreen
     * through PushNotificationStateStore.
     */
    private class ChromeClient extends WebChromeClient
    {
        private View progressView = null;

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once and cached; if no inflater is available it stays null, and null is
            // returned.
            if (progressView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    progressView = inflater.inflate(R.layout.dialog_transparent_progress, null);
                }
            }
            return progressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Uses the same request code, R.id.web_id, that onShowCustomView passed when starting
            // VideoScreen.
            finishActivity(R.id.web_id);
        }

        @Override
        public void onProgressChanged(final WebView v, final int p) {
            final ProgressBar bar = getProgressBar();
            bar.setProgress(p);
            // The bar stays visible until progress reaches 100, for example at 99 it is still
            // shown.
            bar.setVisibility((p == 100) ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            if (view != null) {
                // Stores the view and callback in static fields before VideoScreen starts, so that
                // screen can pick them up from there.
                PushNotificationStateStore.customView = view;
                PushNotificationStateStore.customViewCallback = callback;
                Intent intent = new Intent(D2LWebScreen.this, VideoScreen.class);
                startActivityForResult(intent, R.id.web_id);
            }
        }
    }


}
