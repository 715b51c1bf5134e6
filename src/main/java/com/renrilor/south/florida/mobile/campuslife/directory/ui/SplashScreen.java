/*
 * Shows the splash logo, loads the app configuration in the background, then routes to onboarding,
 * the institution picker or an error dialog. onCreate picks the logo and orientation by device
 * type and stores incoming push and deep-link data. It then starts SplashConfigTask with the URL
 * from resolveConfigUrl and updates the AppRater, TellFriend and bookstore launch counters.
 * SplashConfigTask fetches on a worker thread, saving analytics, layout and messaging state on
 * success, and handles the result on the main thread. Dismissing the error dialog finishes this
 * activity through onDismiss. Each nested HomeModuleTask subclass opens one kind of home screen
 * and finishes the activity it was given.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.campus.app.analytics.Analytics;
import com.campus.app.core.AppContext;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.PlistDict;
import com.campus.app.modules.HomeModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.BitmapSampler;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.AppRater;
import com.renrilor.south.florida.mobile.campuslife.common.BookstoreAlertManager;
import com.renrilor.south.florida.mobile.campuslife.common.TellFriend;
import com.renrilor.south.florida.mobile.campuslife.common.util.DeepLinkHandler;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.LayoutPreferenceSaver;
import com.renrilor.south.florida.mobile.campuslife.common.util.PushNotifications;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;
import com.renrilor.south.florida.mobile.campuslife.services.MessagingService;
import com.renrilor.south.florida.mobile.campuslife.services.PushService;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.HomeModuleTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SplashScreen extends Activity implements
		DialogInterface.OnDismissListener {

	/**
	 * Starts as FIT_XY and is only overwritten by a recognized SPLASH_SCALE_TYPE value.
	 */
	ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

	/**
	 * Names are compared ignoring case, so "CenterCrop" selects CENTER_CROP. A blank or unknown
	 * value returns the field as it is, FIT_XY unless an earlier call changed it.
	 */
	private ImageView.ScaleType resolveScaleType() {
		final String ivScaleType = this.getString(R.string.SPLASH_SCALE_TYPE);
		if (!CommonUtils.isBlank(ivScaleType)) {
			if ("fitXY".equalsIgnoreCase(ivScaleType)) {
				this.scaleType = ImageView.ScaleType.FIT_XY;
			} else if ("centerCrop".equalsIgnoreCase(ivScaleType)) {
				this.scaleType = ImageView.ScaleType.CENTER_CROP;
			} else if ("centerInside".equalsIgnoreCase(ivScaleType)) {
				this.scaleType = ImageView.ScaleType.CENTER_INSIDE;
			} else if ("center".equalsIgnoreCase(ivScaleType)) {
				this.scaleType = ImageView.ScaleType.CENTER;
			} else if ("fitCenter".equalsIgnoreCase(ivScaleType)) {
				this.scaleType = ImageView.ScaleType.FIT_CENTER;
			} else if ("fitEnd".equalsIgnoreCase(ivScaleType)) {
				this.scaleType = ImageView.ScaleType.FIT_END;
			} else if ("fitStart".equalsIgnoreCase(ivScaleType)) {
				this.scaleType = ImageView.ScaleType.FIT_START;
			}
		}
		return this.scaleType;
	}
	
	/**
	 * Updates the security provider through Play services. Both exception types are caught so
	 * startup continues; a missing Play services install only logs an error.
	 */
	private void checkPlayServices(Activity activity){
		try{
			ProviderInstaller.installIfNeeded(activity);
		}catch(GooglePlayServicesRepairableException repairableException){
			int errorCode = repairableException.getConnectionStatusCode();
			GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 0);
		}catch(GooglePlayServicesNotAvailableException notAvailableException){
			Log.e("SecurityException", "Google Play Services not available.");
		}
	}

	/**
	 * Besides returning the config URL, this has side effects. It broadcasts the alarm setup
	 * action when a config URL is already stored, and it enables notifications in the shared state
	 * when SIMULATE_ACTIONBAR is "true".
	 */
	private String resolveConfigUrl() {

		final String configUrl = PropertyStore.getInstance().getProperty(
				"com.dub.app.config_url");

		final String institutionUrl = PropertyStore.getInstance().getProperty(
				"com.dub.app.institution_url");

		if (!CommonUtils.isBlank(configUrl)) {
			// schedule the alarm when a config url is already stored
			sendBroadcast(new Intent(PushService.SetupAlarm.setupAlarmAction));
		}

		// determine configuration url
		final String defaultUrl = getString("QA".equals(getString(R.string.APPLICATION_TYPE)) ? R.string.URL_QA : R.string.URL_PROD).replace(" ", "%20");
		String configLocal = defaultUrl;
		// The stored config URL is used only when it is not blank and either the stored
		// institution URL equals the default (ignoring case), or no institution URL is stored and
		// the config URL itself equals the default. Example: default A, institution A, config B
		// gives B; with institution C it gives A.
		if (CommonUtils.isBlank(configUrl)
				|| (!CommonUtils.isBlank(institutionUrl) && !defaultUrl
						.equalsIgnoreCase(institutionUrl))
				|| (CommonUtils.isBlank(institutionUrl) && !defaultUrl
						.equalsIgnoreCase(configUrl))) {
			configLocal = defaultUrl;
		} else {
			configLocal = configUrl;
		}

		if ("true".equals(this.getString(R.string.SIMULATE_ACTIONBAR))) {
			PushNotificationStateStore.isNotificationsEnabled = true;
		}

		return configLocal;
	}

	/**
	 * On tablets only a change to landscape swaps in the wide logo. On phones every configuration
	 * change re-pins portrait.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		if (TabletHelper.isTablet(this)) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((ImageView) findViewById(R.id.splash_logo_id))
						.setImageResource(R.drawable.logo_splash_wide);
			}
		} else {
			// device is not a tablet, force it to portrait mode
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView; Android rejects feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		checkPlayServices(this);

		this.setContentView(R.layout.screen_splash);

		// the splash logo view
		final ImageView ivSplash = (ImageView) findViewById(R.id.splash_logo_id);
		ivSplash.setScaleType(resolveScaleType());

		// get the size of the screen
		final DisplayMetrics displaymetrics = new DisplayMetrics();
		// The screen width and height are passed to BitmapSampler as the target size for decoding
		// the logo.
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		final int height = displaymetrics.heightPixels;
		final int width = displaymetrics.widthPixels;

		final boolean isTablet = TabletHelper.isTablet(this);
		// Tablets get the wide logo and sensor-driven landscape; phones get the portrait logo and
		// are locked to portrait.
		if (isTablet) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			final Bitmap wideBmp = BitmapSampler.decodeSampledResource(
					getResources(), R.drawable.logo_splash_wide, width, height);
			ivSplash.setImageBitmap(wideBmp);
		} else {
			final Bitmap portraitBmp = BitmapSampler.decodeSampledResource(
					getResources(), R.drawable.logo_splash, width, height);
			ivSplash.setImageBitmap(portraitBmp);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Push extras and deep links are read before the action is cleared, so both still see the
		// original action. Later reads of this intent see an empty action.
		PushNotifications.storeIntentExtras(getIntent());
		DeepLinkHandler.handleIntent(getIntent());
		if (getIntent().getAction() != null) {
			getIntent().setAction("");
		}
		// execute async task to load configuration
		new SplashConfigTask(this, resolveConfigUrl()).executeOnExecutor(TaskExecutor.getExecutor());

		// When the stored app version differs from the current version name, the rating prompt is
		// re-enabled, its count reset, its duration saved as 3 and this launch counted. Otherwise
		// a launch is counted only while the prompt is still enabled.
		if (!CommonUtil.getAppVersion().equals(
				CommonUtil.getAppVersionName(SplashScreen.this))) {
			AppRater.setShowRate(true);
			AppRater.resetLaunchCount();
			AppRater.saveLaunchDuration(3);
			AppRater.incrementLaunchCount();
			// App Version Name is changed
		} else if (AppRater.isShowRate()) {
			AppRater.incrementLaunchCount();
		}

		// The same version check for TellFriend, with a saved duration of 10.
		if (!CommonUtil.getAppVersion().equals(
				CommonUtil.getAppVersionName(SplashScreen.this))) {
			TellFriend.setShowTellFriend(true);
			TellFriend.resetLaunchCount();
			TellFriend.saveLaunchDuration(10);
			TellFriend.incrementLaunchCount();
			// App Version Name is changed
		} else if (TellFriend.isShowTellFriend()) {
			TellFriend.incrementLaunchCount();
		}

		// The bookstore launch count advances only when loadBookstoreState returns true.
		if (BookstoreAlertManager.loadBookstoreState()) {
			BookstoreAlertManager.incrementLaunchCount();
		}

		PushNotificationStateStore.isSoundEnabled = true;

		// store the time the app was launched
		PushNotificationStateStore.startupTimestamp = System.currentTimeMillis();
	}

	/**
	 * This activity is the dismiss listener of the config error dialog, so closing that dialog
	 * ends the splash.
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) {
		finish();
	}

	/**
	 * Launches the feed home when the home module task completes, unless the given activity is
	 * already finishing.
	 */
	public static class FeedLayoutTask extends HomeModuleTask {

		private Activity activity;

		public FeedLayoutTask(final Activity activity, final String moduleTitle) {
			this.activity = activity;
		}

		protected void openFeedHome(final String defaultId) {

			if (!activity.isFinishing()) {
				FeedActivity.launch(activity);
				activity.finish();
			}
		}

		/**
		 * The background result is cast to String, so it must be a String or null.
		 */
		@Override
		protected void onPostExecute(final Object defaultId) {
			this.openFeedHome((String) defaultId);
		}
	}

	public static class SidebarLayoutTask extends HomeModuleTask {

		private Activity activity;

		public SidebarLayoutTask(final Activity activity) {
			this.activity = activity;
		}

		/**
		 * Passes the user's default home from HomeModuleManager as an extra to the sidebar
		 * activity, then finishes the given activity.
		 */
		protected void openSidebarHome(final String defaultId) {

			if (!activity.isFinishing() && !activity.isFinishing()) {
				final Intent intent = new Intent(activity, SideBarActivity.class);
				intent.putExtra("com.dub.app.vanilla.default_home_module_by_user",
						HomeModuleManager.getDefaultUserHome());
				activity.startActivity(intent);
				activity.finish();
			}
		}

		@Override
		protected void onPostExecute(final Object defaultId) {
			this.openSidebarHome((String) defaultId);
		}
	}

	/**
	 * Opens the tablet sidebar home with the user's default home module as an extra and finishes
	 * the splash; both are skipped if the activity is already finishing.
	 */
	public static class SplashLoadTask extends HomeModuleTask {

		private Activity activity;

		public SplashLoadTask(final Activity activity) {
			this.activity = activity;
		}

		protected void openTabletHome(final String defaultId) {

			if (!activity.isFinishing()) {
				final Intent intent = new Intent(activity,
						TabletSideBarActivity.class);
				intent.putExtra("com.dub.app.vanilla.default_home_module_by_user",
						HomeModuleManager.getDefaultUserHome());
				activity.startActivity(intent);
				activity.finish();
			}
		}

		@Override
		protected void onPostExecute(final Object defaultId) {
			this.openTabletHome((String) defaultId);
		}
	}

	/**
	 * Keeps configUrl so that it can be saved as the institution URL when the loaded config has no
	 * home module.
	 */
	public static class SplashConfigTask extends ConfigLoadTask {

		private String configUrl;
		private SplashScreen activity;

		public SplashConfigTask(SplashScreen activity, String configUrl) {
			super(activity, configUrl);
			this.activity = activity;
			this.configUrl = configUrl;
		}

		/**
		 * The design layout goes into the push_service preferences file. apply writes
		 * asynchronously, so this returns without waiting for disk.
		 */
		private void saveDesignLayout(final String design) {
			final SharedPreferences pushPrefs = this.activity.getSharedPreferences(
					"com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = pushPrefs.edit();
			editor.putString("com.dub.app.vanilla.app.design.layout", design);
			editor.apply();
		}

		/**
		 * Runs on the worker thread through doInBackground. A non-null result tracks the app
		 * start, saves the layout preference and registers messaging. When the home module dict
		 * exists it also saves the design layout, preferring the user's layout over the configured
		 * "designLayout": user "list" with config "grid" saves "list", and a blank user layout
		 * saves "grid", or null when the module settings resource is missing.
		 */
		@Override
		protected PlistDict fetchConfig(final Object... params) {
			final PlistDict homeModule = super.fetchConfig(params);
			if (homeModule != null) {
				Analytics.getInstance().track(
						Analytics.APP_START);
				new LayoutPreferenceSaver(AppContext.appContext).saveLayoutPreference();
				
				MessagingService.registerWithDefaults();

				if (homeModule.getDict(HomeModule.moduleName) != null) {
					// save the design layout in shared preferences
					String design = null;
					if (ModuleConfig.moduleSettings.getResource() != null) {
						design = ModuleConfig.moduleSettings
								.getResource()
								.getString("designLayout");
					}
					final String designLayout = Util
							.getUserLayout(AppContext.appContext);
					saveDesignLayout(CommonUtils.isBlank(designLayout) ? design
							: designLayout);
				}
			}
			return homeModule;
		}

		/**
		 * Runs on the main thread from onPostExecute and does nothing if the splash is already
		 * finishing. A null config shows an error dialog whose dismissal finishes the splash. A
		 * config with the home module starts onboarding. Any other config is kept in
		 * pendingRequest, and its URL is saved as the institution URL before the institution
		 * picker opens.
		 */
		protected void handleConfig(PlistDict homeModule) {
			if (!activity.isFinishing()) {
				if (homeModule == null) {
					final Dialog dialog = DialogFactory.createTwoButtonDialog(activity,
							activity.getString(R.string.unable_university_msg),
							activity.getString(R.string.close), null, null);
					dialog.setOnDismissListener(this.activity);
					dialog.show();
				} else if (homeModule.getDict(HomeModule.moduleName) != null) {
					Main.getOnboarding().startFlow(activity);
				} else {
					// keep the loaded config
					PushNotificationStateStore.pendingRequest = homeModule;
	
					// Saving the URL here lets resolveConfigUrl's institution check see it on the
					// next launch.
					PropertyStore.getInstance().setProperty("com.dub.app.institution_url", this.configUrl);
					InstitutionsScreen.start(activity);
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchConfig(params);
		}

		@Override
		protected void onPostExecute(Object config) {
			handleConfig((PlistDict)config);
		}
	}
}
