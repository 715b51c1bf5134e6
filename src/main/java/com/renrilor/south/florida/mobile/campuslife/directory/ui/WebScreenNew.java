/*
 * Shows a URL, a form POST or inline HTML in a WebView screen, with header buttons to share,
 * reload or open the page in an external browser. onCreate reads the intent extras into fields,
 * and loadContent then configures the WebView, attaches the two client classes and starts the
 * load. ScreenWebViewClient sends non-web schemes, email, map, phone and PDF links to other apps
 * and re-posts the POST body on navigation. ScreenChromeClient drives the progress bar, fullscreen
 * video and the geolocation prompt, whose callback is finished by onRequestPermissionsResult. For
 * mobile-ready pages, WebAppInterface gives page scripts credentials, module configuration and a
 * way to save contacts.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfigReader;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

public class WebScreenNew extends AbstractScreen implements DialogInterface.OnDismissListener,
		View.OnClickListener {

	/**
	 * Target of the load, trimmed and given a scheme by loadContent; the share and browser buttons
	 * use it too.
	 */
	private String webUrl;
	/**
	 * Static, so it is shared by every instance; loadContent sets it when the requested URL ends
	 * in .pdf, and onPageFinished consumes it once to switch to the viewer URL.
	 */
	private static boolean pendingPdfLoad;
	/**
	 * Chooses the WebView setup in configureWebView and which header progress bar the chrome
	 * client updates.
	 */
	private boolean mobileReady = false;

	/**
	 * Delay before the WebView is destroyed in onDestroy.
	 */
	private static final long zoomControlsTimeout = ViewConfiguration
			.getZoomControlsTimeout();

	/**
	 * Static POST body from the intent; onCreate clears it before reading the extra, because a
	 * value left by an earlier instance would otherwise change URL handling here.
	 */
	private static String postData;
	/**
	 * Inline HTML that loadContent uses only when no URL is given.
	 */
	private String htmlText;
	/**
	 * When true, a URL that URLUtil rejects is still loaded instead of showing the error dialog.
	 */
	private boolean skipUrlValidation = false;
	private static String lastUrl;
	/**
	 * Passed to WebAppInterface as authEnabled, so credentials are offered to scripts only for
	 * private modules.
	 */
	private boolean privateModule = false;
	/**
	 * Stays null unless mobileReady; onPageStarted updates its current page URL when it exists.
	 */
	private WebAppInterface webAppInterface;

	/**
	 * Mobile-ready pages keep 100% scale, normal cache use and get the CG JavaScript bridge; other
	 * pages use overview mode with a wide viewport and no cache. Scale 1 lets the WebView fit the
	 * page to the screen, and inline HTML is reset to 100.
	 */
	private void configureWebView(final WebView webView) {
		if (mobileReady) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setInitialScale(100);
			webView.setVerticalScrollBarEnabled(false);
			webView.requestFocusFromTouch();

			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NORMAL);
			webView.getSettings().setDomStorageEnabled(true);
			webAppInterface = new WebAppInterface(this, webUrl, privateModule);
			webView.addJavascriptInterface(webAppInterface, "CG");
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginState(
					WebSettings.PluginState.ON_DEMAND);
			webView.getSettings().setDomStorageEnabled(true);

			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.setInitialScale(1);
			if (!CommonUtils.isBlank(htmlText)) {
				webView.setInitialScale(100);
			}
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		// Passing true leaves the browser button as it is, since showBrowserButton only acts when
		// its flag is false.
		showBrowserButton(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
	}

	/**
	 * Leaves URLs that already point at either document viewer unchanged; any other URL is UTF-8
	 * encoded into the viewer's url parameter with embedded=true. Callers must handle
	 * UnsupportedEncodingException.
	 */
	private String toViewerUrl(String url) throws UnsupportedEncodingException {
		if (!url.contains("docs.google.com/viewer")) {
			if (url.contains("drive.google.com/viewerng/viewer")) {
				return url;
			}
			url = "http://docs.google.com/viewer?url="
					+ URLEncoder.encode(url, "UTF-8") + "&embedded=true";
		}
		return url;
	}

	private class ScreenChromeClient extends WebChromeClient {

		/**
		 * Inflated on first request and reused afterwards.
		 */
		private View videoLoadingView;
		FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		/**
		 * The bar id must match the header that onCreate set up; it hides at 100 and shows again
		 * on any lower value.
		 */
		@Override
		public void onProgressChanged(WebView view, int progress) {
			final ProgressBar pbLoad = ((ProgressBar) findViewById(mobileReady ? R.id.header_progress_id
					: R.id.header_web_progress_id));
			pbLoad.setProgress(progress);
			pbLoad.setVisibility(progress == 100 ? View.INVISIBLE : View.VISIBLE);
		}

		@Override
		public View getVideoLoadingProgressView() {
			if (videoLoadingView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				videoLoadingView = inflater.inflate(
						R.layout.dialog_transparent_progress, null);
			}
			return videoLoadingView;
		}

		
		/**
		 * With location permission already held, the origin is allowed at once without being
		 * remembered (the last argument is false). Otherwise the callback and origin are kept and
		 * request code 204 is sent, so onRequestPermissionsResult can finish the prompt later.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if(Util.hasLocationPermission(WebScreenNew.this)){
				callback.invoke(origin, true, false);
			}else{
				geoCallback = callback;
				geoOrigin = origin;
				ActivityCompat.requestPermissions(WebScreenNew.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						204);
			}
		}

		/**
		 * Landscape is requested before the check, so a second request while one view is shown
		 * still rotates, but the new view is refused through its callback. The first view replaces
		 * the WebView and header until onHideCustomView.
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}
			customView = view;
			view.setLayoutParams(videoLayoutParams);
			findViewById(R.id.web_id).setVisibility(View.GONE);
			findViewById(R.id.web_header_id).setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			customViewCallback = callback;
		}

		/**
		 * Returns early when nothing is shown, so a repeated hide cannot call a stale callback;
		 * otherwise it restores portrait, the WebView and header, and clears customView for the
		 * next show.
		 */
		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			if (customView == null) {
				return;
			}

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			findViewById(R.id.web_id).setVisibility(View.VISIBLE);
			findViewById(R.id.web_header_id).setVisibility(View.VISIBLE);
			customViewContainer.setVisibility(View.GONE);

			customView.setVisibility(View.GONE);
			customViewContainer.removeView(customView);
			customViewCallback.onCustomViewHidden();

			customView = null;
		}
	}

	private class ScreenWebViewClient extends WebViewClient {
		/**
		 * The progress bar is hidden first because an SSL error can stop the load before progress
		 * reaches 100. Only an untrusted-certificate error, and only when
		 * AppConfig.allowUntrustedSsl is set, continues the load; every other case goes to the
		 * default handler.
		 */
		@Override
		public void onReceivedSslError(WebView view,
				final SslErrorHandler handler, SslError error) {
			if (!isFinishing()) {
				findViewById(mobileReady ? R.id.header_progress_id
						: R.id.header_web_progress_id).setVisibility(
						View.INVISIBLE);
			}
			if (AppConfig.allowUntrustedSsl
					&& SslError.SSL_UNTRUSTED == error.getPrimaryError()) {
				handler.proceed();
			} else {
				super.onReceivedSslError(view, handler, error);
			}
		}

		/**
		 * Returning true means the app handled the URL itself; false or the super result lets the
		 * WebView load it.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			lastUrl = url;
			// While a POST body is active, a URL with a query string (a '?' after the first
			// character) loads normally, and any other URL receives the same body again as a POST.
			if (!CommonUtils.isBlank(postData)) {
				if (url.indexOf('?') > 0) {
					return super.shouldOverrideUrlLoading(view, url);
				} else {
					view.postUrl(url, Util.getBytes(postData, "BASE64"));
					return true;
				}

			}
			// Any scheme other than http or https is handed to an external app; the method reports
			// it as handled even when no app is found, so the WebView does not try to load it.
			if (!url.toLowerCase().startsWith("http:")
					&& !url.toLowerCase().startsWith("https:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
					return true;
				} catch (ActivityNotFoundException anfe) {
					ThrowableExtension.printStackTrace(anfe);
					return true;
				}
			} else {
				// The hit test describes the last tapped element; for email, map and phone links
				// an external app is tried, and if none exists control reaches the final return
				// false and the WebView loads the URL.
				WebView.HitTestResult hitTestResult = view.getHitTestResult();
				if (hitTestResult != null
						&& (hitTestResult.getType() == WebView.HitTestResult.EMAIL_TYPE
								|| (hitTestResult.getType() == WebView.HitTestResult.GEO_TYPE) || (hitTestResult
								.getType() == WebView.HitTestResult.PHONE_TYPE))) {
					// open email, map and phone links in an external app

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
						return true;
					} catch (ActivityNotFoundException anfe) {
						ThrowableExtension.printStackTrace(anfe);

					}
				} else if (url.endsWith("pdf") || url.endsWith("ashx")) {
					// URLs ending in pdf or ashx are first offered to an installed PDF app.
					try {
						
						//use intent to open pdf
						Intent intent = null; 
						
						intent = new Intent(Intent.ACTION_VIEW);  
						intent.setDataAndType(Uri.parse(url), "application/pdf");
						
						intent.setType("application/pdf");
						intent.setData(Uri.parse(url));
						
						int intentFlag =  Intent.FLAG_ACTIVITY_CLEAR_TOP;
						
						intent.setFlags(intentFlag);
						startActivity(intent);
						return true;
						
					} catch (ActivityNotFoundException anfe) {
						//pdf viewer not found, try google viewer

						String viewerUrl = null;
						// With no PDF app, the viewer URL is opened externally; if it cannot be
						// built, a toast is shown and false lets the WebView try the URL itself.
						try {
							viewerUrl = toViewerUrl(url);
						} catch (Exception e1) {
							ThrowableExtension.printStackTrace(e1);
						}
						if (!CommonUtils.isBlank(viewerUrl)) {
							final Uri pdfURIWeb = Uri.parse(viewerUrl);
							Intent intentGoogleDocs = new Intent(
									Intent.ACTION_VIEW, pdfURIWeb);
							startActivity(intentGoogleDocs);
							return true;
						}
						Toast.makeText(WebScreenNew.this,
								getString(R.string.pdf_viewer_msg),
								Toast.LENGTH_LONG).show();
						return false;
					}
				} else {
					// A missing handler here is logged and the URL is treated as handled.
					try {
						return super.shouldOverrideUrlLoading(view, url);
					} catch (ActivityNotFoundException anfe) {
						ThrowableExtension.printStackTrace(anfe);
						return true;
					}
				}

			}
			return false;
		}

		/**
		 * Keeps the bridge's current page URL current, which getAppData checks before handing out
		 * credentials.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (webAppInterface != null) {
				webAppInterface.pageUrl = url;
			}
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Clearing the flag before loading the viewer URL stops the viewer page's own finish from
		 * converting again; for example a page ending in report.pdf is reloaded once through
		 * toViewerUrl.
		 */
		@Override
		public void onPageFinished(final WebView view, String url) {
			if (pendingPdfLoad && url.toLowerCase().endsWith(".pdf")) {
				pendingPdfLoad = false;
				try {
					view.loadUrl(toViewerUrl(url));
				} catch (UnsupportedEncodingException e) {
					ThrowableExtension.printStackTrace(e);
				}
			} else {
				super.onPageFinished(view, url);
			}
		}

	}

	/**
	 * Exposed to page JavaScript as CG; its annotated methods are called off the UI thread, which
	 * is why pageUrl is volatile.
	 */
	public static class WebAppInterface {
		Context context;
		private volatile String pageUrl;
		/**
		 * The module's start URL, fixed at construction, against which the current page is
		 * compared.
		 */
		private final String moduleUrl;
		String authName;
		String authPassword;
		private boolean authEnabled = false;

		/** Instantiate the interface and set the context */
		public WebAppInterface(Context context, String pageUrl, boolean authEnabled) {
			this.context = context;
			this.pageUrl = pageUrl;
			this.moduleUrl = pageUrl;
			this.authEnabled = authEnabled;
			// Credentials are read only when the property store holds a non-blank password entry;
			// any failure is printed and leaves both fields null.
			try {
				if (!CommonUtils.isBlank(PropertyStore.getInstance()
						.getProperty("com.dub.app.auth_password"))) {
					authName = SecurePrefs.readSecureString(
							"com.dub.app.auth_name");
					authPassword = SecurePrefs.readSecureString(
							"com.dub.app.auth_password");
				}

			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		/**
		 * Returns the auth credentials or the plist for the web module.
		 */
		@JavascriptInterface
		public String getAppData(String dataKey) {

			// js.credentials gives "name:password" only when a password is stored, auth is enabled
			// and WebScreen.isOnModuleDomain accepts the current page against the module URL;
			// js.plist gives the stored app config; any other key gives null.
			if ("js.credentials".equals(dataKey)) {
				if (!CommonUtils.isBlank(authPassword) && authEnabled
						&& WebScreen.isOnModuleDomain(pageUrl, moduleUrl)) {
					return authName + ':' + authPassword;
				} else
					return null;
			} else if ("js.plist".equals(dataKey)) {
				return PushNotificationStateStore.getStoredValueSafely("com.dub.app.config");
			} else {
				return null;
			}
		}

		@JavascriptInterface
		public boolean getModuleVisibility(String moduleName) {
			return DirectoryItem.isModuleVisible(moduleName);
		}

		/**
		 * Returns the module's configuration as a JSON string, or null when nothing is found or a
		 * lookup throws.
		 */
		@JavascriptInterface
		public String getModuleConfig(String moduleType) {
			JsonRecord jsonConfig = null;
			try {
				PlistDict plistDict = null;
				
				
				// For a known module, a type containing the directory module name or equal to the
				// root controller name is resolved from the directory configs; every other case,
				// known or not, is looked up by type in the module plist.
				if (ModuleConfig.hasModule(moduleType, moduleType)) {
					// only look up module config of existing modules

					if (moduleType.contains(OrientationConfigReader.moduleName) || moduleType
							.equalsIgnoreCase(OrientationConfigReader.rootControllerName)) {
						// Directory special handling, can return multiple
						// module configs

						if (moduleType.equalsIgnoreCase(OrientationConfigReader.moduleName)) {
							// The exact directory module name returns the group-wide settings
							// record.
							if (ModuleConfig.directoryGroupSettings
									.getConfig() != null) {
								jsonConfig = ModuleConfig.directoryGroupSettings
										.buildRecord();
							}
						} else {
							// lookup a config by moduleInstance ID
							if (moduleType.toLowerCase().contains(OrientationConfigReader.moduleName
									.toLowerCase())
									&& !ModuleConfig.directoryGroupEntries
											.isEmpty()) {
								// Otherwise the first entry whose module id matches the type,
								// ignoring case, is used; the loop stops at that entry even when
								// its config is null, giving null. A root controller name without
								// the directory name finds nothing here.
								for (int i = 0; i < ModuleConfig.directoryGroupEntries
										.size(); i++) {
									OrientationConfig config = ModuleConfig.directoryGroupEntries
											.get(i);
									if (config != null
											&& moduleType
													.equalsIgnoreCase(config
															.getModuleId())) {
										if (config.getConfig() != null) {
											jsonConfig = config.buildRecord();
										}
										break;
									}
								}

							}
						}

					} else {
						plistDict = ModuleConfig
								.findModuleByType(moduleType);

						if (plistDict != null) {
							jsonConfig = ModuleConfig
									.toJsonRecord(plistDict);
						}
					}
				} else {
					plistDict = ModuleConfig
							.findModuleByType(moduleType);

					if (plistDict != null) {
						jsonConfig = ModuleConfig
								.toJsonRecord(plistDict);
					}
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			if (jsonConfig == null) {
				return null;
			} else {
				return jsonConfig.toString();
			}
		}

		/**
		 * Calls WebScreenNew.refreshCourses with the bridge's context.
		 */
		@JavascriptInterface
		public void refreshcourses() {
			WebScreenNew.refreshCourses(context);
		}

		/**
		 * Blank module types are ignored.
		 */
		@JavascriptInterface
		public void openExistingModule(String moduleType) {
			if (!CommonUtils.isBlank(moduleType)) {
				WebScreenNew.openModule(context, moduleType);
			}
		}

		/**
		 * Adds a contact from JSON with name, email and optional phone; both name and email must
		 * be non-blank, and the email also serves as the user name.
		 */
		@JavascriptInterface
		public void addContactDetails(String jsonString) {
			DirectoryResults.DirectoryEntry entry = null;
			try {

				if (!CommonUtils.isBlank(jsonString)) {
					JsonRecord json = new JsonRecord(jsonString);

					if (json != null) {
						String name = json.getString("name");
						String email = json.getString("email");
						String phone = json.getString("phone");

						if (!CommonUtils.isBlank(email)
								&& !CommonUtils.isBlank(name)) {

							// The email fills both userName and optionEmail.
							Hashtable<String, String> ht = new Hashtable<String, String>();
							ht.put("userName", email);
							ht.put("preferredName", name);
							ht.put("optionEmail", email);

							if (!CommonUtils.isBlank(phone)) {
								ht.put("optionPhone", phone);
							}
							entry = new DirectoryResults.DirectoryEntry(ht);
						}
					}
				}

				if (entry != null) {
					String uName = entry.getUserName();
					// An empty cache is loaded first, so the duplicate check below sees saved
					// contacts.
					if (PushNotificationStateStore.gradeSettingsByKey.isEmpty()) {
						DirectoryScreen.getContactCache(context);
					}
					// A user name already in the cache is skipped without a dialog, so the same
					// page call twice adds one contact.
					if (!CommonUtils.isBlank(uName)
							&& !PushNotificationStateStore.gradeSettingsByKey.containsKey(uName)) {
						final String category = DirectoryScreen
								.fetchScopingField();
						entry.setString("category", category);

						PushNotificationStateStore.gradeSettingsByKey.put(uName, entry);
						// The cache is saved through a new Hashtable holding all of its entries.
						Hashtable<String, DirectoryResults.DirectoryEntry> entries = new Hashtable<String, DirectoryResults.DirectoryEntry>();
						entries.putAll(PushNotificationStateStore.gradeSettingsByKey);
						// The context must be an AbstractScreen; if the cast fails, the outer
						// catch prints the exception after the contact has been saved.
						DirectoryScreen.saveMyContacts(context, entries);
						((AbstractScreen) context)
								.showContactAddedDialog(entry.getPreferredName(),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface d, int which) {
												// Only the dialog currently stored in
												// AbstractScreen.dialog is handled; it is dismissed
												// and the shared reference cleared whichever button
												// was pressed.
												if (d.equals(AbstractScreen.dialog)) {
													AbstractScreen.dialog.dismiss();

													// The positive button sets offline mode and the
													// contact's category as the display name before
													// opening DirectoryModule.
													if (which == DialogInterface.BUTTON_POSITIVE) {
														
														PushNotificationStateStore.isOfflineMode = true;
														PushNotificationStateStore.userDisplayName = category;
														WebScreenNew.openModule(
																context,
																"DirectoryModule");
													}
													AbstractScreen.dialog = null;
												}
											}
										});
					}
				}

			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}

	/**
	 * Fullscreen video view, its container and callback, kept between onShowCustomView and
	 * onHideCustomView.
	 */
	private View customView;
	private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Pending geolocation prompt, kept until the permission result arrives.
	 */
	private GeolocationPermissions.Callback geoCallback;
	private String geoOrigin;

	/**
	 * WebView history is walked back first; with none left, screens started from another activity
	 * pass back to the sidebar activity.
	 */
	@Override
	public void onBackPressed() {
		final WebView webView = (WebView) findViewById(R.id.web_id);
		if (webView.canGoBack()) {
			webView.goBack();
		} else if (isOtherActivityIntent(getIntent())) {
			PushNotificationStateStore.sideBarActivity.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set on the window before the content view is inflated.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		pageTitle = Analytics.webScreenName;
		
		// These static fields survive between screens, so each new screen starts without them.
		lastUrl = null;
		postData = null;
		setContentView(R.layout.screen_web_new);
		Intent i = getIntent();
		webUrl = i.getStringExtra("com.dub.app.web_url");
		mobileReady = i.getBooleanExtra("com.dub.app.mobile_ready", false);
		privateModule = getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);
		htmlText = i.getStringExtra("com.dub.app.html_text");
		postData = i.getStringExtra("com.dub.app.web_post_data");
		skipUrlValidation = i.getBooleanExtra("com.dub.app.web_skip_validate_url",
				false);
		// Hides the share button when the extra is true.
		boolean hideShare = getIntent().getBooleanExtra("com.dub.app.web_skip_share_view", false);
		pendingPdfLoad = false;
		String title = i.getStringExtra("com.dub.app.banner_title");
		// The sidebar header is used only in compact layout when the intent routes through the
		// sidebar; otherwise the action header is used.
		if (shouldUseCompactLayout() && i.getBooleanExtra("routeViaSideBar", false))
		   setupHeader(title, this);
		else
			setupActionHeader(title, null, this);
		
		// The share icon is tinted with the action bar overflow colour and wired to onClick.
		if(!hideShare) {
			LightingColorFilter lcf = new LightingColorFilter(
					Style.getActionbarOverflowColor(this), 0);
			ImageView overflow = (ImageView) findViewById(R.id.header_optional_view_id);
			Drawable overFlowDrawable = getResources().getDrawable(
					R.drawable.ic_action_share);
			overFlowDrawable.setColorFilter(lcf);
			overflow.setImageDrawable(overFlowDrawable);
			overflow.setVisibility(View.VISIBLE);
			overflow.setOnClickListener(this);
			overflow.setContentDescription(getString(R.string.talkback_share_button_string));
		}

		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

		// Loading starts only after customViewContainer is set, since the chrome client uses it.
		loadContent();
		// The refresh button is wired only when the intent asks for it.
		if (getIntent().getBooleanExtra("key_need_refresh", false)) {
			this.setRefreshListener((View.OnClickListener) this);
		}
		
	}

	/**
	 * Shows a tinted browser button wired to onClick, but only when webUrl is non-blank and
	 * hideInBrowser is false.
	 */
	private void showBrowserButton(boolean hideInBrowser) {

		if (!CommonUtils.isBlank(webUrl)
				&& (!hideInBrowser)) {

			LightingColorFilter lcf = new LightingColorFilter(
					Style.getActionbarOverflowColor(this), 0);
			ImageView img = (ImageView) findViewById(R.id.header_browser_view_id);
			Drawable overFlowDrawable = getResources().getDrawable(
					R.drawable.icon_action_browser);
			overFlowDrawable.setColorFilter(lcf);
			img.setImageDrawable(overFlowDrawable);
			img.setVisibility(View.VISIBLE);
			img.setContentDescription(getString(R.string.talkback_global_browser_button_string));
			img.setOnClickListener(this);
		}
	}

	/**
	 * Configuration and both clients are set before any load, so the first page already gets the
	 * bridge and the link handling.
	 */
	private void loadContent() {
		final WebView webView = (WebView) findViewById(R.id.web_id);
		configureWebView(webView);
		webView.setWebChromeClient(new ScreenChromeClient());
		webView.setWebViewClient(new ScreenWebViewClient());
		// Reset on every call so a PDF flag from an earlier load is not reused.
		pendingPdfLoad = false;
		if (!CommonUtils.isBlank(webUrl)) {
			webUrl = webUrl.trim();
			// URLUtil.isValidUrl needs a known scheme prefix, so a value like host/page is invalid
			// here and shows the error dialog unless skipUrlValidation is set.
			if (URLUtil.isValidUrl(webUrl)) {
				// With a POST body, the URL receives the bytes Util.getBytes returns for BASE64
				// mode, and the PDF check is skipped.
				if (!CommonUtils.isBlank(postData)) {
					webUrl = withHttpScheme(webUrl);
					final byte[] postBytes = Util.getBytes(postData, "BASE64");

					webView.postUrl(webUrl, postBytes);
				} else {
					// The PDF check runs on the lowercased URL before the scheme is added.
					if (webUrl.toLowerCase().endsWith(".pdf")) {
						pendingPdfLoad = true;
					}
					webUrl = withHttpScheme(webUrl);
					webView.loadUrl(webUrl);
				}

			} else {
				// The error dialog's dismiss goes to onDismiss, which may close the screen.
				if (!skipUrlValidation) {
					Dialog dialog;
					dialog = DialogFactory.createTwoButtonDialog(this,
							(getString(R.string.error_msg_enter_valid_url)),
							getString(R.string.ok), null, null);
					dialog.setOnDismissListener(this);
					dialog.show();
				} else {
					if (webUrl.toLowerCase().endsWith(".pdf")) {
						pendingPdfLoad = true;
					}
					webUrl = withHttpScheme(webUrl);
					webView.loadUrl(webUrl);
				}
			}
		} else {
			// try content if we dont have a url
			if (!CommonUtils.isBlank(htmlText)) {
				// Without a URL, the HTML is loaded directly as UTF-8 text/html.
				webView.loadData(htmlText, "text/html", "utf-8");

			} else {
				// No URL and no HTML gives the same error dialog.
				Dialog dialog;
				dialog = DialogFactory.createTwoButtonDialog(this,
						(getString(R.string.error_msg_enter_valid_url)),
						getString(R.string.ok), null, null);
				dialog.setOnDismissListener(this);
				dialog.show();

			}
		}

		if (!webView.hasFocus()) {
			webView.requestFocus();
		}
	}

	private String withHttpScheme(String url) {
		if (!url.contains("http://") && !url.contains("https://") && !url.contains("ftp")) {
			url = "http://" + url;
	    } 
		return url;
	}

	/**
	 * The WebView is hidden at once and destroyed later through its own handler; when the view has
	 * no handler, no destroy is scheduled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		final WebView webView = (WebView) findViewById(R.id.web_id);
		if (webView != null) {
			webView.setVisibility(View.GONE);
			Handler webHandler = webView.getHandler();
			if (webHandler != null) {
				webHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (webView != null)
								webView.destroy();
						} catch (Exception e) {
							ThrowableExtension.printStackTrace(e);
						}
					}
				}, zoomControlsTimeout);
			}
		}
	}

	/**
	 * Closes the screen after the error dialog only in the phone (non-compact, non-tablet) layout.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		if (!shouldUseCompactLayout() && !isTabletLayout()) {
			finish();
		}

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both the left header button and up navigation close the screen.
		case R.id.header_button_left_id:
		case R.id.action_header_navigation_id: // Up Navigation
			finish();
			break;
		// Shares the screen's URL with the share_title extra.
		case R.id.header_optional_view_id:
			final String url = webUrl;
			final String title = getIntent().getStringExtra("com.dub.app.share_title");
			shareText(url, title);
			break;
		case R.id.header_refresh_view_id:
			WebView webView = (WebView) findViewById(R.id.web_id);
			webView.reload();
			break;
		// Opens the page in an external app; a missing app shows a toast.
		case R.id.header_browser_view_id:
		case R.id.header_button_right_id:

			String linkTitle = webUrl;
			String launchUrl = webUrl;
			if (!CommonUtils.isBlank(postData)) {
				launchUrl = webUrl + "?" + postData;
			} else if ((linkTitle
					.indexOf(":")) > 0) {
				String preUrl = linkTitle.substring(0, linkTitle
						.indexOf(":"));
				launchUrl = linkTitle.replaceFirst(preUrl, preUrl
						.toLowerCase());
			} else {
				launchUrl = "http://" + linkTitle;
			}

			try {
				Intent browseIntent = new Intent(Intent.ACTION_VIEW);
				browseIntent.setData(Uri.parse(launchUrl));
				startActivity(browseIntent);
			} catch (ActivityNotFoundException anfe) {
				Toast.makeText(this, getString(R.string.no_app_found_msg),
						Toast.LENGTH_LONG).show();
			}

		default:
			break;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.e("WebScreenNew", "onRequestPermissionsResult : requestCode = " + requestCode);
		switch (requestCode) {
			case 204:
			{
				// Request code 204 comes from the geolocation prompt; the stored callback is
				// invoked only when the first permission was granted, so a denial leaves the
				// prompt unanswered.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && geoOrigin != null && geoCallback != null){
					geoCallback.invoke(geoOrigin, true, false);
				}
			}
			break;
			default:
				break;
		}
	}
	
	/**
	 * In compact layout, focus goes to the sidebar back button; the focus delay is set to four
	 * seconds in every layout.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		//for compact layout and we are loading with a sidebar , we are focused on the back button
		if(shouldUseCompactLayout()){
			focusViewId=R.id.sidebar_header_button_left_id;
		}
		
		focusDelaySeconds = 4;

	}

}
