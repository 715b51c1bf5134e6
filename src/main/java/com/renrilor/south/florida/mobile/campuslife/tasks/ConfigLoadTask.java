/*
 * Downloads the app's plist configuration, parses it, and spreads it into ModuleConfig's static
 * module settings. It then stores the raw config and the values derived from it in
 * PushNotificationStateStore and AppSettings. fetchConfig drives the sequence: fetch, parseConfig,
 * check for the home module dict, initializeSettings, applyConfig, chat settings, a cache reset
 * when the config text changed, organization and service values, and finally colors.
 * HomeModuleTask also calls parseConfig and applyConfig to rebuild the settings from the stored
 * config string. A config without the home module dict is kept under the institution key, and the
 * stored config URL is cleared.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.AppContext;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AppSettings;
import com.c.a.courses.Payload;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.TextModel;
import com.campus.app.modules.AdmissionsModule;
import com.campus.app.modules.BursarModule;
import com.campus.app.modules.ChatModule;
import com.campus.app.modules.CoursesModule;
import com.campus.app.modules.DashboardModule;
import com.campus.app.modules.DiningHallModule;
import com.campus.app.modules.DirectoryModule;
import com.campus.app.modules.EnrollmentModule;
import com.campus.app.modules.EventsModule;
import com.campus.app.modules.FeedbackModule;
import com.campus.app.modules.HomeModule;
import com.campus.app.modules.ImagesGalleryModule;
import com.campus.app.modules.ImportantNumbersModule;
import com.campus.app.modules.InfoModule;
import com.campus.app.modules.LoginModule;
import com.campus.app.modules.MapsModule;
import com.campus.app.modules.NewsModule;
import com.campus.app.modules.NotificationsModule;
import com.campus.app.modules.RateAppModule;
import com.campus.app.modules.RssFeedModuleConfig;
import com.campus.app.modules.SettingsModule;
import com.campus.app.modules.SportsNewsModule;
import com.campus.app.modules.StylesheetModule;
import com.campus.app.modules.VideosNewsModule;
import com.campus.app.modules.WebModuleConfig;
import com.ralrazo.ical.PlistParser;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.ConfigLoader;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.PendingItemQueue;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.AppModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfigReader;

import java.io.ByteArrayInputStream;

public class ConfigLoadTask extends ProgressTask {

    private Context context;

    private String configUrl;

    public ConfigLoadTask(Context context, String configUrl) {
        this.context = context;
        this.configUrl = configUrl;
    }

    /**
     * Blank input returns null; otherwise the string's bytes in the platform default charset go to
     * PlistParser, and the stream is closed in finally even when parsing throws.
     */
    public static PlistDict parseConfig(String plistConfigString) {
        if (!CommonUtils.isBlank(plistConfigString)) {
            ByteArrayInputStream bais = null;

            try {
                bais = new ByteArrayInputStream(plistConfigString.getBytes());

                PlistParser parser = new PlistParser();

                return parser.parse(bais);
            } finally {
                Util.closeQuietly(bais);
            }
        }

        return null;
    }

    /**
     * Runs the fetch synchronously on the calling thread with the URL saved in PropertyStore; the
     * returned payload is ignored, and the effects live in ModuleConfig and the stored values.
     */
    public static void loadConfigFromUrl() {
        String configUrl = PropertyStore.getInstance().getProperty("com.dub.app.config_url");

        ConfigLoadTask configLoadTask = new ConfigLoadTask(AppContext.context, configUrl);
        configLoadTask.fetchConfig();
    }

    /**
     * Every fixed ModuleConfig field gets a new module object built from the same payload, even
     * when the payload is null; in that case pageEntries is still cleared, but the numbered lists,
     * chat settings and raw-resource load below are skipped.
     */
    public static void applyConfig(Payload payload) {
        ModuleConfig.eventSettings = new DiningHallModule(payload);
        ModuleConfig.gradesSettings = new AdmissionsModule(payload);
        ModuleConfig.mainSettings = new EventsModule(payload);
        ModuleConfig.autoLogoutSettings = new LoginModule(payload);
        ModuleConfig.calendarSettings = new CoursesModule(payload);
        ModuleConfig.campusSettings = new DirectoryModule(payload);
        ModuleConfig.userSettings = new NewsModule(payload);
        ModuleConfig.homeScreenSettings = new InfoModule(payload);
        ModuleConfig.themeSettings = new NotificationsModule(payload);
        ModuleConfig.loginSettings = new StylesheetModule(payload);
        ModuleConfig.mapSettings = new MapsModule(payload);
        ModuleConfig.newsSettings = new ImportantNumbersModule(payload);
        ModuleConfig.pollSettings = new SettingsModule(payload);
        ModuleConfig.feedSettings = new SportsNewsModule(payload);
        ModuleConfig.libraryFeedSettings = new VideosNewsModule(payload);
        ModuleConfig.moduleSettings = new HomeModule(payload);
        ModuleConfig.profileSettings = new ImagesGalleryModule(payload);
        ModuleConfig.courseSettings = new EnrollmentModule(payload);
        ModuleConfig.bookmarkSettings = new RateAppModule(payload);
        ModuleConfig.messageSettings = new FeedbackModule(payload);
        ModuleConfig.searchSettings = new BursarModule(payload);
        ModuleConfig.notificationSettings = new DashboardModule(payload);

        ModuleConfig.directoryGroupSettings = new OrientationConfigReader(payload);

        PlistDict plistDict = (PlistDict) payload;

        ModuleConfig.pageEntries.clear();

        if (plistDict != null) {
            String[] keys = plistDict.getKeys();

            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];

                if (!CommonUtils.isBlank(key)) {
                    // Keys such as "WebModule12" lose their 9-character prefix and give id 12; a
                    // bare "WebModule" key yields a blank id and is skipped.
                    if (key.startsWith("WebModule")) {
                        if (plistDict.getDict(key) != null) {
                            String sID = key.substring(9);

                            if (!CommonUtils.isBlank(sID)) {
                                int id = Integer.parseInt(sID);

                                // Add other dynamic web modules
                                ModuleConfig.pageEntries.add(new WebModuleConfig(payload, id));
                            }
                        }
                    }
                }
            }

            // The numbered module lists are probed over fixed ranges: RSSFeedModule1 to 15,
            // AppModule1 to 10 and OrientationModule1 to 50. Gaps are skipped, and numbers outside
            // a range are never read.
            ModuleConfig.tabEntries.clear();

            for (int mi = 1; mi < 16; mi++) {
                if (plistDict.getDict("RSSFeedModule" + mi) != null) {
                    ModuleConfig.tabEntries.add(new RssFeedModuleConfig(payload, mi));
                }
            }

            ModuleConfig.directoryEntries.clear();

            for (int di = 1; di < 11; di++) {
                if (plistDict.getDict("AppModule" + di) != null) {
                    ModuleConfig.directoryEntries.add(new AppModuleConfig(payload, di));
                }
            }

            ModuleConfig.directoryGroupEntries.clear();

            for (int oi = 1; oi < 51; oi++) {
                if (plistDict.getDict("OrientationModule" + oi) != null) {
                    ModuleConfig.directoryGroupEntries.add(new OrientationConfig(payload, oi));
                }
            }

            // Assign messageSettings again under the "FeedbackModule" key when that module is present
            if (plistDict.getDict("FeedbackModule") != null) {
                FeedbackModule.moduleName = "FeedbackModule";
                ModuleConfig.messageSettings = new FeedbackModule(payload);
            }

            ModuleConfig.defaultSettings = new ChatModule(payload);

            // The native modules' classes are named by the app's res/raw/sdk.json.
            ConfigLoader.loadFromRaw(AppContext.context);
        }
    }

    /**
     * A blank URL returns null without any request.
     */
    protected PlistDict fetchConfig(Object... params) {
        if (CommonUtils.isBlank(configUrl)) {
            return null;
        }

        String str = null;

        Request request = new Request(configUrl.trim());
        request.setCacheMode(2);
        request.setBufferSize(2006);

        Response response = ResponseStatus.fetchResponse(request, AppConfig.requestTimeout * 3L);

        // An error, a missing response or an empty body reports "error" but falls through with str
        // null. parseConfig then returns null, and only the config URL is cleared.
        if (response == null || response.isError()) {
            reportProgress("error");
        } else if (response.getModel() != null) {
            TextModel textModel = TextModel.wrap(response.getModel());
            str = textModel.getText();
        } else {
            reportProgress("error");
        }

        PlistDict payload = parseConfig(str);

        try {
            // Only a config that contains the home module's dict is accepted as the app config.
            if (payload != null && payload.getDict(HomeModule.moduleName) != null) {
                CommonUtil.clearTrackingId();

                // Must be computed before the next line overwrites the stored config, or a changed
                // config would compare equal to itself.
                boolean otherConfig = !str.equals(PushNotificationStateStore.getStoredValueSafely("com.dub.app.config"));

                PushNotificationStateStore.storeSecureValue("com.dub.app.config", str);
                PushNotificationStateStore.storeSecureValue("com.dub.app.config_url", configUrl);

                // Runs before applyConfig replaces the module settings.
                ModuleConfig.initializeSettings(context);

                applyConfig(payload);
                // the chat SDK is set up from the new chat settings before onboarding checks chat
                ChatHelper.getInstance().applySettings(context);
                // The home module lists built from another config go with it.
                if (otherConfig) {
                    PendingItemQueue.clear();
                    HomeModuleManager.clearDirectoryCache();
                }

                // homeScreenSettings was just rebuilt by applyConfig. The organization is stored
                // and set even when blank, while serviceTag, reportTracker and mobileAppId are
                // written only when non-blank, so older values otherwise remain. Analytics starts
                // after AppSettings is filled.
                if (ModuleConfig.homeScreenSettings.getResource() != null) {
                    String org = ModuleConfig.homeScreenSettings.getResource().getString("organization");
                    PushNotificationStateStore.storeSecureValue("com.dub.app.info_organization", org);
                    AppSettings.getInstance().setJid(org);

                    String mobileServicesUrl = ModuleConfig.homeScreenSettings.getResource().getString("serviceTag");
                    String authServicesUrl = ModuleConfig.homeScreenSettings.getResource().getString("reportTracker");

                    if (!CommonUtils.isBlank(mobileServicesUrl)) {
                        PushNotificationStateStore.storeSecureValue("com.dub.app.info_servicetag", mobileServicesUrl);
                        AppSettings.getInstance().setToken(mobileServicesUrl);
                    }

                    if (!CommonUtils.isBlank(authServicesUrl)) {
                        PushNotificationStateStore.storeSecureValue("com.dub.app.info_stage", authServicesUrl);
                        AppSettings.getInstance().setKey(authServicesUrl);
                    }

                    String mobileAppId = ModuleConfig.homeScreenSettings.getResource().getString("mobileAppId");

                    if (!CommonUtils.isBlank(mobileAppId)) {
                        PushNotificationStateStore.storeSecureValue("com.dub.app.info_mobileappid", mobileAppId);
                        AppSettings.getInstance().setSecret(mobileAppId);
                    }

                    Analytics.initialize();
                }

                Style.loadColorOverrides(context);
                return payload;
            }
            // A parsed config without the home module dict is kept as institution_config, and the
            // config URL is cleared so it is not reused.
            if (payload != null) {
                PushNotificationStateStore.storeSecureValue("com.dub.app.institution_config", str);
            }
            PushNotificationStateStore.storeSecureValue("com.dub.app.config_url", null);
        } catch (Exception ex) {
            PushNotificationStateStore.storeSecureValue("com.dub.app.config_url", null);
        }

        // The payload is returned even when it was rejected, so a non-null result does not mean
        // the config was applied.
        return payload;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchConfig(params);
    }
}
