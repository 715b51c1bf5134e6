/*
 * Shows either a web page or inline HTML in a WebView, set up in one of two ways by the
 * mobile_ready intent extra. onCreate reads the URL, HTML, flags and header labels from the
 * intent, and then loadPage configures the view, installs the chrome and web clients, and starts
 * loading. The web client sends non-HTTP links, email, geo and phone taps, and PDF links to other
 * apps. While a page is still loading, it follows redirects inside the view. It also records the
 * current page in the static lastUrl. ScriptBridge reads lastUrl before it returns stored
 * credentials, and page scripts can reach the bridge as "CG" only in mobile-ready mode.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfigReader;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URLEncoder;
import java.util.Hashtable;

public class BursalScreen extends AbstractScreen implements View.OnClickListener {
	/**
	 * Set when shouldOverrideUrlLoading reloads a redirect inside the view. onBackPressed reads it
	 * to decide whether to leave the screen.
	 */
	private boolean loadingRedirect;
	/**
	 * Written by the web client callbacks and read by ScriptBridge.getAppData, which WebView calls
	 * on its JavaScript thread, so volatile makes each write visible there. Because the field is
	 * static it outlives any one screen, so onCreate resets it.
	 */
	private static volatile String lastUrl;
	private String webUrl;
	private String htmlText;
	/**
	 * False from onPageStarted until onPageFinished. While it is false, navigation to a different
	 * URL is treated as a redirect and loaded in place.
	 */
	private boolean pageFinished;
	private boolean mobileReady=false;
	private boolean privateModule=false;

	/**
	 * Used by onDestroy as the delay before the WebView is destroyed.
	 */
	private static final long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();

	public static class ScriptBridge {
		private boolean hasAuth=false;
		private String authUrl;
		String authName;
		String authPassword;
		Context context;

		public ScriptBridge(Context context, String authUrl, boolean hasAuth) {
			this.context=context;
			this.authUrl=authUrl;
			this.hasAuth=hasAuth;
			
			// Credentials are read only when the auth_password property is non-blank. Otherwise,
			// or if reading throws, both fields stay null and getAppData returns null for
			// credentials.
			try {
				if(!CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
					authName=SecurePrefs.readSecureString("com.dub.app.auth_name");
					authPassword=SecurePrefs.readSecureString("com.dub.app.auth_password");
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		@JavascriptInterface
		public void addContactDetails(String contactjson) {
			DirectoryResults.DirectoryEntry contact=null;
			try {
				if(!CommonUtils.isBlank(contactjson)) {
					JsonRecord record=new JsonRecord(contactjson);
					if(record!=null) {
						String name=record.getString("name");
						String email=record.getString("email");
						String phone=record.getString("phone");
	
						if(!CommonUtils.isBlank(email) && !CommonUtils.isBlank(name)) {
							Hashtable<String,Object> e=new Hashtable<String,Object>();
							e.put("userName", email);
							e.put("preferredName", name);
							e.put("optionEmail", email);
							if(!CommonUtils.isBlank(phone)) {
								e.put("optionPhone", phone);
							}
							contact=new DirectoryResults.DirectoryEntry(e);
						}
					}
				}
				if(contact!=null) {
					final String username=contact.getUserName();
					
					// load the saved entries first if the cache is empty
					if(PushNotificationStateStore.gradeSettingsByKey.isEmpty()) {
						DirectoryScreen.getContactCache(context);
					}
	
					if(!CommonUtils.isBlank(username)) {
						if(!PushNotificationStateStore.gradeSettingsByKey.containsKey(username)) {
							final String category=DirectoryScreen.fetchScopingField();
							
							contact.setString("category", category);
	
							PushNotificationStateStore.gradeSettingsByKey.put(username, contact);
	
							// Copies the shared cache into a new table, so saveMyContacts gets a
							// snapshot of every cached entry and not the live static map.
							Hashtable<String,DirectoryResults.DirectoryEntry> grades=new Hashtable<String,DirectoryResults.DirectoryEntry>();
							grades.putAll(PushNotificationStateStore.gradeSettingsByKey);
							DirectoryScreen.saveMyContacts(context, grades);
	
							((AbstractScreen)context).showContactAddedDialog(contact.getPreferredName(), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Acts only on the dialog held in AbstractScreen.dialog, and
									// clears that reference after any button. Only the positive
									// button switches to offline mode with the new contact's
									// category and opens DirectoryModule.
									if(dialog.equals(AbstractScreen.dialog)) {
										AbstractScreen.dialog.dismiss();
										if(which==DialogInterface.BUTTON_POSITIVE) {
											// open the directory module
											PushNotificationStateStore.isOfflineMode=true;
											PushNotificationStateStore.userDisplayName=category;
											BursalScreen.openModule(context, "DirectoryModule");
										}
										AbstractScreen.dialog=null;
									}
								}
							});
						}
					}
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		@JavascriptInterface
		public String getAppData(String key) {
			// "js.credentials" returns "name:password", for example "u:p", only when the password
			// is non-blank, the bridge was built with hasAuth (the private-module flag), and the
			// last page lies on the auth URL's domain according to WebScreen.isOnModuleDomain.
			// "js.plist" returns the stored config string. Any other key returns null.
			if("js.credentials".equals(key)) {
				// Reads the volatile field once, so the domain check uses a single value.
				String pageUrl=lastUrl;
				return !CommonUtils.isBlank(authPassword) && hasAuth && WebScreen.isOnModuleDomain(pageUrl, authUrl)?
						(authName+":"+authPassword) : null;
			} else if("js.plist".equals(key)) {
				return PushNotificationStateStore.getStoredValueSafely("com.dub.app.config");
			} else {
				return null;
			}
		}

		@JavascriptInterface
		public String getModuleConfig(String modulename) {
			// Returns the module's settings as a JSON string, or null if none are found or an
			// exception is logged. A module matching the orientation reader's module or root
			// controller name (ignoring case) uses directoryGroupSettings, but only when its
			// config is set. Every other case, including a module that hasModule rejects, is
			// looked up by type.
			JsonRecord module=null;
			try {
				if(ModuleConfig.hasModule(modulename, modulename)) {
					if(modulename.equalsIgnoreCase(OrientationConfigReader.moduleName) || 
							modulename.equalsIgnoreCase(OrientationConfigReader.rootControllerName)) {
						if(ModuleConfig.directoryGroupSettings.getConfig()!=null) {
							module=ModuleConfig.directoryGroupSettings.buildRecord();
						}
					} else {
						PlistDict settings=ModuleConfig.findModuleByType(modulename);
						if(settings!=null) {
							module=ModuleConfig.toJsonRecord(settings);
						}
					}
				} else {
					PlistDict settings=ModuleConfig.findModuleByType(modulename);
					if(settings!=null) {
						module=ModuleConfig.toJsonRecord(settings);
					}
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return module==null ? null : module.toString();
		}

		@JavascriptInterface
		public boolean getModuleVisibility(String modulename) {
			return DirectoryItem.isModuleVisible(modulename);
		}

		@JavascriptInterface
		public void openExistingModule(String modulename) {
			// Blank names are ignored.
			if(!CommonUtils.isBlank(modulename)) {
				BursalScreen.openModule(context, modulename);
			}
		}
		
		@JavascriptInterface
		public void refreshcourses() {
			BursalScreen.refreshCourses(context);
		}

	}

	/**
	 * Hands fullscreen video off to VideoScreen and shows load progress in the header.
	 */
	private class ChromeClient extends WebChromeClient {
		private View progressView;
		
		@Override
		public View getVideoLoadingProgressView() {
			// Inflated on first request and reused for later requests.
			if(progressView==null) {
				LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				progressView=inflater.inflate(R.layout.dialog_transparent_progress, null);
			}
			return progressView;
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			
			// Finishes the VideoScreen started by onShowCustomView with request code R.id.web_id.
			finishActivity(R.id.web_id);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is chosen by mode, as in onReceivedSslError, and is hidden once progress
			// reaches 100.
			ProgressBar progress=(ProgressBar)findViewById(mobileReady ? R.id.header_progress_id : R.id.header_web_progress_id);
	    	progress.setProgress(newProgress);
	    	progress.setVisibility(newProgress==100 ? View.INVISIBLE : View.VISIBLE);
	    }

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
			
			if(view!=null) {
				// A View cannot travel in an Intent, so the view and callback are passed to
				// VideoScreen through static fields of the shared store.
				PushNotificationStateStore.customView=view;
				PushNotificationStateStore.customViewCallback=callback;
				Intent intent=new Intent(BursalScreen.this, VideoScreen.class);
				startActivityForResult(intent, R.id.web_id);
			}
		}
	}
	
	private void configureWebView(WebView webview) {
		// In mobile-ready mode the browser button stays off, the page opens at scale 100 with
		// default caching and script-opened windows, and it gets the "CG" bridge, with webUrl as
		// the auth URL and privateModule as hasAuth. Otherwise the page starts zoomed out to fit
		// (scale 1, overview mode) with caching off and no bridge.
		if(mobileReady) {
			showBrowserButton(true);

			webview.getSettings().setJavaScriptEnabled(true);
			webview.setInitialScale(100);
			webview.setVerticalScrollBarEnabled(false);
			webview.requestFocusFromTouch();
			webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webview.getSettings().setDomStorageEnabled(true);
			
			ScriptBridge bridge=new ScriptBridge(BursalScreen.this, webUrl, privateModule);
			webview.addJavascriptInterface(bridge, "CG");
			webview.getSettings().setUseWideViewPort(true);
		} else {
			showBrowserButton(false);

			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
			webview.getSettings().setDomStorageEnabled(true);
			webview.getSettings().setLoadWithOverviewMode(true);
			webview.getSettings().setUseWideViewPort(true);
			webview.setInitialScale(1);
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		
		// Both modes allow pinch zoom without the on-screen zoom buttons.
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setDisplayZoomControls(false);
	}

	private void showBrowserButton(boolean hidden) {
		// Shows a button only when hidden is false and webUrl is non-blank. When notifications are
		// enabled it uses the tinted browser icon, otherwise the text button on the right. Both
		// buttons lead to the same onClick case.
		if(!CommonUtils.isBlank(webUrl) && !hidden) {
			if(PushNotificationStateStore.isNotificationsEnabled) {
				LightingColorFilter colorFilter=new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
				ImageView btn_browser=(ImageView)findViewById(R.id.header_browser_view_id);
				Drawable browser_drawable=getResources().getDrawable(R.drawable.icon_action_browser);
				browser_drawable.setColorFilter(colorFilter);
				btn_browser.setImageDrawable(browser_drawable);
				btn_browser.setVisibility(View.VISIBLE);
				btn_browser.setOnClickListener(this);
			} else {
				Button btn_browser=(Button)findViewById(R.id.header_button_right_id);
				btn_browser.setText(R.string.browser);
				btn_browser.setOnClickListener(this);
				btn_browser.setVisibility(View.VISIBLE);
			}
		}
	}

	private void handleBackPressed() {
		// For screens opened through the sidebar activity, back is passed to that activity.
		if(isOtherActivityIntent(getIntent())) {
			PushNotificationStateStore.sideBarActivity.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
	
	private void loadPage() {
		// Must run after setContentView and after onCreate has set mobileReady, webUrl,
		// privateModule and htmlText, because configureWebView and the loads read them.
		final WebView webview=(WebView)findViewById(R.id.web_id);
		configureWebView(webview);
        webview.setWebChromeClient(new ChromeClient());
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Records the page the link was tapped on, so getAppData checks the domain of the
				// current page.
				lastUrl=view.getUrl();

				// Schemes other than http and https, such as mailto: or tel:, go to ACTION_VIEW.
				// Both paths return true, so the WebView does not try to load the URL itself, even
				// when no app handles it.
				if(!url.toLowerCase().startsWith("http:") && !url.toLowerCase().startsWith("https:")) {
	        		try {
						Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        			startActivity(intent);
	        			return true;
					} catch (ActivityNotFoundException e_1) {
						ThrowableExtension.printStackTrace(e_1);
						return true;
					}
				} else {
					// while the page is still loading, follow redirects inside the WebView
					if(!pageFinished && !url.equals(view.getUrl())) {
						loadingRedirect=true;
						view.loadUrl(url);
						return true;
					} else {
						WebView.HitTestResult hitResult=view.getHitTestResult();
	
						// The hit test tells whether the tap was on an email address, a map
						// location or a phone number.
						if(hitResult!=null && 
								(hitResult.getType()==WebView.HitTestResult.EMAIL_TYPE || hitResult.getType()==WebView.HitTestResult.GEO_TYPE || 
										hitResult.getType()==WebView.HitTestResult.PHONE_TYPE)) {
							Intent intent=new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							try {	
								startActivity(intent);
								return true;
							} catch (ActivityNotFoundException e_1) {
								ThrowableExtension.printStackTrace(e_1);
								return false;
							}
						} else {
							// The match is case-sensitive and checks only the ending, so
							// ".../a.pdf" and "...?f=pdf" both match but ".../a.PDF" does not.
							if(url.endsWith("pdf")) {
							    try {
									Intent intent=new Intent(Intent.ACTION_VIEW);

									intent.setDataAndType(Uri.parse(url), "application/pdf");
									intent.setType("application/pdf");
									intent.setData(Uri.parse(url));
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

									startActivity(intent);
									return true;
								} catch (ActivityNotFoundException e_2) {
									// no PDF app installed: open the file through the Google Docs viewer
									Uri c2dm_uri=Uri.parse(url);
						        	String c2dm_url_with_params=null;
						        	try {
										c2dm_url_with_params="http://docs.google.com/viewer?url="+URLEncoder.encode(url,"UTF-8")+"&embedded=true";
									} catch (Exception e_3) {
										ThrowableExtension.printStackTrace(e_3);
									}
	
						        	// The toast appears only when the encoding above failed.
						        	if(!CommonUtils.isBlank(c2dm_url_with_params)) {
							        	c2dm_uri=Uri.parse(c2dm_url_with_params);

										Intent c2dm_intent = new Intent(Intent.ACTION_VIEW, c2dm_uri);
										startActivity(c2dm_intent);
										return true;
						        	} else {
										Toast.makeText(BursalScreen.this, getString(R.string.pdf_viewer_msg), Toast.LENGTH_LONG).show();
										return false;
						        	}
								}
							}

							try {
								// Other links get the default handling. If that throws
								// ActivityNotFoundException, the link is reported as handled.
								return super.shouldOverrideUrlLoading(view, url);
							} catch (ActivityNotFoundException e) {
								ThrowableExtension.printStackTrace(e);
								return true;
							}
						}
					}
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Clearing the flag here makes redirects during this load follow the in-place
				// branch.
				pageFinished=false;
				lastUrl=url;

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pageFinished=true;
				lastUrl=url;

				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				if(!isFinishing()) {
					// Hides the header progress bar, but only while the activity is not finishing.
					findViewById(mobileReady ? R.id.header_progress_id : R.id.header_web_progress_id).setVisibility(View.INVISIBLE);
				}
				
				// Proceeds only when AppConfig.allowUntrustedSsl is set and the primary error is
				// SSL_UNTRUSTED. Every other error gets the default handling, which cancels the
				// load.
				if(AppConfig.allowUntrustedSsl && SslError.SSL_UNTRUSTED==error.getPrimaryError()) {
					handler.proceed();
				} else {
					super.onReceivedSslError(view, handler, error);
				}
			}
		});


		// URLs ending in ".pdf" (ignoring case) are wrapped in the gview URL, with the address
		// appended as is. When both a URL and HTML are supplied, the HTML load is issued second
		// and replaces the page.
		if(!CommonUtils.isBlank(webUrl)) {
			webview.loadUrl(webUrl.toLowerCase().endsWith(".pdf") ?
					"https://docs.google.com/gview?embedded=true&url="+webUrl : webUrl);
		}
		if(!CommonUtils.isBlank(htmlText)) {
			webview.loadData(htmlText, "text/html", "utf-8");
		}

		if(!webview.hasFocus()) {
			webview.requestFocus();
		}
	}

	@Override
	public void onBackPressed() {
		// Example: page A redirected to B, so the history is [A, B]. Back returns to A. Now
		// canGoBack is false and loadingRedirect is true, so the screen closes instead of staying
		// on A.
		WebView webView=(WebView)findViewById(R.id.web_id);
		if(webView.canGoBack()) {
			webView.goBack();
			// after a followed redirect with no history left, leave the screen as well
			if(!loadingRedirect || webView.canGoBack()) {
				return;
			}
		}

		handleBackPressed();
	}

	@Override
	public void onClick(View view) {
		Intent intent=null;
		WebView webView=null;
		int viewId=view.getId();
		switch(viewId) {
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
				finish();
				break;
			case R.id.header_browser_view_id:
			case R.id.header_button_right_id:
				String url=webUrl;
				
		    	int colonIndex=url.indexOf(':');
		    	if(colonIndex>0) {
		    		String protocol=url.substring(0, colonIndex);
		    		url=url.replaceFirst(protocol, protocol.toLowerCase());
		    	} else {
		    		url="http://"+url;
		    	}

				try {
					intent=new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// The toast appears when no app can open the URL.
					Toast.makeText(BursalScreen.this, getString(R.string.no_app_found_msg), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.header_refresh_view_id:
				webView=(WebView)findViewById(R.id.web_id);
				// Reached only when onCreate has installed the refresh listener.
				webView.reload();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        
		pageTitle=Analytics.bursalScreen;
		// lastUrl is static and still holds the previous screen's page, so it is cleared before
		// any load.
		lastUrl=null;

		setContentView(R.layout.screen_web);

		String button_label=getIntent().getStringExtra("com.dub.app.banner_button_label");
		String title=getIntent().getStringExtra("com.dub.app.banner_title");

		webUrl=getIntent().getStringExtra("com.dub.app.web_url");
		boolean b=getIntent().getBooleanExtra("senddubtime", false);
		if(!CommonUtils.isBlank(webUrl) && b) {
			String urlParamChar=webUrl.contains("?") ? 
					"&" : "?";
					webUrl+=(urlParamChar+"dub="+System.currentTimeMillis());
		}
		
		mobileReady=getIntent().getBooleanExtra("com.dub.app.mobile_ready", false);
		privateModule=getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);
		htmlText=getIntent().getStringExtra("com.dub.app.html_text");
		
		// A compact layout reached through the sidebar gets the plain header with only a title.
		// Every other case gets the action header, whose button label defaults to the home string.
		if(shouldUseCompactLayout() && getIntent().getBooleanExtra("routeViaSideBar", false)) {
			setupHeader(CommonUtils.isBlank(title) ? "" : title, this);

		} else {
			button_label=CommonUtils.isBlank(button_label) ? 
					getString(R.string.home) : button_label;
			title=CommonUtils.isBlank(title) ? 
					"" : title;

			setupActionHeader(title, button_label, this);
		}

		loadPage();
		
        // The refresh header button is wired to onClick only when key_need_refresh is set.
        if(getIntent().getBooleanExtra("key_need_refresh", false)) {
        	setRefreshListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Hides the WebView and calls destroy after zoomControlsTimeout, posted through the view's
		// own handler. When getHandler returns null, no destroy is posted from here.
		final WebView webView=(WebView)findViewById(R.id.web_id);
		if(webView!=null) {
			webView.setVisibility(View.GONE);
			Handler handler=webView.getHandler();
			if(handler!=null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if(webView!=null) {
								webView.destroy();
							}
						} catch (Exception e) {
							ThrowableExtension.printStackTrace(e);
						}
					}
				}, zoomControlsTimeout);
			}
		}
	}
}
