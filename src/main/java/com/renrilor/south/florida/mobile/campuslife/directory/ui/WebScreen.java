/*
 * Hosts a WebView screen that shows either a remote URL or inline HTML, chosen by launch-intent
 * extras and set up again each time the activity is attached to a window. onCreate reads the
 * extras into fields. onAttachedToWindow either calls setUpWebView directly or first resolves the
 * URL through UrlLoadTask. The WebViewClient sends tel and mailto links, POST reloads, early
 * redirects and non-HTML content down separate paths, and can open PDFs in Google's viewer. Static
 * fields (currentUrl, postData, pdfPending, pendingEvent) are shared with the JavaScript bridge,
 * the calendar task and the permission callbacks, and some are reset at launch.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.Classes.ClassEntry;
import com.c.a.courses.DirectoryResults.DirectoryEntry;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedOutEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.EmailIntentHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.PhoneCaller;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.CalendarEventWriter;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfigReader;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.NotificationDetailFragment;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.GenericTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.MimeTypeTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own dismiss listener for the error dialogs and its own click listener for
 * the header buttons, the browser button and the refresh button, so every handled view id is
 * dispatched in onClick.
 */
public class WebScreen extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener {



    private static final String TAG = "WebScreen";

    /**
     * Address to load. onCreate may append a timestamp parameter, setUpWebView trims it and may
     * prefix a scheme, and UrlLoadTask can replace it. When it is blank, htmlText is shown
     * instead.
     */
    private String url;
    private String htmlText;
    /**
     * Chooses the configuration branch in configureWebView and the progress bar id, and is also
     * the starting value of loading.
     */
    private boolean mobileReady = false;
    /**
     * Passed to each JsBridge, where it is one condition for handing out credentials. Together
     * with pageLoaded and loggedOut it triggers a cache clear on reattach.
     */
    private boolean privateModule = false;
    /**
     * When true, a URL that URLUtil rejects is still loaded instead of showing the error dialog.
     */
    private boolean skipUrlValidation = false;

    /**
     * Selects the UrlLoadTask path in onAttachedToWindow, which loads the page only after the task
     * has produced a URL.
     */
    private boolean loadCustomUrl;
    /**
     * False from onPageStarted until onPageFinished. shouldOverrideUrlLoading reads it to treat a
     * navigation during this window as a redirect.
     */
    private boolean pageLoaded;
    /**
     * The most recent MIME lookup, kept so that onStop can cancel it if it is still running.
     */
    private MimeTypeTask mimeTask;
    /**
     * Shown only while UrlLoadTask runs. onUrlResolved dismisses it and sets it to null.
     */
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;

    /**
     * Static: the page last reported by onPageStarted or onPageFinished, cleared in onCreate.
     * isSameDomain and JsBridge.isPageOnModuleDomain compare against it.
     */
    private static String currentUrl;
    /**
     * Static: keeps the event sent by JavaScript while the calendar permission request (code 205)
     * is pending, so onRequestPermissionsResult can still build it.
     */
    private static JsonRecord pendingEvent;
    /**
     * Reused in onDestroy only as the delay before the hidden WebView's cache is cleared.
     */
    private static final long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();

    //Base64 encoded POST data sent with the URL.
    private static String postData;

    /**
     * Handles tel links from the page. It is registered on the event bus in onCreate and
     * unregistered in onDestroy.
     */
    private PhoneCaller linkRouter;

    /**
     * Handles mailto links from the page.
     */
    private EmailIntentHelper specialLinkHandler;

    /**
     * Static flag: set when a URL containing ".pdf" is loaded, so onPageFinished swaps in the
     * viewer URL once and the download listener ignores requests meanwhile.
     */
    private static boolean pdfPending;


    //When set, the browser button is not shown.
    private boolean loading = false;

    /**
     * Set by onLoggedOutEvent and read only in onAttachedToWindow.
     */
    private boolean loggedOut;

    //Set when a redirect was loaded before the current page finished.
    private boolean urlRedirected;

    /**
     * Reads the intent into fields and builds the header but loads nothing. Loading waits until
     * onAttachedToWindow.
     */
    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {

        super.onCreate(aSavedInstanceState);

        linkRouter = new PhoneCaller(this);
        specialLinkHandler = new EmailIntentHelper(this);

        // linkRouter stays on the bus for the whole activity lifetime, while the screen itself is
        // only registered between onStart and onStop.
        EventBusHelper.registerEventBus(linkRouter);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        pageTitle = Analytics.webScreen;

        //Needs to be reset each time the screen is launched.
        WebScreen.postData = null;
        // The static currentUrl and postData would otherwise carry over from an earlier WebScreen
        // instance.
        currentUrl = null;

        //Set the layout.
        setContentView(R.layout.screen_web);

        //Launch.
        final Intent launchIntent = getIntent();

        String buttonLabel = launchIntent.getStringExtra("com.dub.app.banner_button_label");
        final String bannerTitle = launchIntent.getStringExtra("com.dub.app.banner_title");
        // Example of the timestamp step below: "a.edu/p" becomes "a.edu/p?dub=<millis>", and
        // "a.edu/p?x=1" becomes "a.edu/p?x=1&dub=<millis>".
        this.url = launchIntent.getStringExtra("com.dub.app.web_url");
        boolean useDubTimeStamp = launchIntent.getBooleanExtra("senddubtime", false);
        loadCustomUrl = launchIntent.getBooleanExtra("com.dub.app.web_load_custom_url", false);
        //Append time-stamp to web requests
        if (!CommonUtils.isBlank(url) && useDubTimeStamp) {
            String parameter =  this.url.contains("?") ? "&" : "?";
            this.url =  this.url + parameter + "dub=" + System.currentTimeMillis();
        }

        // loading starts equal to mobileReady, so mobile-ready pages never get the browser button
        // unless UrlLoadTask later sets loading.
        this.loading = this.mobileReady = launchIntent.getBooleanExtra("com.dub.app.mobile_ready", false);
        this.privateModule = getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);
        this.htmlText = launchIntent.getStringExtra("com.dub.app.html_text");
        // Stored as Base64 text. It is decoded with Util.getBytes each time it is posted, and in
        // onClick it is appended as a query string.
        WebScreen.postData = launchIntent.getStringExtra("com.dub.app.web_post_data");
        skipUrlValidation = launchIntent.getBooleanExtra("com.dub.app.web_skip_validate_url", false);
        // Cleared at launch, and again in setUpWebView before a new load decides whether it needs
        // the PDF viewer.
        WebScreen.pdfPending = false;



