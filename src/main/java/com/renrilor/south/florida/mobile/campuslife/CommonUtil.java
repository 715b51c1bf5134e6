/*
 * Static helpers shared across the app: lenient number parsing, choosing the screen layout,
 * reading login and paging settings from the module configuration, and routing the user to the
 * login or fingerprint screen. Login state lives in the PropertyStore password property:
 * isLoggedIn reads it, clearCredentials blanks it, and logoutIfAuthenticated combines the two
 * before showing the logged-out dialog. The tracking ID is cached in a static field and mirrored
 * in push preferences, so getTrackingId builds it at most once and clearTrackingId has to reset
 * both copies. Several methods null-check ModuleConfig settings and fall back to defaults when
 * they are missing.
 */
package com.renrilor.south.florida.mobile.campuslife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.campus.app.core.AppContext;
import com.campus.app.core.DateParser;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.PlistDict;
import com.campus.app.modules.ChatModule;
import com.campus.app.modules.HomeModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FingerPrintActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.LoggedOutDialogActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.LoginScreen;
import com.renrilor.south.florida.mobile.campuslife.services.MessagingService;
import com.renrilor.south.florida.mobile.campuslife.services.PushService;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CommonUtil {

	/**
	 * Returns true only for the text "true" in any case; null, empty and every other value give
	 * false.
	 */
	public static boolean parseBooleanOrFalse(String value) {
		try {
			return Boolean.parseBoolean(value);
		} catch(NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Null, empty, non-numeric or out-of-range text all yield 0, so a stored 0 can't be told apart
	 * from a parse failure.
	 */
	public static long parseLongOrZero(String value) {
		try {
			return Long.parseLong(value);
		} catch(NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Same fallback as parseLongOrZero but with int range, e.g. "2147483648" overflows and returns
	 * 0 while "2147483647" parses.
	 */
	public static int parseIntOrZero(String value) {
		try {
			return Integer.parseInt(value);
		} catch(NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * True only when the theme settings exist and their resource dictionary has been loaded.
	 */
	public static boolean hasActiveDataSource() {
		return ModuleConfig.themeSettings != null && ModuleConfig.themeSettings.getResource() != null;
	}

	/**
	 * Tablets always get the sidebar layout. Otherwise a non-blank user choice wins, then the
	 * configured design layout, then the grid layout.
	 */
	public static String getDesignLayout(Context context) {
		if(TabletHelper.isTablet(context)) return "SidebarLayout";
		
		// A non-blank user choice beats the config, e.g. a phone with a stored "FeedLayout"
		// returns it even if the config names another layout.
		String layoutName = Util.getUserLayout(context);
		if(!CommonUtils.isBlank(layoutName)) return layoutName;
		
		// Null when module settings or their dictionary are not loaded, which leads to the
		// GridLayout default below.
		layoutName = Style.getDesignLayoutName();
		
		if(layoutName == null) {
			layoutName = "GridLayout";
		}
		
		return layoutName;
	}
	
	/**
	 * With no configured name the token comes back unchanged; otherwise the institution suffix
	 * derived from that name is appended.
	 */
	public static String appendConfigName(String token) {
		PropertyStore props = PropertyStore.getInstance();
		String name = props.getProperty("com.dub.app.config_name");
		if (TextUtils.isEmpty(name)) {
			name = "";
		} else {
			name = Util.institutionSuffix(name);
		}
		return token + name;
	}
	
	/**
	 * Biometric login is offered only when enableBiometricLogin is "true" in any case, no SSO URL
	 * is configured, and the device runs API 23 (M) or later. It reads getResource() directly, so
	 * autoLogoutSettings and its dictionary must already be loaded.
	 */
	private static boolean isBiometricLoginAvailable() {
		String ssoUrl = ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl");
		String biometricLoginEnabled = ModuleConfig.autoLogoutSettings.getResource().getString("enableBiometricLogin");
		
		if (!CommonUtils.isBlank(biometricLoginEnabled) &&
				biometricLoginEnabled.equalsIgnoreCase("true") &&
				CommonUtils.isBlank(ssoUrl)) {

			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				return true;
			}
		}
		return false;
	}

	
	public static boolean isMultiCourseTermsEnabled() {
		// Returns false while no application context is set
		if(AppContext.context == null) {
			return false;
		}
		// The build-time string must equal ENABLE_MULTI_COURSES_TERMS, ignoring case, to turn the
		// feature on; any other or blank value leaves it off.
		String config = AppContext.context.getString(R.string.ENABLE_MULTI_COURSES_TERMS_APP);
		if (!CommonUtils.isBlank(config)
				&& config.equalsIgnoreCase("ENABLE_MULTI_COURSES_TERMS")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Unlike isBiometricLoginAvailable, a missing dictionary is tolerated here and reported as no
	 * SSO URL.
	 */
	public static boolean hasSsoUrl() {
		PlistDict ssoPlist = ModuleConfig.autoLogoutSettings.getResource();
		if(ssoPlist == null) {
			return false;
		}
		
		return !CommonUtils.isBlank(ssoPlist.getString("ssoUrl"));
	}
	
	/**
	 * Both the calendar and the formatter use GMT, so the output ignores the device zone, e.g.
	 * pattern "HH:mm" with 3600000 millis gives "01:00" on every device.
	 */
	public static String formatGmtDate(String pattern, long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		Date d = cal.getTime();
		return sdf.format(d);
	}
	
	public static void hideSoftInput(Activity act) {
		if(act == null) {
			return;
		}
		InputMethodManager inputMM = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputMM != null) {	
			View v = act.getCurrentFocus();
			
			IBinder windowToken;
			// Without a focused view the decor view's token is used, so the keyboard is still
			// hidden after focus has been cleared.
			if (v != null) {
				windowToken = v.getWindowToken();
			} else {
				windowToken = act.getWindow().getDecorView().getWindowToken();
			}
	        
			inputMM.hideSoftInputFromWindow(windowToken, 0);
		}
	}
	
	/**
	 * Rows in one page of class search results; the phone class list pages by the same 30.
	 */
	public static int getPageSize() {
		return 30;
	}
	
	/**
	 * Reads maxResultsWhenPaging from the login settings; missing, blank, non-numeric, zero or
	 * negative values all give 300, e.g. "50" gives 50 and "-5" gives 300.
	 */
	public static int getMaxPagingResults() {
		String result = null;
		if(ModuleConfig.loginSettings != null && ModuleConfig.loginSettings.getResource() != null) {
			result = ModuleConfig.loginSettings.getResource().getString("maxResultsWhenPaging");
		}
		
		int intValue = 300;
		if(!CommonUtils.isBlank(result)) {
			try {
				intValue = Integer.parseInt(result);
				if(intValue <= 0) {
					intValue = 300;
				}
			} catch(NumberFormatException e) {
				Log.i("CampusApp", "CommonUtil.getMaxFetchRecords NumberFormatException parsing:" + result);
				intValue = 300;
			}
		}
		return intValue;
	}
	
	public static void showLogin(Activity activity) {
		showLoginOrFingerprint(activity, null, 0);
	}
	
	public static void showLoginForResult(Activity activity, int requestCode) {
		showLoginOrFingerprint(activity, null, requestCode);
	}

	public static void showLoginWithButtonLabel(Activity activity, String bannerButtonLabel) {
		showLoginOrFingerprint(activity, bannerButtonLabel, 0);
	}

	/**
	 * All three public entry points funnel here. The fingerprint screen wins only when config and
	 * OS allow biometrics, both stored fingerprint credentials are non-blank, the user enabled it,
	 * and standard or Samsung fingerprint hardware exists; any failed condition falls through to
	 * the password screen.
	 */
	private static void showLoginOrFingerprint(final Activity activity, String bannerButtonLabel, final int requestCode) {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

		String password = SecurePrefs.readSecureString("com.dub.app.auth_password_finger");
		String username = SecurePrefs.readSecureString("com.dub.app.auth_name_finger");

		boolean isFingerprintEnabled = sharedPref.getBoolean("key_fingerprint_enabled", false);

		int fingerRequestCode = requestCode;

		// 0 means no request code was given
		if(requestCode == 0) {
			fingerRequestCode = 5;
		}
		if (isBiometricLoginAvailable()) {

			if (!CommonUtils.isBlank(password) && !CommonUtils.isBlank(username) && isFingerprintEnabled) {
				// show fingerprint screen
				if (FingerPrintActivity.isFingerprintHardwareAvailable(activity) ||
						FingerPrintActivity.isSamsungFingerprintAvailable(activity)) {
					FingerPrintActivity.launchForResult(activity, fingerRequestCode);
					return;
				}
			}
		}
		Intent loginIntent = new Intent(activity, LoginScreen.class);
		if (bannerButtonLabel != null) {
			loginIntent.putExtra("com.dub.app.banner_button_label", bannerButtonLabel);
		}
		activity.startActivityForResult(loginIntent, fingerRequestCode);
	}
	
	/**
	 * Only the password is blanked, in the property store, the credentials singleton and the push
	 * preferences; the username is left. Blanking the stored password is what makes isLoggedIn
	 * return false afterwards.
	 */
	public static void clearCredentials(Context c) {
		PropertyStore props = PropertyStore.getInstance();
		props.setProperty("com.dub.app.auth_password", null);
		AuthCredentials.getInstance().setPassword(null);
		PushService.savePushPreference(c, "com.dub.app.auth_password", null);
		// credentialsCleared is raised only when the push state store recorded that credentials
		// had been stored.
		if(PushNotificationStateStore.credentialsStored) {
			PushNotificationStateStore.credentialsCleared = true;
		}
	}
	
	// Checks whether the notes drawable is not at its original width of 700
	public static boolean isResourceScaled(Context context) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decoding fills outWidth without allocating pixels; a decode exception is
			// reported as not scaled.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), R.drawable.notes, options);
			return options.outWidth != 700;
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			return false;
		}
	}
	
	/**
	 * Falls back to "0.0.0" when the package lookup fails.
	 */
	public static String getAppVersionName(Context c) {
		String version = null;
		try {
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getApplicationContext().getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
			version = "0.0.0";
		}
		return version;
	}

	/**
	 * Does nothing when no password is stored; otherwise it clears credentials and shows the
	 * logged-out dialog using the application context.
	 */
	public static void logoutIfAuthenticated(Context applicationContext) {
		if(isLoggedIn()) {
			CommonUtil.clearCredentials(applicationContext);
			LoggedOutDialogActivity.launch(applicationContext.getApplicationContext());
		}
	}
	
	/**
	 * Acts only while module settings are unloaded: it re-parses the stored config and applies it
	 * if it holds a dictionary under the home module's name, and it logs and swallows any failure.
	 */
	public static void uploadCoursesDictionary() {
	    if (ModuleConfig.moduleSettings == null) {
            PlistDict cfg = ConfigLoadTask.parseConfig(PushNotificationStateStore.getStoredValueSafely("com.dub.app.config"));
            if (cfg != null) {
                try {
                    PlistDict coursesDict = cfg.getDict(HomeModule.moduleName);
                    if (coursesDict != null) {
                        ConfigLoadTask.applyConfig(cfg);
                    }
                } catch (Exception e) {
                    Log.i("CampusApp", "CommonUtil.uploadCoursesDictionary exception:" + Util.exceptionMessage(e));
                }
            }
        }
    }
    
	/**
	 * Cached tracking ID; null means it has not been built yet or was cleared.
	 */
	private static String trackingId = null;
	
	/**
	 * Lookup order is cached field, then saved push preference, then a new ID made from the
	 * derived device ID and the config URL hash, which is then saved. Example: base "abc" and a
	 * URL hashCode of -42 give "abc-42". With no config URL the preference value, possibly blank,
	 * is returned and cached.
	 */
	public static String getTrackingId() {
		if (trackingId != null) {
			return trackingId;
		}
		
		Context ctx = AppContext.context.getApplicationContext();
	
		trackingId = PushNotificationStateStore.readPushPreference(ctx, "com.dub.app.vanilla.push_service_tracking_key");
		
		if (CommonUtils.isBlank(trackingId)) {
			PropertyStore ps = PropertyStore.getInstance();
			String configUrl = ps.getProperty("com.dub.app.config_url");
			if (configUrl != null) {
				String hexId = MessagingService.getDeviceId(ctx);
				String baseId = DateParser.deriveId(hexId, "TrackingId");
	
				trackingId = baseId;
				trackingId += "-";
				trackingId += Math.abs(configUrl.hashCode());
				
				// Save the tracking Id to preferences
				PushNotificationStateStore.savePushPreference(ctx, "com.dub.app.vanilla.push_service_tracking_key", trackingId);
			}
		}
		
		return trackingId;
		
	}

	/**
	 * Clears both the cache and the saved preference so the next getTrackingId rebuilds the ID.
	 */
	public static void clearTrackingId() {
		trackingId = null;
		PushNotificationStateStore.removePushPreference(AppContext.context, "com.dub.app.vanilla.push_service_tracking_key");
	}
	
	public static void setAppVersion(String appVersion) {
		PropertyStore props = PropertyStore.getInstance();
		props.setProperty("app_version", appVersion);
	}
	
	/**
	 * Never returns null; an unset version reads as an empty string.
	 */
	public static String getAppVersion() {
		PropertyStore props = PropertyStore.getInstance();
		String version = props.getProperty("app_version");
		if(version == null) {
			version = "";
		}
		return version;
	}
	
	public static void setNotificationTutorialVersion(String notificationTutorialVersion) {
		PropertyStore props = PropertyStore.getInstance();
		props.setProperty("app_notification_tutorial_version", notificationTutorialVersion);
	}
	
	/**
	 * Login state is decided only by a non-blank stored password.
	 */
	public static boolean isLoggedIn() {
		PropertyStore props = PropertyStore.getInstance();
		
		final String pwd = props.getProperty("com.dub.app.auth_password");
		return !CommonUtils.isBlank(pwd);
	}

	
	/**
	 * Stores an empty string rather than null.
	 */
	public static void clearNotificationTutorialVersion() {
		PropertyStore props = PropertyStore.getInstance();
		props.setProperty("app_notification_tutorial_version", "");
	}
	
	/**
	 * Chat needs default settings loaded, a chat module present in config, and an initialised
	 * SendBird client.
	 */
	public static boolean isChatEnabled() {
		return (ModuleConfig.defaultSettings != null
				&& ModuleConfig.defaultSettings.getResource() != null
				&& ModuleConfig.hasModule(ChatModule.moduleName, ChatModule.rootVcName)
				&& ChatHelper.isSendBirdInitialized());
	}

	/**
	 * Tablets always match, because getDesignLayout returns SidebarLayout for them.
	 */
	public static boolean isSidebarLayout(Context context) {
		String designLayout = CommonUtil.getDesignLayout(context);
		return (designLayout != null && designLayout.equalsIgnoreCase("SidebarLayout"));
	}
	
	/**
	 * Matching ignores case, so a stored "feedlayout" also counts.
	 */
	public static boolean isFeedLayout(Context context) {
		String designLayout = CommonUtil.getDesignLayout(context);
		return (designLayout != null && designLayout.equalsIgnoreCase("FeedLayout"));
	}
}
