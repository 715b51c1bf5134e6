/*
 * Displays one video entry, taken from PushNotificationStateStore.currentFeedEntry, in a WebView.
 * A resolved YouTube URL is loaded directly; otherwise the entry's description is rendered as HTML
 * when displayMode is 0, or the resolved URL is loaded. VideoChromeClient drives the header
 * progress bar and hands fullscreen video views to VideoScreen through shared static fields.
 * Header buttons share the link, switch to a full-screen layout that loads the entry's link, or
 * close the screen. On tablet detail screens, TabletHelper is acquired in onCreate and released in
 * onDestroy under the same condition.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.c.a.courses.Feed;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.VideoScreen;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Hashtable;

public class TabletVideosWebScreen extends AbstractScreen implements
        View.OnClickListener {

    /**
     * Reassigned when the full-screen layout replaces the content; the close, back-key and pause
     * handlers act on whichever WebView is current.
     */
    private WebView webView;
    private Feed.FeedEntry currentVideo;
    private VideoChromeClient chromeClient;
    /**
     * Read from the intent with a default of 0; only 0 allows the description to be rendered in
     * place of the URL.
     */
    private int displayMode;

    /**
     * Returning false makes the WebView load every navigated URL itself instead of handing it to
     * another app.
     */
    private class PageWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    private class VideoChromeClient extends WebChromeClient {

        private View progressView;

        /**
         * The progress view is inflated once and then reused for every video load.
         */
        @Override
        public View getVideoLoadingProgressView() {
            if (progressView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                progressView = inflater.inflate(
                        R.layout.dialog_transparent_progress, null);
            }
            return progressView;
        }

        /**
         * Prefers the web header's progress bar and falls back to the generic one; the bar is
         * hidden at 100.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ProgressBar progress = (ProgressBar) findViewById(R.id.header_web_progress_id);
            if (progress == null) {
                progress = (ProgressBar) findViewById(R.id.header_progress_id);
            }
            if (progress != null) {
                progress.setProgress(newProgress);
                progress.setVisibility(newProgress == 100 ? View.INVISIBLE
                        : View.VISIBLE);
            }
        }

        /**
         * Closes the VideoScreen that onShowCustomView started with request code R.id.web_id.
         */
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            finishActivity(R.id.web_id);
        }

        /**
         * An Intent cannot carry a View, so the fullscreen view and its callback are passed to
         * VideoScreen through static fields. It is started for result with the same request code
         * that onHideCustomView finishes.
         */
        @Override
        public void onShowCustomView(View view,
                WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            if (view != null) {
                PushNotificationStateStore.customView = view;
                PushNotificationStateStore.customViewCallback = callback;
                Intent videoContainer = new Intent(
                        TabletVideosWebScreen.this, VideoScreen.class);
                startActivityForResult(videoContainer, R.id.web_id);
            }
        }
    }

    /**
     * Starts from the entry's link. Each links element at index 0 or with type "text/html"
     * overwrites the URL, so the last text/html link wins, or else the first link is used. For
     * example, [image/jpeg a, text/html b] gives b. An element chosen without a "link" value
     * yields null.
     */
    private String resolveUrl(Feed.FeedEntry currentVideo) {
        String url = currentVideo.getLink();
        ObjectList links = (ObjectList) currentVideo.get("links");
        if (links != null) {
            Object[] hlinks = links.toArray();
            for (int i = 0; i < hlinks.length; i++) {
                Hashtable link = (Hashtable) hlinks[i];
                Object type = link.get("type");
                if (i == 0 || type != null && type.toString().equals("text/html")) {
                    url = link.get("link") == null ? null
                            : link.get("link").toString();
                }
            }
        }
        return url;
    }

    /**
     * Failures while clearing stored data and cache are logged and skipped, so the display and
     * script settings below are still applied.
     */
    private void configureWebView(WebView webView) {
        try {
            CookieSyncManager.createInstance(this);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            webView.clearSslPreferences();
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Pages start at 60 percent scale and are never served from cache.
        webView.setInitialScale(60);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

    }


    /**
     * Depending on the notifications flag, the browser action is an icon or a text button; both
     * reach the same case in onClick.
     */
    private void setupBrowserButton() {
        if (PushNotificationStateStore.isNotificationsEnabled) {
            LightingColorFilter filter = new LightingColorFilter(
                    Style.getActionbarOverflowColor(this), 0);
            ImageView myImageView = (ImageView) findViewById(R.id.header_browser_view_id);
            Drawable myDrawable = getResources().getDrawable(
                    R.drawable.icon_action_browser);
            myDrawable.setColorFilter(filter);
            myImageView.setImageDrawable(myDrawable);
            myImageView.setVisibility(View.VISIBLE);
            myImageView.setOnClickListener(this);
        } else {
            Button btnRight = (Button) findViewById(R.id.header_button_right_id);
            btnRight.setText(R.string.browser);
            btnRight.setOnClickListener(this);
            btnRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The browser case pauses the current WebView, swaps in the full-screen layout and configures
     * the new WebView with the same chrome client. It loads getLink() directly rather than
     * resolveUrl. The close cases load a blank URL and stop loading before finishing, which halts
     * any playing media.
     */
    @Override
    public void onClick(View v) {
       switch (v.getId()) {
            case R.id.header_optional_view_id:
                shareText(resolveUrl(currentVideo),
                        currentVideo.getTitle()
                );
                break;
            case R.id.header_browser_view_id:
            case R.id.header_button_right_id:
            case R.id.header_imagebutton_add_id:
                pauseWebView();
                setContentView(R.layout.screen_news_web_full);
                WebView wv = (WebView) findViewById(R.id.news_web_full_id);
                webView = wv;
                configureWebView(webView);
                webView.setWebChromeClient(chromeClient);
                webView.setWebViewClient(new PageWebViewClient());
                webView.loadUrl(currentVideo.getLink());
                break;
            case R.id.tablet_modal_frame:
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                webView.loadUrl("");
                webView.stopLoading();
                finish();
                break;
        }
    }

    /**
     * Calls WebView.onPause on the current webView by reflection; any failure is only logged.
     */
    public void pauseWebView() {
        try {
            Class wvClass = Class
                    .forName("android.webkit.WebView");
            Method pause = wvClass.getMethod("onPause", (Class[]) null);
            pause.invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (NoSuchMethodException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (InvocationTargetException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IllegalAccessException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Back steps through the history of the WebView with id web_id when it has any; otherwise the
     * default back handling runs.
     */
    @Override
    public void onBackPressed() {
        WebView wv = (WebView) findViewById(R.id.web_id);
        if (wv != null && wv.canGoBack()) {
            wv.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_news_web);
        // currentVideo must be read before resolveUrl and the header actions use it.
        currentVideo = PushNotificationStateStore.currentFeedEntry;
        displayMode = getIntent().getIntExtra(
                "com.dub.app.class.displayDetails", 0);
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
            TabletHelper.getInstance().acquire();
        setupActionHeader(
                getString(R.string.detail), getString(R.string.close), this);
        webView = (WebView) findViewById(R.id.news_web_id);

        configureWebView(webView);

        // The client is kept in a field so the full-screen switch in onClick can reuse it.
        chromeClient = new VideoChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new PageWebViewClient());

        String url = resolveUrl(currentVideo);

        if (CommonUtils.isBlank(url) || !url.contains("youtube.com")) {

            if (!CommonUtils.isBlank(currentVideo
                    .getDescription()) && displayMode == 0) {
                String wLoader = currentVideo.getDescription();
                try {
                    // Decoding turns %xx sequences and "+" into characters; if decoding throws,
                    // the original text is kept.
                    wLoader = URLDecoder
                            .decode(wLoader);
                } catch (Exception e) {
                    // no-op
                }
                wLoader = "<font color=\"#616161\">" + wLoader + "</font>";

                // A non-null base URL is passed only when the markup contains an img tag;
                // otherwise the base stays null.
                String baseUrl = null;
                if (wLoader.contains("<img")) {
                    baseUrl = "http://google.com";
                }
                webView.loadDataWithBaseURL(baseUrl, wLoader, "text/html",
                        "UTF-8", null);
            } else if (!CommonUtils.isBlank(url)) {
                webView.loadUrl(url);
            }
        } else {
            webView.loadUrl(url);
        }

        setHeaderButtonsVisible(false, false, false);

        LightingColorFilter share_icon_filter = new LightingColorFilter(
                Style.getActionbarOverflowColor(this), 0);
        ImageView share_icon = (ImageView) findViewById(R.id.header_optional_view_id);
        Drawable share_drawable = getResources().getDrawable(
                R.drawable.ic_action_share);
        share_drawable.setColorFilter(share_icon_filter);
        share_icon.setImageDrawable(share_drawable);
        share_icon.setVisibility(View.VISIBLE);
        share_icon.setOnClickListener(this);

        setupBrowserButton();

        // These views exist only in some layouts. A click on the frame matches a close case in
        // onClick; the content view has no case, so its clicks are consumed without action.
        View frameView = findViewById(R.id.tablet_modal_frame);
        View contentView = findViewById(R.id.tablet_modal_content);
        if (frameView != null && contentView != null) {
            frameView.setOnClickListener(this);
            contentView.setOnClickListener(this);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs under the same tablet and detail-screen condition as the acquire in onCreate, so
        // the two calls stay paired.
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
            TabletHelper.getInstance().release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The page is blanked and stopped before the default key handling, which may finish the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webView.loadUrl("");
            webView.stopLoading();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Compact layouts move the inherited focus target to the sidebar's left header button; the
        // focus delay is 4 seconds in both cases.
        if (shouldUseCompactLayout()) {
            focusViewId = R.id.sidebar_header_button_left_id;
        }
        focusDelaySeconds = 4;
    }
}