        //Setup the header
        if (shouldUseCompactLayout() && launchIntent.getBooleanExtra("routeViaSideBar", false)) {
            // The plain header is used only in compact layout when the launch came from the side
            // bar. Otherwise the action header gets a left button labelled from the intent, or
            // with the home string when that label is blank.
            setupHeader(bannerTitle, this);
        } else {
            buttonLabel = CommonUtils.isBlank(buttonLabel) ? getString(R.string.home) : buttonLabel;
            setupActionHeader(bannerTitle, buttonLabel, this);
        }

        // The refresh button's clicks arrive in onClick under header_refresh_view_id and reload
        // the page.
        if (getIntent().getBooleanExtra("key_need_refresh", false)) {
            setRefreshListener((View.OnClickListener) this);
        }

        //Progress holder.
        int progressHeaderId = mobileReady ? R.id.header_progress_id : R.id.header_web_progress_id;
        // The id must match the one used in onReceivedSslError, which hides the same bar.
        progressBar = (ProgressBar) findViewById(progressHeaderId);

    }

    /**
     * Registering before super.onStart lets this screen receive LoggedOutEvent while it is
     * started.
     */
    @Override
    protected void onStart() {
        EventBusHelper.registerEventBus(this);
        super.onStart();
        focusDelaySeconds = 4;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A running MIME lookup is cancelled when the screen stops, and cancelled tasks are
        // skipped.
        if (mimeTask != null  && !mimeTask.isCancelled()) {
            mimeTask.cancel(true);
        }
        EventBusHelper.unregisterEventBus(this);
    }

    @Override
    protected void onDestroy() {
        // Stops link routing before teardown, because linkRouter was registered in onCreate.
        EventBusHelper.unregisterEventBus(linkRouter);
        final WebView webView = (WebView) findViewById(R.id.web_id);
        if (webView != null) {
            // The view is hidden first, and its cache is cleared afterwards on the view's own
            // handler, after a delay of zoomControlsTimeout.
            webView.setVisibility(View.GONE);
            // getHandler returns null once the view is detached. In that case no cache clear is
            // scheduled.
            Handler handler = webView.getHandler();
            if (handler != null) {
                //Clear the cache once the view has been hidden.
                handler.postDelayed(() -> {
                    try {
                        webView.clearCache(true);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }, zoomControlsTimeout);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        // A private page that was fully loaded before a logout event has its cached content
        // removed when the window is attached again.
        if (privateModule && pageLoaded && loggedOut) { //clear the cache of a loaded private page after logout
            final WebView webView = (WebView) findViewById(R.id.web_id);
            webView.clearCache(true);
        }
        //load URL via url load-task if required
        if (loadCustomUrl && !CommonUtils.isBlank(url)) {
            // loading is set before the WebView is configured, so the browser button stays hidden
            // for task-resolved URLs.
            loading = true;
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading));
            // UrlLoadTask.onUrlResolved later swaps in the resolved URL and calls setUpWebView, so
            // the WebView is configured only after the task completes.
            new UrlLoadTask(this, url).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
        //Setup the WebView.
        } else {
            // This runs on every attach, so clients, listeners and the load are installed again
            // each time.
            setUpWebView();
        }
    }

    /**
     * Dismissing any error dialog finishes the activity, except in compact or tablet layouts,
     * where the screen stays open.
     */
    @Override
    public void onDismiss(final DialogInterface aDialogInterface) {
        //Finish this or return to the Side Bar.
        aDialogInterface.dismiss();
        if (!this.shouldUseCompactLayout() && !this.isTabletLayout()) {
            finish();
        }
    }

    //Dismiss/finish.
    @Override
    public void onClick(final View aView) {

        // Looked up once for all cases. The left and navigation cases and the refresh case use it.
        final WebView webView = (WebView) findViewById(R.id.web_id);

        switch (aView.getId()) {

            // The blank page is loaded only while the activity is not already finishing, and the
            // return event is posted before finish.
            case R.id.header_button_left_id: case R.id.action_header_navigation_id:

                // Finish the activity
                if (!isFinishing()) {
                    //load a blank page before finishing
                    webView.loadUrl("about:blank");
                }

                NotificationDetailFragment.postReturnEvent();
                finish();
                break;

            //Open the web page with the default browser.
            case R.id.header_browser_view_id: case R.id.header_button_right_id:
                String bUrl = url;
                //Add POST data to web URLs, if required.
                if (!CommonUtils.isBlank(postData)) {
                    bUrl = this.url + "?" + postData;
                } else {
                    //Has the protocol been deleted?  If so, add it.
                    int separatorIndex = this.url.indexOf(':');
                    if (separatorIndex > 0) {
                        final String protocol = bUrl.substring(0, separatorIndex);
                        // replaceFirst treats the scheme as a regular expression and rewrites its
                        // first occurrence, which is the prefix itself.
                        bUrl = bUrl.replaceFirst(protocol, protocol.toLowerCase());
                    } else {
                        //Try adding http scheme
                        bUrl = "http://" + bUrl;
                    }
                }
                //Build the Intent.
                try {
                    // When no activity handles ACTION_VIEW, a toast is shown instead of failing.
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(bUrl));
                    startActivity(browserIntent);
                } catch (final ActivityNotFoundException e) {
                    //No web browser.
                    Toast.makeText(this, this.getString(R.string.no_app_found_msg), Toast.LENGTH_LONG).show();
                }
                break;

            // Only reachable when the launch intent set key_need_refresh, because that is when
            // onCreate registers this listener.
            case R.id.header_refresh_view_id :
                webView.reload();
                break;
        }

    }

    //Set-up the WebView.
    @SuppressWarnings("deprecation")
    private void setUpWebView() {

        //Set-up the web.

        WebView webView = (WebView) findViewById(R.id.web_id);

        //Configure the view.
        configureWebView(webView);

        // ChromeClient drives the progress bar, geolocation prompts and full-screen video.
        webView.setWebChromeClient(new ChromeClient());


        // Returning true from either override means this screen has handled the navigation.
        // Delegating to super leaves the WebView to load the URL itself.
        webView.setWebViewClient(new WebViewClient() {

            // The request-based callback on API 24 and above forwards to the string overload, so
            // both paths share one decision order.
            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return this.shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            // Checks run in this order: tel, mailto, POST data, redirect before page finish, then
            // content type. Each returns, so only the first match acts.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Phone links are dialled through linkRouter and never loaded in the page.
                if (linkRouter.isTelUri(url)) {

                    linkRouter.callNumber(url);

                    return true;

                }else if (specialLinkHandler.isMailto(url)) {

                    specialLinkHandler.sendEmail(url);

                    return true;

                }
                // With POST data, URLs without a query are posted again.
                else if  (!CommonUtils.isBlank(postData)) {
                    // While POST data is present, a URL with a query is loaded normally and any
                    // other URL is posted again with the same data. Either way, none of the later
                    // checks run.
                    if (url.indexOf('?') > 0) {
                        return super.shouldOverrideUrlLoading(view, url);
                    } else {
                        // The stored Base64 text is decoded into bytes for postUrl.
                        byte[] bytePost = Util.getBytes(WebScreen.postData, "BASE64");
                        view.postUrl(url, bytePost);
                        return true;
                    }
                }

                // Load a redirect that arrives before the current page finished.
                if (!WebScreen.this.pageLoaded && !url.equals(view.getUrl())) {
                    // Marking the redirect changes onBackPressed, which then exits unless an
                    // earlier page remains in history.
                    WebScreen.this.urlRedirected = true;
                    view.loadUrl(url);
                    return true;
                }

                // Non-HTML content and links go to the MIME type task.
                String mimeType = MimeTypeTask.mimeTypeFor(url);
                // The URL-based lookup is tried first, then the one based on the file extension.
                if (mimeType == null){
                    mimeType = MimeTypeTask.mimeTypeFromExtension(url);
                }
                // The hit test runs only when no type was found, to tell whether the tap was on an
                // email, geo, phone or image target.
                WebView.HitTestResult result = mimeType == null ? view.getHitTestResult() : null;
                boolean isLink =  result != null && (result.getType() == WebView.HitTestResult.EMAIL_TYPE
                        || result.getType() == WebView.HitTestResult.GEO_TYPE
                        || result.getType() == WebView.HitTestResult.PHONE_TYPE
                        || result.getType() == WebView.HitTestResult.IMAGE_TYPE
                        || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE);

                // A URL with no known type that is not such a link, or one whose type is HTML,
                // stays in the WebView. Anything else, for example a URL typed as PDF, goes to the
                // MIME task.
                if (mimeType == null && !isLink ||
                        (mimeType != null &&  mimeType.contains("text/html"))) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                Log.e(TAG, " Loading mimeType = " + mimeType);
                // startMimeTask always returns true, so the WebView does not load the URL itself.
                return WebScreen.this.startMimeTask(Uri.parse(url));
            }

            // The flag is cleared before the viewer URL is loaded. The viewer URL still contains
            // ".pdf", so without this the next onPageFinished would wrap it again.
            @Override
            public void onPageFinished(final WebView aView, final String aUrl) {

                // Keep track of loaded state.
                WebScreen.this.pageLoaded = true;
                // currentUrl tracks each finished page, redirects included, and the bridge's
                // domain checks read it.
                WebScreen.currentUrl = aUrl;

                // Open pending PDFs in the Google viewer.
                if (WebScreen.pdfPending && aUrl.toLowerCase().contains(".pdf")) {
                    WebScreen.pdfPending = false;
                    try {
                        aView.loadUrl(toGoogleViewerUrl(aUrl));
                    } catch (final UnsupportedEncodingException e) {
                        //Ignore this.
                        ThrowableExtension.printStackTrace(e);
                    }
                } else {
                    super.onPageFinished(aView, aUrl);
                }
            }

            // Every page start reopens the redirect window that shouldOverrideUrlLoading watches.
            @Override
            public void onPageStarted (final WebView webView, final String aUrl, final Bitmap favIcon) {
                //Keep track of loaded state.
                WebScreen.this.pageLoaded = false;
                WebScreen.currentUrl = aUrl;
                super.onPageStarted(webView, aUrl, favIcon);
            }

            @Override
            public void onReceivedSslError (final WebView view, final SslErrorHandler handler, final SslError error) {
            	 if (!isFinishing()) {
                     // Hides the same header progress bar that onCreate selected, unless the
                     // activity is finishing.
                     int progressHeaderId = WebScreen.this.mobileReady ? R.id.header_progress_id : R.id.header_web_progress_id;
                     findViewById(progressHeaderId).setVisibility(View.INVISIBLE);
                 }
            	if(AppConfig.allowUntrustedCertificates && SslError.SSL_UNTRUSTED == error.getPrimaryError()){
            		handler.proceed();
            	}else {
            		 super.onReceivedSslError(view, handler, error);
            	}
            }

        });

        // Downloads are handed to another app as ACTION_VIEW with the reported MIME type. While a
        // PDF load is pending, requests are ignored so the viewer path handles it.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, final String userAgent,
                    final String contentDisposition, final String mimetype,
                    final long contentLength) {

                //No download requests while pdf is loading.
                if (WebScreen.pdfPending) return;


                // If no app accepts the type, the exception is only logged and nothing is shown.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                try {
                    intent.setDataAndType(Uri.parse(url), mimetype);
                    WebScreen.this.startActivity(intent);
                } catch (final ActivityNotFoundException anf) {
                    ThrowableExtension.printStackTrace(anf);
                }

            }
        });

        //Reset pdf globals
        WebScreen.pdfPending = false;

        //Check if we have a URL to load.
        if (!CommonUtils.isBlank(this.url)) {

            //Clean the URL.
            this.url = this.url.trim();

            // Valid URLs are posted when POST data exists and loaded otherwise. Invalid ones are
            // loaded only with skipUrlValidation, and otherwise the error dialog is shown.
            if (URLUtil.isValidUrl(this.url)) {
                if (!CommonUtils.isBlank(WebScreen.postData)) {
                    //Post the data with the URL.
                    this.url = addHttpScheme(this.url);
                    // A URL that is posted is never marked pdfPending, so the viewer swap applies
                    // only to plain loads.
                    byte[] postDataBytes = Util.getBytes(postData, "BASE64");
                    webView.postUrl(this.url, postDataBytes);
                } else {
                    //Check if we need to load using Google pdf plug-in
                    if (this.url.toLowerCase().contains(".pdf")) {
                        // A case-insensitive substring test, so "report.PDF?x=1" also counts as a
                        // PDF.
                        WebScreen.pdfPending = true;
                    }
                    this.url = addHttpScheme(this.url);
                    //Standard load.
                    webView.loadUrl(this.url);
                }
            } else {
                //If validating skip then load url
                if (this.skipUrlValidation) {
                    //skip validation
                    //Check if we need to load using Google pdf plug-in
                    if (this.url.toLowerCase().contains(".pdf")) {
                        WebScreen.pdfPending = true;
                    }
                    this.url = addHttpScheme(this.url);
                    //Standard load.
                    webView.loadUrl(this.url);
                } else {
                    //Error screen.
                    final Dialog lDialog = DialogFactory.createTwoButtonDialog(WebScreen.this, this.getString(R.string.error_msg_enter_valid_url), this.getString(R.string.ok), null, null);
                    // Dismissing this dialog calls onDismiss, which may finish the activity.
                    lDialog.setOnDismissListener(this);
                    lDialog.show();
                }
            }

        //Last chance.  Has the html tag been set?
        } else if (!CommonUtils.isBlank(this.htmlText)) {
            // Inline HTML is used only when url is blank.
            webView.loadData(this.htmlText, "text/html", "utf-8");
        } else {
            //Error screen.
            final Dialog lDialog = DialogFactory.createTwoButtonDialog(this, this.getString(R.string.error_msg_enter_valid_url), this.getString(R.string.ok), null, null);
            // Neither a URL nor HTML was given, so the error dialog is the only content.
            lDialog.setOnDismissListener(this);
            lDialog.show();
        }
        // Focus is requested after the load starts so the page can take key input.
        if (!webView.hasFocus()) {
            webView.requestFocus();
        }

    }

    /**
     * Mobile-ready pages get the JavaScript bridge and the default cache. Other pages have
     * history, form data, cache and SSL choices cleared, and every load skips the cache. Both
     * branches enable JavaScript, DOM storage, wide viewport and overview mode.
     */
    private void configureWebView(WebView webView) {

        if (this.mobileReady) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setVerticalScrollBarEnabled(false);

            webView.requestFocusFromTouch();

            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            //Allow web pages to open new windows without notification.
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

            //Enable HTML5 storage access.
            webView.getSettings().setDomStorageEnabled(true);
            // The same bridge class is exposed under two names, each as its own JsBridge instance
            // built from the current url and privateModule.
            webView.addJavascriptInterface(new JsBridge(this, url, privateModule), "CG");
            webView.addJavascriptInterface(new JsBridge(this, url, privateModule), "CGApi");
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            // A scale of 0 leaves the initial zoom to the WebView's default together with the
            // overview settings above.
            webView.setInitialScale(0);

       } else {
           // clear stored data; exceptions are only logged
           try {
               // Any exception during this cleanup is logged, and the remaining settings below are
               // still applied.
               CookieSyncManager.createInstance(this);
               webView.clearHistory();
               webView.clearFormData();
               webView.clearCache(true);
               webView.clearSslPreferences();
               webView.getSettings().setSaveFormData(false);
               webView.getSettings().setSavePassword(false);
           } catch(Exception e){
               ThrowableExtension.printStackTrace(e);
           }

            //Enable JavaScript.
            webView.getSettings().setJavaScriptEnabled(true);

            //Enable plug-ins on demand.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

            //Enable HTML5 storage access.
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);

            webView.getSettings().setUseWideViewPort(true);

            // Combined with the clearing above, a page that is not mobile-ready is fetched from
            // the network on each load.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        /*
         * Show the browser button unless loading.
         */
        this.showBrowserButton(loading);
        // zoom without on-screen zoom controls
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom works, but no on-screen zoom buttons are drawn.
        webView.getSettings().setDisplayZoomControls(false);
    }

    /*
     * Starts the MIME type task for the given URI.
     */
    private boolean startMimeTask(final Uri uri) {

        // The local variable and the field hold the same task, so onStop can cancel the one just
        // started.
        final MimeTypeTask mimeTask = new MimeTypeTask(WebScreen.this, uri);
        this.mimeTask = mimeTask;

        mimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The result is handed back to shouldOverrideUrlLoading, which returns it as the WebView's
        // "handled" answer.
        return true;
    }

    /*
     * Wraps the URL in the Google Docs viewer unless it already points to a Google viewer.
     */
    private String toGoogleViewerUrl(final String url) throws UnsupportedEncodingException {
        String resultUrl;
        if (url.contains("docs.google.com/viewer")) {
            resultUrl =  url;
        } else if (url.contains("drive.google.com/viewerng/viewer")) {
            resultUrl =  url;
        } else {
            resultUrl = "https://docs.google.com/gview?embedded=true&url=" + url;
        }

        return resultUrl;

    }

    /*
     * Prefixes http:// unless the URL names http, https or ftp.
     */
    private String addHttpScheme(final String aUrl) {
        return !aUrl.contains("http://") && !aUrl.contains("https://") && !aUrl.contains("ftp") ? "http://" + aUrl : aUrl;
    }

    /**
     * Handles progress, geolocation and full-screen video for the page. Full-screen views are
     * handed to VideoScreen through shared static fields.
     */
    private class ChromeClient extends WebChromeClient {

        /**
         * The request code used to start VideoScreen and, in onHideCustomView, to close it.
         */
        private final int videoRequestCode = 10001;
        private View customLoadingView;

        @Override
        public View getVideoLoadingProgressView() {
            // The loading view is inflated once and reused. It stays null if no inflater is
            // available.
            if (customLoadingView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if(inflater!=null) {
                    customLoadingView = inflater.inflate(R.layout.dialog_transparent_progress, null);
                }
            }
            return customLoadingView;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With permission, the origin is allowed without the grant being retained.
            if (Util.hasLocationPermission(WebScreen.this)) {
                callback.invoke(origin, true, false);
            } else {
                // Without permission, the callback is not invoked. Code 204 is handled in
                // onRequestPermissionsResult by running setUpWebView again when the permission is
                // granted.
                ActivityCompat.requestPermissions(WebScreen.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 204);
            }
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Closes the VideoScreen started by onShowCustomView with the same request code.
            finishActivity(videoRequestCode);
        }

        @Override
        public void onProgressChanged(final WebView view, final int progress) {
            // The bar is shown for every value below 100 and hidden at 100.
            if (progress == 100) {
                WebScreen.this.setProgressVisible(false);
            } else {
                WebScreen.this.setProgressVisible(true);
            }

        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            if (view != null) {
                // The view and callback are placed in static fields of PushNotificationStateStore,
                // from which VideoScreen can take them.
                PushNotificationStateStore.customView = view;
                PushNotificationStateStore.customViewCallback = callback;

               Intent intent = new Intent(WebScreen.this, VideoScreen.class);
                startActivityForResult(intent, videoRequestCode);
            }
        }


    }

    /**
     * Toggles the header progress bar. It is called from ChromeClient on every progress change.
     */
    public void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            // isShown also depends on the parent views being visible. The early returns skip
            // setVisibility when the bar already appears in the wanted state.
            if (progressBar.isShown()) return;
            progressBar.setVisibility(View.VISIBLE);
        } else {
            if (!progressBar.isShown()) return;
            progressBar.setVisibility(View.INVISIBLE);

        }
    }

    /*
     * Checks whether the URL has the same domain as the current page.
     */
    public static boolean isSameDomain(final String downLoadUrl) {
        final boolean sameDomain;
        // A blank candidate is never the same domain. A blank currentUrl, for example before any
        // page has started, counts as a match.
        if (CommonUtils.isBlank(downLoadUrl)) {
            sameDomain = false;
        } else if (CommonUtils.isBlank(WebScreen.currentUrl)) {
            sameDomain = true;
        } else {
            final String dom1 = getDomain(WebScreen.currentUrl);
            final String dom2 = getDomain(downLoadUrl);
            // Compares registrable domains, so "a.x.edu" and "b.x.edu" both reduce to "x.edu" and
            // match.
            sameDomain = dom2.equals(dom1);
        }
        return sameDomain;
    }

    /*
     * True when both URLs are given and the page lies on the module URL's domain.
     */
    static boolean isOnModuleDomain(final String pageUrl, final String moduleUrl) {
        // Unlike isSameDomain, any blank input or an empty page domain gives false, so two
        // unparsable URLs never count as a match.
        if (CommonUtils.isBlank(pageUrl) || CommonUtils.isBlank(moduleUrl)) {
            return false;
        }
        final String pageDomain = getDomain(pageUrl);
        return !pageDomain.isEmpty() && pageDomain.equals(getDomain(moduleUrl));
    }

    /*
     * Extract the domain name from  URL string.
     */
    private static String getDomain(final String aUrl) {
        String domain;
        try {
            // The host comes from java.net.URL, so a string without a scheme, such as "x.edu/p",
            // fails to parse and gives "".
            final URL url = new URL(aUrl);
            domain = extractDomain(url.getHost());
        } catch (final MalformedURLException mue) {

            Log.e("AppLog", "WebScreen.getDomain error, url:" + aUrl
                    + ", exception:" + Util.exceptionMessage(mue));
            domain = null;
        }
        if (domain == null) {
            // Never returns null: both a parse failure and an unmatched host become the empty
            // string.
            domain = "";
        }

        return domain;
    }

    /*
     * Returns the last two labels of a host name, or the last three under a two-part country
     * suffix such as ac.uk, used by getDomain().
     */
    private static String extractDomain(final String theHost) {
        String domain = null;
        final Pattern p = Pattern.compile(".*?([^.]+\\.(?:(?:ac|co|com|edu|gov|mil|net|org|sch|ne|or|go)\\.(?=[^.]{2}$))?[^.]+)");
        final Matcher matcher = p.matcher(theHost);
        // A host without a dot, such as "localhost", cannot match because the pattern needs one,
        // so null is returned.
        if (matcher.matches()) {
            domain = matcher.group(1);
        }
        return domain;
    }

    // show the button that opens the page in a browser
    private void showBrowserButton(boolean isShow) {
        //Never show button if there is no URL or during loading.
        if (!CommonUtils.isBlank(this.url) && !isShow) {
            // This flag picks between a tinted icon button and a text button. Both route clicks to
            // onClick, which opens the page in an external browser.
            if (PushNotificationStateStore.isNotificationsEnabled) {
                // A multiplying filter with the style colour and no added colour tints the icon.
                final LightingColorFilter colorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
                final ImageView lBrowserButton = (ImageView) findViewById(R.id.header_browser_view_id);
                //Style the button.
                Drawable lameDuck = this.getResources().getDrawable(R.drawable.icon_action_browser);
                lameDuck.setColorFilter(colorFilter);
                lBrowserButton.setImageDrawable(lameDuck);
                lBrowserButton.setVisibility(View.VISIBLE);
                //Set the click handler.
                lBrowserButton.setOnClickListener(this);
            } else {
                //Style the button.
                final Button lButton = (Button) findViewById(R.id.header_button_right_id);
                // Shown only when url is non-blank and loading is false.
                lButton.setText(R.string.browser);
                //Set the click handler.
                lButton.setOnClickListener(this);
                //Show the button.
                lButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * The object pages call through the CG and CGApi names. It opens modules, returns module
     * configuration and app data, and adds contacts and calendar events. The callers assume the
     * context is an AbstractScreen.
     */
    public static class JsBridge {

        private Context context;

        private String url;

        private boolean privateModule = false;
        private String password;
        private String userName;


        /**
         * Credentials are read from secure storage only when the property store has a non-blank
         * password entry. Any failure is logged and leaves both fields null.
         */
        public JsBridge(final Context aContext, final String aUrl, final boolean aIsPrivate) {

            this.context = aContext;
            this.url = aUrl;
            this.privateModule = aIsPrivate;

            //Load the credentials.
            try {

                final PropertyStore propStore = PropertyStore.getInstance();
                final String str = propStore.getProperty("com.dub.app.auth_password");
                if (!CommonUtils.isBlank(str)) {
                    this.userName = SecurePrefs.readSecureString("com.dub.app.auth_name");
                    this.password = SecurePrefs.readSecureString("com.dub.app.auth_password");
                }
            } catch (Exception sse) {
                ThrowableExtension.printStackTrace(sse);
            }

        }

        @JavascriptInterface
        public void openExistingModule(final String aModuleID) {
            // Blank ids are ignored.
            if (!CommonUtils.isBlank(aModuleID)) {
                openModule(this.context, aModuleID);
            }

        }

        @JavascriptInterface
        public boolean getModuleVisibility(final String moduleKey) {
            // Reports whether a module key is visible, as decided by DirectoryItem.
            return DirectoryItem.isModuleVisible(moduleKey);
        }

        /**
         * Looks the id up in several places and returns that module's JSON text, or null when
         * nothing matches or any lookup throws.
         */
        @JavascriptInterface
        public String getModuleConfig(String aModuleID) {


            //Parse the module.
            JsonRecord moduleRecord = null;

            try {

                PlistDict module;

                //Data is coming from Directory
                if (ModuleConfig.hasModule(aModuleID, aModuleID)) {
                    // Ids that contain the orientation module name or equal its root controller
                    // name are resolved from the directory-group settings. An id equal only to the
                    // root controller name matches neither inner branch and returns null.
                    if (aModuleID.contains(OrientationConfigReader.moduleName)
                            || aModuleID.equalsIgnoreCase(OrientationConfigReader.rootControllerName)) {
                        // The exact module name maps to the shared group settings, and only when
                        // they have a config.
                        if (aModuleID.equalsIgnoreCase(OrientationConfigReader.moduleName)) {
                            if (ModuleConfig.directoryGroupSettings.getConfig() != null) {
                                moduleRecord = ModuleConfig.directoryGroupSettings.buildRecord();
                            }
                        } else if (aModuleID.toLowerCase().contains(OrientationConfigReader.moduleName.toLowerCase())
                                && !ModuleConfig.directoryGroupEntries.isEmpty()) {
                            //last try to find moduleId in DirectoryGroup config
                            for (int i = 0; i < ModuleConfig.directoryGroupEntries.size(); i++) {
                                // Null entries are skipped. The scan stops at the first entry
                                // whose id matches ignoring case, even when that entry has no
                                // config.
                                OrientationConfig entry = ModuleConfig.directoryGroupEntries.get(i);
                                if (entry == null) continue;
                                if (aModuleID.equalsIgnoreCase(entry.getModuleId())) {
                                    if (entry.getConfig() != null) {
                                        moduleRecord = entry.buildRecord();
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        // Other known modules are looked up by type and converted to JSON.
                        module = ModuleConfig.findModuleByType(aModuleID);
                        if (module == null) {
                            moduleRecord = null;
                        } else {
                            moduleRecord = ModuleConfig.toJsonRecord(module);
                        }
                    }
                    //try to find any way
                } else {
                    // Ids that hasModule rejects still get a lookup by type.
                    module = ModuleConfig.findModuleByType(aModuleID);
                    if (module == null) {
                        moduleRecord = null;
                    } else {
                        moduleRecord = ModuleConfig.toJsonRecord(module);
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            //Return it.
            return moduleRecord == null ? null : moduleRecord.toString();
        }

        @JavascriptInterface
        public String getAppData(String aModuleID) {

            // Make sure we have the appropriate credentials.
            if ("js.credentials".equals(aModuleID)) {
                // Returns "name:password" only when a password was loaded, the module is private
                // and the current page lies on the module URL's domain. Otherwise it returns null.
                return CommonUtils.isBlank(this.password) || !privateModule || !isPageOnModuleDomain() ?
                        null : userName + ":" + password;
            }
            // Returns the stored app configuration text under this key.
            if ("js.plist".equals(aModuleID)) {
               //pull plist
               return PushNotificationStateStore.getStoredValueSafely("com.dub.app.config");
            }

            else {
                // Any other key gives null.
                return null;
            }
        }

        /**
         * Refreshes courses through the enclosing screen's refreshCourses with this bridge's
         * context.
         */
        @JavascriptInterface
        public void refreshcourses() {
            refreshCourses(this.context);
        }

        /*
         * Checks that the loaded page has the same domain as the module URL.
         */
        private boolean isPageOnModuleDomain() {
            // Compares the page currently in the WebView with the URL the bridge was built with.
            return isOnModuleDomain(WebScreen.currentUrl, this.url);
        }


        /**
         * Expects JSON with name, email and optional phone. The email becomes the contact's user
         * name and key, and an existing key is never overwritten.
         */
        @JavascriptInterface
        public void addContactDetails(String aRecordStr) {
            try {
                DirectoryEntry contact = null;
                if (!CommonUtils.isBlank(aRecordStr)) {
                    JsonRecord contactRecord = new JsonRecord(aRecordStr);
                    String name = contactRecord.getString("name");
                    String email = contactRecord.getString("email");
                    String phone = contactRecord.getString("phone");
                    // Both name and email are required; a record missing either adds nothing.
                    if (!CommonUtils.isBlank(email) && !CommonUtils.isBlank(name)) {
                        // create a contact object.
                        final Hashtable<String, String> contactData = new Hashtable<String, String>();
                        contactData.put("userName", email);
                        contactData.put("preferredName", name);
                        contactData.put("optionEmail", email);
                        if (!CommonUtils.isBlank(phone)) {
                            contactData.put("optionPhone", phone);
                        }
                        contact = new DirectoryEntry(contactData);
                    }
                }
                if (contact != null) {
                    String contactId = contact.getUserName();
                    //Load contacts.
                    if (PushNotificationStateStore.gradeSettingsByKey.isEmpty()){
                        // The cache is loaded from storage first if it is empty, so the duplicate
                        // check below sees saved contacts.
                        DirectoryScreen.getContactCache(context);
                    }
                    if (!CommonUtils.isBlank(contactId)) {
                        // don't overwrite existing contact.
                        if (PushNotificationStateStore.gradeSettingsByKey.containsKey(contactId)) {

                            // An existing contact ends the call without saving or showing a
                            // dialog.
                            return;
                        }
                        //set scope for each contact via bridge
                        final String category = DirectoryScreen.fetchScopingField();
                        // Each added contact is stamped with the current scoping field, which the
                        // dialog's positive button also uses as the display name.
                        contact.setString("category", category);
                        PushNotificationStateStore.gradeSettingsByKey.put(contactId, contact);
                        final Hashtable<String, DirectoryEntry> userContacts = new Hashtable<String, DirectoryEntry>();
                        // A copy of the whole cache is saved, not just the new contact.
                        userContacts.putAll(PushNotificationStateStore.gradeSettingsByKey);
                        DirectoryScreen.saveMyContacts(context,userContacts);
                        // The cast requires the context to be an AbstractScreen; WebScreen passes
                        // itself.
                        AbstractScreen lScreen = (AbstractScreen) this.context;
                        lScreen.showContactAddedDialog(contact.getPreferredName(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface aDialogInterface, final int aButtonId) {
                                //OK button.

                                if (aDialogInterface.equals(AbstractScreen.dialog)) {
                                    //Dismiss the dialog.
                                    AbstractScreen.dialog.dismiss();

                                    //Load new module.
                                    if (aButtonId == Dialog.BUTTON_POSITIVE) {
                                        //Use scoped Module
                                        PushNotificationStateStore.isOfflineMode = true;
                                        // Choosing the positive button switches to offline mode,
                                        // records the category as the display name and opens the
                                        // directory module.
                                        PushNotificationStateStore.userDisplayName = category;
                                        openModule(context, "DirectoryModule");
                                    }
                                    AbstractScreen.dialog = null;
                                }
                            }
                        });
                    }
                }
            } catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
        }

        @JavascriptInterface
        public void addEventDetails(String aRecordStr) {
            try {
                if (!CommonUtils.isBlank(aRecordStr)){
                    // Stored statically before the permission check, so the 205 result handler can
                    // run the task after the user answers.
                    WebScreen.pendingEvent = new JsonRecord(aRecordStr);
                    //check permission
                    if(Util.hasCalendarPermission(context)){
                        // With permission granted, the event is written at once on the shared
                        // thread pool.
                        new AddCalendarEventTask((AbstractScreen)context).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, new JsonRecord[]{WebScreen.pendingEvent});
                    } else{
                        // Code 205 is handled in onRequestPermissionsResult, which either builds
                        // the event or clears it.
                        ActivityCompat.requestPermissions((AbstractScreen)context,
                                new String[]{android.Manifest.permission.WRITE_CALENDAR},
                                205);
                    }
                }

            } catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
        }


    }

    /**
     * Runs the scheduler URL task, then reloads this screen with the URL it left in
     * PushNotificationStateStore.pendingSyncKey. The result list itself is not used.
     */
    private class UrlLoadTask extends EnrollmentsTask.CollegeSchedulerUrlTask {
        private WebScreen screen;

        UrlLoadTask(WebScreen aScreen, String url) {
            super(aScreen, url);
            screen = aScreen;

        }

        /**
         * Skipped when the screen is finishing. Otherwise the dialog from onAttachedToWindow is
         * closed before the WebView is set up.
         */
        protected void onUrlResolved(List<ClassEntry> results) {
            if (!screen.isFinishing()) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
                // Replaces the launch URL with the one left in pendingSyncKey, and setUpWebView
                // loads that.
                url = PushNotificationStateStore.pendingSyncKey;
                setUpWebView();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // Bridges the generic task result to onUrlResolved.
            onUrlResolved((List) o);
        }
    }


    /**
     * Goes back in history when it can. Without a recorded redirect, the screen always stays open
     * after going back.
     */
    @Override
    public void onBackPressed() {
        WebView webView = (WebView) findViewById(R.id.web_id);
        if (webView.canGoBack()) {
            webView.goBack();
            // The index is read after goBack, and only the redirect case uses it.
            int curIndex = webView.copyBackForwardList().getCurrentIndex();
            if (!urlRedirected) {
                return;
            }
            //after a redirect, stay only if an earlier page remains
            //in the back/forward list.
            else if (webView.canGoBack() && curIndex > 1) {
                // After a redirect, the screen stays only if it can still go back and the index is
                // above 1. Otherwise it finishes, even though the history step was already taken.
                return;
            }
        }
        // Reached when there is no history, or after a redirect with no earlier page left.
        finishWithCleanup();
    }

    /*
    Ensure Notification and Module Detail screens are reset on exit
     */
    private void finishWithCleanup(){
        //Alert that we have finished.
        NotificationDetailFragment.postReturnEvent();
        // Screens launched through another activity's intent hand the back press to the side bar
        // activity instead of finishing by themselves.
        if (this.isOtherActivityIntent(this.getIntent())) {
            PushNotificationStateStore.sideBarActivity.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Writes one JavaScript-provided event to the calendar behind a progress dialog that cannot be
     * cancelled, then reports success or failure in a dialog.
     */
    public static class AddCalendarEventTask extends GenericTask {

        /**
         * Created in onPreExecute and dismissed in onEventAdded, so those two must run in that
         * order.
         */
        private Dialog dialog = null;
        private AbstractScreen screen;

        AddCalendarEventTask(AbstractScreen aScreen){
            screen = aScreen;
        }

        @Override
        protected Object doInBackground(Object[] jsonRecord) {
            // The array holds one record, normally pendingEvent.
            return buildCalendarEvent((JsonRecord[]) jsonRecord);
        }

        /**
         * Returns true unless an exception is thrown. A null record writes nothing and still
         * returns true.
         */
        protected Boolean buildCalendarEvent(JsonRecord... jsonRecord){
            boolean addToCalendar;
            try {
                JsonRecord calRecord = jsonRecord[0];
                if (calRecord != null) {

                    CalendarEventWriter calendarEventWriter = new CalendarEventWriter();

                    calendarEventWriter.setReservedCount(1);

                    String title = calRecord.getString("title");
                    String startMillis = calRecord.getString("start_date");
                    String endMillis = calRecord.getString("end_date");
                    String allDayStr = calRecord.getString("is_all_day");
                    String description = calRecord.getString("notes");
                    String eventLocation = calRecord.getString("location");
                    // Only the text "true", in any case, marks the event all-day.
                    boolean allDayLong = !CommonUtils.isBlank(allDayStr) && allDayStr.equalsIgnoreCase("true");
                    calendarEventWriter.setTitle(CommonUtils.isBlank(title)? "" : title);
                    calendarEventWriter.setDescription(CommonUtils.isBlank(description)? "" : description);
                    long millisStart = -1;
                    Calendar calStart = Calendar.getInstance();
                    // The start defaults to the current time. A value that cannot be parsed leaves
                    // the calendar unchanged, so it falls back to now.
                    millisStart = calStart.getTimeInMillis();
                    if (!CommonUtils.isBlank(startMillis)){
                        try{
                            calStart.setTimeInMillis(Long.parseLong(startMillis));
                        }catch (NumberFormatException nfe) {
                            ThrowableExtension.printStackTrace(nfe);
                        }
                        millisStart = calStart.getTimeInMillis();
                    }
                    long millisEnd = -1;
                    Calendar calEnd = Calendar.getInstance();
                    // The end defaults to the current time in the same way as the start.
                    millisEnd = calEnd.getTimeInMillis();
                    if (!CommonUtils.isBlank(endMillis)){
                        try{
                            calEnd.setTimeInMillis(Long.parseLong(endMillis));
                        }catch (NumberFormatException nfe) {
                            ThrowableExtension.printStackTrace(nfe);
                        }
                        millisEnd = calEnd.getTimeInMillis();
                    }
                    // ensure all day calculates correctly
                    boolean allDayDate = (millisEnd <= millisStart) || allDayLong;

                    calendarEventWriter.setStartTime(millisStart);
                    // All-day is used when the end is not after the start or the flag is set. For
                    // example, start 5000 and end 5000 gives an all-day event with end time 0.
                    if (allDayDate){
                        calendarEventWriter.setAllDay(1);
                        millisEnd = 0;
                    }
                    if (!CommonUtils.isBlank(eventLocation)){
                        calendarEventWriter.setLocation(eventLocation);
                    }
                    // Applied after the all-day check, so an all-day event always gets 0.
                    calendarEventWriter.setEndTime(millisEnd);
                    //still in progress dialog while calling writer
                    calendarEventWriter.insert(screen);
                }
                // Reached after a successful insert, and also when the record is null.
                addToCalendar = true;

            } catch (Exception e){
                addToCalendar = false;
            }
            return addToCalendar;
        }

        /**
         * Shows the result only when the screen is still open, but always clears the static
         * pendingEvent.
         */
        protected void onEventAdded(Boolean added){
            if (!screen.isFinishing()) {
                //remove progress dialog
                dialog.dismiss();
                // The success or error message is chosen from the returned flag.
                String message = added ?
                        screen.getString(R.string.msg_success_html5_add_event_to_calendar):
                        screen.getString(R.string.msg_error_html5_add_event_to_calendar);
                final Dialog lDialog = DialogFactory.createTwoButtonDialog(screen, message, screen.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface aDialogInterface, final int aButtonId) {
                        switch (aButtonId) {
                            case Dialog.BUTTON_POSITIVE:
                                aDialogInterface.dismiss();
                                break;
                        }
                    }
                });
                lDialog.show();
            }
            //clean up
            WebScreen.pendingEvent = null;
        }

        @Override
        protected void onPreExecute()  {
            // Not cancellable, so the user waits until onEventAdded dismisses it.
            dialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), screen.getString(R.string.msg_add_to_calendar));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground returns a Boolean from buildCalendarEvent, so the cast holds.
            onEventAdded((Boolean)o);
        }
    }

    /**
     * Delivered on the main thread only while the screen is registered, between onStart and
     * onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedOutEvent(LoggedOutEvent event){
        loggedOut = true;
    }

    /**
     * Codes 204 and 205 are the location and calendar requests made by this screen. Any other code
     * is forwarded on the event bus.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 204:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting location sets up the WebView again, so the page reloads and can ask
                    // for the location again.
                    setUpWebView();
                }
            break;

            case 205:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //build event
                    new AddCalendarEventTask(this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, new JsonRecord[]{pendingEvent});
                } else {
                    // A denied calendar permission drops the pending event.
                    pendingEvent = null;
                }
                break;

            default:
                // Other screens or helpers subscribed to IndexedIds receive permission results
                // that this screen does not handle.
                EventBus.getDefault().post(new IndexedIds(requestCode,grantResults));
        }
    }

}
