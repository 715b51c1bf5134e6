/*
 * Shows one web page, PDF or block of inline HTML in a WebView, using settings that onCreate reads
 * from intent extras before loadContent runs. configureWebView picks one of two setups on the
 * mobile-ready flag: a script bridge for mobile-ready pages, or a cleared, uncached, fit-to-width
 * view for other pages. A custom WebViewClient routes navigation: it re-posts the stored data for
 * links without a query string, sends email, map, phone, PDF and non-HTTP links to other apps, and
 * rewrites a directly loaded PDF to a viewer address. The static currentUrl and postData fields
 * are shared with the static WebAppBridge, which reads currentUrl to decide whether stored
 * credentials go back to page script.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TabletSmallWebViewScreen extends AbstractScreen implements DialogInterface.OnDismissListener,
		View.OnClickListener {

	private String url;
	/**
	 * Chooses the setup in configureWebView and which header progress bar the progress and SSL
	 * handlers update.
	 */
	private boolean mobileReady = false;
	/**
	 * Inline HTML, loaded only when url is blank.
	 */
	private String htmlText;
	/**
	 * When set, a URL that fails URLUtil.isValidUrl is loaded anyway instead of showing the error
	 * dialog.
	 */
	private boolean skipUrlValidation = false;
	/**
	 * Passed to WebAppBridge as its credentialsAllowed flag.
	 */
	private boolean privateModule = false;
	/**
	 * Static so WebAppBridge can read it; set on each intercepted navigation and after the first
	 * load, and cleared in onCreate.
	 */
	private static String currentUrl;
	/**
	 * Base64 text that Util.getBytes turns into the POST body; static, shared by the WebViewClient
	 * and onClick, and reset in onCreate.
	 */
	private static String postData;
	/**
	 * Set by loadContent when the first URL ends in .pdf; onPageFinished uses it once to reload
	 * through the viewer.
	 */
	private static boolean pdfViewerPending;
	private static final long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();

	/**
	 * Reads mobileReady, url, privateModule, postData and htmlText, so those fields must be set
	 * first; the zoom settings at the end apply to both branches.
	 */
	private void configureWebView(final WebView webView) {
		if (mobileReady) {
			// Passing true shows no browser button, so mobile-ready pages get none from here.
			setBrowserButtonVisible(true);

			webView.getSettings().setJavaScriptEnabled(true);
			webView.setInitialScale(100);
			webView.setVerticalScrollBarEnabled(false);
			webView.requestFocusFromTouch();
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webView.getSettings().setDomStorageEnabled(true);

			// Page script sees the bridge under the name CG; it keeps the url and privateModule
			// values current at this call.
			webView.addJavascriptInterface(new WebAppBridge(this, url, privateModule), "CG");
		} else {
			// The button is shown only when there is no post data, because only then is the
			// argument false.
			if (!CommonUtils.isBlank(postData))
				setBrowserButtonVisible(true);
			else
				setBrowserButtonVisible(false);

			// Clear history, form data and caches
			try {
				// One try covers every clearing step, so a throw skips the remaining steps but not
				// the settings that follow.
				CookieSyncManager.createInstance(this);
				webView.clearHistory();
				webView.clearFormData();
				webView.clearCache(true);
				webView.clearSslPreferences();
				webView.getSettings().setSaveFormData(false);
				webView.getSettings().setSavePassword(false);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			// Scale 1 together with overview mode and the wide viewport fits the page to the
			// screen width; inline HTML is shown at 100 percent instead.
			webView.setInitialScale(1);
			if (!CommonUtils.isBlank(htmlText))
				webView.setInitialScale(100);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			// On tablets, posted efollett.com pages are requested as the mobile site
			if (TabletHelper.isTablet(this) && !CommonUtils.isBlank(postData)) {
				if (url.contains("efollett.com")) {
					String useragent=webView.getSettings().getUserAgentString();

					// replaceFirst changes only the first Safari token in the agent string.
					useragent=useragent.replaceFirst("Safari", "Mobile Safari");
					webView.getSettings().setUserAgentString(useragent);
				}
			}

		}

		// Pinch zoom stays on while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
	}

	/**
	 * Viewer addresses pass through as they are; any other address is percent-encoded whole into
	 * the url parameter, so a.edu/x.pdf becomes ...viewer?url=a.edu%2Fx.pdf&embedded=true.
	 */
	private String toPdfViewerUrl(String pdfUrl) throws UnsupportedEncodingException {
		if (pdfUrl.contains("docs.google.com/viewer"))
			return pdfUrl; //Has already been formatted as a viewer url
		if (pdfUrl.contains("drive.google.com/viewerng/viewer"))
			return pdfUrl; //Has already been formatted as a viewer url
		return "http://docs.google.com/viewer?url=" + URLEncoder.encode(pdfUrl, "UTF-8") + "&embedded=true";
	}

	/**
	 * Checks with contains rather than a prefix, so ftp anywhere in the text, as in host/ftpfiles,
	 * counts as a scheme and gets no prefix.
	 */
	private String withHttpScheme(String pageUrl) {
		// Prefix http:// when the URL has no recognised scheme
		if (pageUrl.contains("http://") || pageUrl.contains("https://") || pageUrl.contains("ftp"))
			return pageUrl;
		return "http://" + pageUrl;
	}

	// The browser button is shown only when a URL is set and the argument is false
	private void setBrowserButtonVisible(boolean alwaysShow) {
		if (!CommonUtils.isBlank(url) && !alwaysShow) {
			//-- Handle browserview button
			final LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
			final ImageView imageView = (ImageView) findViewById(R.id.header_browser_view_id);

			final Drawable drawable = getResources().getDrawable(R.drawable.icon_action_browser);
			drawable.setColorFilter(filter);
			imageView.setImageDrawable(drawable);
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(this);
		}
	}

	/**
	 * Configures the view and installs both clients before loading, so even the first request goes
	 * through them. Then it loads the first non-blank source in order: url, sent as POST when
	 * there is post data and as GET otherwise, then htmlText, and otherwise it shows the invalid
	 * URL dialog.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadContent() {

		final WebView webView = (WebView) findViewById(R.id.news_web_id);
		configureWebView(webView);

		webView.setWebChromeClient(new WebChromeHandler());

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Reload a directly opened PDF through the document viewer
				if (pdfViewerPending && url.toLowerCase().endsWith(".pdf")) {
					pdfViewerPending = false;
					try {
						view.loadUrl(toPdfViewerUrl(url));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					super.onPageFinished(view, url);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// The failed load will not finish normally, so the progress bar is hidden here;
				// the isFinishing check leaves the views of a closing screen alone.
				if (!isFinishing()) {
					View v = mobileReady?findViewById(R.id.header_progress_id):
						findViewById(R.id.header_web_progress_id);
					v.setVisibility(View.INVISIBLE);
				}
				// Untrusted certificates are accepted only when the configuration allows it
				if ( AppConfig.allowUntrustedSsl && SslError.SSL_UNTRUSTED == error.getPrimaryError() ) {
					handler.proceed();
				} else {
					// The default handler cancels the load for every other error.
					super.onReceivedSslError(view, handler, error);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Recorded so that WebAppBridge computes its base path from the page being opened.
				currentUrl = url;
				if (!CommonUtils.isBlank(postData)) {
					if (url.indexOf('?') > 0)
						return super.shouldOverrideUrlLoading(view, url);
					view.postUrl(url, Util.getBytes(postData, "BASE64"));
					return true;
				}

				if (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:")) {

					// The hit test shows what the user tapped, so email, map and phone targets are
					// sent to an app even when the link is http.
					final WebView.HitTestResult hr = view.getHitTestResult();

					if (hr != null && (hr.getType() == WebView.HitTestResult.EMAIL_TYPE
							|| hr.getType() == WebView.HitTestResult.GEO_TYPE
							|| hr.getType() == WebView.HitTestResult.PHONE_TYPE)) {
						final Intent intent = new Intent(Intent.ACTION_VIEW);

						intent.setData(Uri.parse(url));
						try {
							startActivity(intent);
							return true;
						} catch (final ActivityNotFoundException e) {
							e.printStackTrace();
						}
						// Returning false lets the WebView load the link itself when no app takes
						// it.
						return false;
					} else if (url.endsWith("pdf") || url.endsWith("ashx")) {
						String pdfViewerUrl = null;
						try {
							final Intent intent = new Intent(Intent.ACTION_VIEW);

							intent.setDataAndType(Uri.parse(url), "application/pdf");
							intent.setType("application/pdf");
							intent.setData(Uri.parse(url));
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							return true;
						} catch (final ActivityNotFoundException urlExe) {
							// With no PDF app, the viewer address is opened in another app; if it
							// could not be built, a toast explains and the WebView loads the link.
							try {
								pdfViewerUrl = toPdfViewerUrl(url);
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (!CommonUtils.isBlank(pdfViewerUrl)) {

								final Uri uriUrl = Uri.parse(pdfViewerUrl);
								final Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);

								startActivity(intent);
								return true;
							}
							Toast.makeText(TabletSmallWebViewScreen.this, getString(R.string.pdf_viewer_msg), Toast.LENGTH_LONG)
									.show();
							return false;
						}
					} else {
						try {
							// The default returns false, so the WebView loads the link; if no
							// activity is found, true stops the load.
							return super.shouldOverrideUrlLoading(view, url);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							return true;
						}
					}
				} else {
					try {
						// Every non-HTTP scheme goes to another app, and true is returned either
						// way, so the WebView never loads it.
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

						startActivity(intent);
						return true;
					} catch (final ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}

			}
		});

		// Cleared before choosing a source, so a stale value cannot cause a viewer reload.
		pdfViewerPending = false;
		if (!CommonUtils.isBlank(url)) {
			url = url.trim();
			if (URLUtil.isValidUrl(url)) {
				if (!CommonUtils.isBlank(postData)) {
					url = withHttpScheme(url);
					byte[] data = Util.getBytes(postData, "BASE64");
					webView.postUrl(url, data);
				} else {
					if (url.toLowerCase().endsWith(".pdf"))
						pdfViewerPending = true;
					url = withHttpScheme(url);
					webView.loadUrl(url);
				}
			} else {
				// The dialog's dismissal reaches onDismiss, which closes the screen outside
				// compact layout.
				if (!skipUrlValidation) {
					Dialog enterAlert = DialogFactory.createTwoButtonDialog(this, getString(R.string.error_msg_enter_valid_url),
							getString(R.string.ok), null, null);
					enterAlert.setOnDismissListener(this);
					enterAlert.show();
				} else {
					if (url.toLowerCase().endsWith(".pdf"))
						pdfViewerPending = true;
					url = withHttpScheme(url);
					webView.loadUrl(url);
				}
			}
			// Stores the final, prefixed address, which is the base that WebAppBridge checks.
			currentUrl = url;
		} else if (!CommonUtils.isBlank(htmlText)) {

			webView.loadData(htmlText, "text/html", "utf-8");

		} else {
			Dialog enterAlert = DialogFactory.createTwoButtonDialog(this, getString(R.string.error_msg_enter_valid_url),
					getString(R.string.ok), null, null);
			enterAlert.setOnDismissListener(this);
			enterAlert.show();
		}

		if (!webView.hasFocus()) {
			webView.requestFocus();
		}
	}

	/**
	 * Steps back through the page history before leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		final WebView webView = (WebView) findViewById(R.id.news_web_id);
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		final Intent intent;
		switch (view.getId()) {
		case R.id.action_header_navigation_id:
		case R.id.header_button_left_id:
			finish();
			break;
		case R.id.header_browser_view_id:
		case R.id.header_button_right_id:
			String browserUrl = url;
			if (!CommonUtils.isBlank(postData)) {
				browserUrl = url + "?" + postData;
			} else {
				int schIndex = browserUrl.indexOf(':');

				if (schIndex > 0) {
					String scheme = browserUrl.substring(0, schIndex);

					browserUrl = browserUrl.replaceFirst(scheme, scheme.toLowerCase());

				} else {
					browserUrl = "http://" + browserUrl;
				}
			}

			try {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(browserUrl));
				startActivity(intent);
			} catch (ActivityNotFoundException anf) {
				Toast.makeText(this, getString(R.string.no_app_found_msg), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.header_optional_view_id:
			// Shares the address together with the title from the intent.
			shareText(url, getIntent().getStringExtra("com.dub.app.share_title"));
			break;
		case R.id.header_refresh_view_id:
			((WebView) findViewById(R.id.news_web_id)).reload();
			break;
		}
	}

	/**
	 * Clears the static state left by any earlier instance, reads the extras, builds the header
	 * and share button, and then calls loadContent, which relies on both the fields and the header
	 * views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		pageTitle = Analytics.webViewScreen;
		currentUrl = null;
		postData = null;
		
		setContentView(R.layout.screen_small_webview);
		final Intent intent = getIntent();
		url = intent.getStringExtra("com.dub.app.web_url");
		mobileReady = intent.getBooleanExtra("com.dub.app.mobile_ready", false);
		privateModule = getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);
		htmlText = intent.getStringExtra("com.dub.app.html_text");
		postData = intent.getStringExtra("com.dub.app.web_post_data");
		skipUrlValidation = intent.getBooleanExtra("com.dub.app.web_skip_validate_url", false);
		pdfViewerPending = false;

		// -- Setup header
		final String titleText = intent.getStringExtra("com.dub.app.banner_title");

		if (TabletHelper.isDetailScreen(getIntent())) {
			// onDestroy calls release to match this.
			TabletHelper.getInstance().acquire();
		}
		// Compact layout reached through the sidebar gets the plain header; every other case gets
		// the action header.
		if (shouldUseCompactLayout()) {
			boolean showSideBar = intent.getBooleanExtra("routeViaSideBar", false);

			if (showSideBar) {
				setupHeader(titleText, this);
			} else {
				setupActionHeader(titleText, null, this);
			}
		} else {
			setupActionHeader(titleText, null, this);
		}

		// Tints the share icon the same way as the browser icon.
		final LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
		final ImageView optionalImageView = (ImageView) findViewById(R.id.header_optional_view_id);
		final Drawable drawable = getResources().getDrawable(R.drawable.ic_action_share);
		drawable.setColorFilter(filter);
		optionalImageView.setImageDrawable(drawable);
		optionalImageView.setVisibility(View.VISIBLE);
		optionalImageView.setOnClickListener(this);

		loadContent();

		final View tabletOptionFrame = findViewById(R.id.tablet_modal_frame);
		final View tabletOptionContent = findViewById(R.id.tablet_modal_content);

		// These views exist only in some layouts, so both are null-checked before listeners are
		// attached.
		if (tabletOptionFrame != null && tabletOptionContent != null) {

			tabletOptionFrame.setOnClickListener(this);
			tabletOptionContent.setOnClickListener(this);
		}
		// Pull-to-refresh is set up only when the intent asks for it.
		if(getIntent().getBooleanExtra("key_need_refresh", false)){
			setRefreshListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TabletHelper.getInstance().release();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// In compact layout the screen stays open after the dialog closes.
		if (!shouldUseCompactLayout()) {
			finish(); // Close this screen once the dialog is dismissed.
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		final WebView webView = (WebView) findViewById(R.id.news_web_id);
		// Pauses the WebView's extra processing, such as animations, together with the activity;
		// onResume resumes it.
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		final WebView webView = (WebView) findViewById(R.id.news_web_id);
		webView.onResume();
	}

	/**
	 * Drives the header progress bar and sends fullscreen video to a separate screen.
	 */
	private class WebChromeHandler extends WebChromeClient {

		private View progressView;

		@Override
		public View getVideoLoadingProgressView() {
			// Inflated once and reused on later calls.
			if (progressView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				progressView = inflater.inflate(R.layout.dialog_transparent_progress, null);
			}
			return progressView;
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// Closes the video screen started with the same request code in onShowCustomView.
			finishActivity(R.id.web_id);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			final ProgressBar progressBar = (ProgressBar) findViewById(mobileReady ? R.id.header_progress_id
					: R.id.header_web_progress_id);
			progressBar.setProgress(newProgress);
			// Hidden at 100 and shown for any lower value.
			progressBar.setVisibility(newProgress == 100 ? View.INVISIBLE : View.VISIBLE);

		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
			if (view != null) {
				// Views cannot travel in an intent, so the custom view and callback go through the
				// static store for TabletVideosWebScreen to pick up.
				PushNotificationStateStore.customView = view;
				PushNotificationStateStore.customViewCallback = callback;
				final Intent intent = new Intent(TabletSmallWebViewScreen.this, TabletVideosWebScreen.class);
				startActivityForResult(intent, R.id.web_id);
			}
		}
	}

	/**
	 * Holds stored login data and exposes two methods to page script through the CG name.
	 */
	public static class WebAppBridge {

		private Context context;
		private String pageUrl;
		private boolean credentialsAllowed = false;
		private String username;
		private String password;

		public WebAppBridge(Context context, String url, boolean credentialsAllowed) {
			this.context = context;
			this.pageUrl = url;
			this.credentialsAllowed = credentialsAllowed;

			try {
				// Credentials are read only when a stored password property exists; any failure
				// leaves them null.
				if (!CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
					username = SecurePrefs.readSecureString("com.dub.app.auth_name");
					password = SecurePrefs.readSecureString("com.dub.app.auth_password");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public String getAppData(String key) {
			boolean credentialAuth = false;
			String baseurl = "";
			String credentials = null;
			if (CommonUtils.isBlank(currentUrl)) {
				baseurl = "";
			} else if (currentUrl.indexOf("?") > 0) {
				baseurl = currentUrl.substring(0, currentUrl.indexOf("?"));
			} else {
				baseurl = currentUrl;
			}

			if (baseurl.indexOf("/") > 0) {
				baseurl = baseurl.substring(0, baseurl.lastIndexOf("/") + 1);
			}

			if ("js.credentials".equals(key)) {

				// user:pass is returned only when credentials are allowed, a password exists, and
				// pageUrl starts with the base and has the same origin; otherwise null.
				if (!CommonUtils.isBlank(password) && credentialsAllowed) {
					if (!CommonUtils.isBlank(baseurl) && !CommonUtils.isBlank(pageUrl) && pageUrl.startsWith(baseurl)
							&& isSameOrigin(baseurl, pageUrl))
						credentialAuth = true;
				}

				if (credentialAuth) {
					credentials = username + ":" + password;
				}

			} else if ("js.plist".equals(key)) {
				// Returns the stored config value; any other key returns null.
				credentials = PushNotificationStateStore.getStoredValueSafely("com.dub.app.config");
			}

			return credentials;
		}

		private static boolean isSameOrigin(String first, String second) {
			final Uri a = Uri.parse(first);
			final Uri b = Uri.parse(second);
			return a.getScheme() != null && a.getHost() != null && a.getHost().length() > 0
					&& a.getScheme().equalsIgnoreCase(b.getScheme())
					&& a.getHost().equalsIgnoreCase(b.getHost())
					&& a.getPort() == b.getPort();
		}

		@JavascriptInterface
		public void refreshcourses() {
			MenuCache.clearCache();
			PushNotificationStateStore.sortedCoursesByTerm.clear();
			PushNotificationStateStore.isAnalyticsEnabled = true;
		}

	}

}
