/*
 * Builds the home-screen list of launch entries from the loaded app configuration and publishes it
 * to shared static state. refreshModules walks the module types in a fixed order. Most types yield
 * a LaunchConfig with a title, icon, privacy flag, category footer and target screen, but only
 * when their ModuleConfig setting exists and findModule locates their record; findModuleIndex
 * supplies each entry's index among the user module records. When any entry was produced, the list
 * is pushed into PendingItemQueue and mirrored into PushNotificationStateStore.courseContextsByKey
 * as DirectoryItem records, under PushNotificationStateStore.syncLock. Those records are either
 * built fresh and saved through PropertyStore, or merged with a previously stored icon table.
 * collectModules, run from doInBackground, refreshes only when the queue is empty and then returns
 * the queue's items.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;
import android.util.Log;

import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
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
import com.campus.app.modules.ImagesGalleryModule;
import com.campus.app.modules.ImportantNumbersModule;
import com.campus.app.modules.MapsModule;
import com.campus.app.modules.NativeModuleConfig;
import com.campus.app.modules.NewsModule;
import com.campus.app.modules.RateAppModule;
import com.campus.app.modules.RssFeedModuleConfig;
import com.campus.app.modules.SportsNewsModule;
import com.campus.app.modules.VideosNewsModule;
import com.campus.app.modules.WebModuleConfig;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.DubChannelActivity;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.PendingItemQueue;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.AppModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfigReader;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AdmissionsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.BursalScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CustomScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.D2LWebScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DiningHallScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DirectoryScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EnrollmentScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EventsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ImagesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ImportantNosScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.MapsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.RssFeedScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SideBarActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SportsNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.VideosNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebCustomTabsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletEventsActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Task that loads the data for home screen
 */

public class HomeModuleLoader extends ProgressTask {

    /**
     * Version number that marks a web page entry as the D2L variant. Such entries open in
     * D2LWebScreen, are never hidden, and are excluded from the moduleKey query parameter even
     * though 110 is above 100.
     */
    private static int d2lModuleId=110;

    /**
     * Kept so that collectModules can pass it to refreshModules, which reads string and drawable
     * resources through it and gives its application context to the chat helper.
     */
    private Context context;

    /**
     * Only stores the context; no module work happens until the task runs in the background.
     */
    public HomeModuleLoader(Context context)
    {
        super();
        this.context = context;
    }



    // returns 99 when no matching record is found
    private static int findModuleIndex(PlistDict[] records, String key, String type) {
        // Starts at the not-found sentinel, so a null records array or a null key returns 99
        // without any search. A null key also skips the type fallback below.
        int i = 99;

        if (records != null && key != null) {
            // The loop body is empty: the loop only advances i to the first record whose moduleKey
            // equals key, so duplicate keys resolve to the lowest index. If nothing matches, i
            // ends equal to records.length.
            for (i = 0; i < records.length && !key.equals(records[i].getString("moduleKey")); i++) {
            }
            // Turns running off the end back into the sentinel. For example, three records with no
            // match leave i at 3, which becomes 99.
            if (i >= records.length) {
                i = 99;
            }

            // didn't find a matching entry by name, search for a match by type,
            // but only if it doesn't have a name attribute
            if (i == 99 && type != null) {
                // Type fallback. When key is blank, every record is a candidate; otherwise only
                // records with no moduleKey are. The first candidate whose type equals the
                // requested type wins. Example: key "" and type DirectoryRootVC over records
                // {moduleKey News} and {type DirectoryRootVC} give 99 from the key loop, then
                // return 1 here.
                for (int z = 0; z < records.length; z++) {
                    String keyName = records[z].getString("moduleKey");
                    if (CommonUtils.isBlank(key) || keyName == null) {
                        String typeName = records[z].getString("type");
                        if (type.equals(typeName)) {
                            return z;
                        }
                    }
                }
            }

            // Either the key match or 99, since a type match has already returned early.
            return i;
        }

        // Reached only when records or key is null, so the value is still the initial 99.
        return i;
    }



    /**
     * Rebuilds the home module list from the static ModuleConfig settings and publishes it to
     * PendingItemQueue and courseContextsByKey. If moduleSettings is null, the method first
     * applies the stored config and calls itself again only when that makes moduleSettings
     * available. No refresh that yields zero entries publishes anything.
     */
    public static void refreshModules(Context context) {
        // Entries collect in the order the blocks below run, and PendingItemQueue receives them in
        // that order.
        List<LaunchConfig> records = new ArrayList<>();

        // Cleared first so that these shared records only hold values found in this run. The
        // Courses and Directory blocks set them again when their records exist.
        PushNotificationStateStore.coursesModuleRecord = null;
        PushNotificationStateStore.directoryModuleRecord = null;

        // Loaded before any block runs, because each block falls back to otherGroupLabel as the
        // footer when a record's category is blank. The help label is also the category the About
        // entry reads again further down.
        SideBarActivity.otherGroupLabel = context.getString(R.string.cat_other);
        SideBarActivity.helpGroupLabel = context.getString(R.string.cat_help);

        if (ModuleConfig.moduleSettings != null) {
            // Stays null when moduleSettings has no resource. findModule and findModuleIndex then
            // receive a null array, and findModuleIndex answers 99 for it.
            PlistDict[] moduleRecords = null;
            if(ModuleConfig.moduleSettings.getResource()!=null) {
                // load user modules
                moduleRecords = HomeModuleManager.loadModuleRecords();
            }
            // Scratch index reused by several blocks, which store a findModuleIndex result here
            // before building their LaunchConfig.
            int i = 0;

            // Read once, up front. Only web page entries with a version below 100 use it, to
            // choose WebCustomTabsActivity.
            boolean useCustomTabs = Util.shouldUseCustomTabs(context);


            // The blocks below share one pattern. A block runs only when the ModuleConfig setting
            // it checks has a resource, and it adds an entry only when findModule returns a record
            // for the module's name and root controller. This Enrollment block is gated on
            // courseSettings.
            if (ModuleConfig.courseSettings.getResource() != null) {
                // Enrollment
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, EnrollmentModule.moduleName, EnrollmentModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    // The record's title wins; the module's default tab title applies only when
                    // the record has none.
                    if (title == null) title = EnrollmentModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    // The record's category becomes the footer group; a blank or missing category
                    // puts the entry under the Other label.
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    // An entry is private unless its private value is missing or equals "false",
                    // ignoring case. So "FALSE" gives a public entry, while "yes" or "0" give a
                    // private one.
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    // The index is found again with findModuleIndex on the same name and
                    // controller used for the lookup. Enrollment passes a literal analytics name
                    // rather than an Analytics constant.
                    records.add(
                            new LaunchConfig(EnrollmentScreen.class, title, R.drawable.icon_enrollment, findModuleIndex(moduleRecords, EnrollmentModule.moduleName, EnrollmentModule.rootVcName),
                                    isPrivate, "Course Registration", null, footer, EnrollmentModule.moduleName, EnrollmentModule.rootVcName));

                }
            }

            // Dining Hall is gated on eventSettings and follows the shared pattern unchanged.
            if (ModuleConfig.eventSettings.getResource() != null) {
                // Dining Hall
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, DiningHallModule.moduleName, DiningHallModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = DiningHallModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    records.add(
                            new LaunchConfig(DiningHallScreen.class, title, R.drawable.icon_dining, findModuleIndex(moduleRecords, DiningHallModule.moduleName, DiningHallModule.rootVcName),
                                    isPrivate, Analytics.TRACK_DINING, null, footer, DiningHallModule.moduleName, DiningHallModule.rootVcName));

                }
            }


            // Admissions is gated on gradesSettings and follows the shared pattern unchanged.
            if (ModuleConfig.gradesSettings.getResource() != null) {
                // Admissions
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, AdmissionsModule.moduleName, AdmissionsModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = AdmissionsModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    records.add(
                            new LaunchConfig(AdmissionsScreen.class, title, R.drawable.icon_admissions, findModuleIndex(moduleRecords, AdmissionsModule.moduleName, AdmissionsModule.rootVcName),
                                    isPrivate, Analytics.TRACK_ADMISSIONS, null, footer, AdmissionsModule.moduleName, AdmissionsModule.rootVcName));

                }
            }

            // Events is gated on mainSettings; only its screen class depends on the device.
            if (ModuleConfig.mainSettings.getResource() != null) {
                // Events
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, EventsModule.moduleName, EventsModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = EventsModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    // Tablets get TabletEventsActivity and other devices get EventsActivity. The
                    // choice is fixed when the refresh runs.
                    records.add(
                            new LaunchConfig((TabletHelper.isTablet(context)) ? TabletEventsActivity.class : EventsActivity.class, title, R.drawable.icon_events, findModuleIndex(moduleRecords, EventsModule.moduleName, EventsModule.rootVcName),
                                    isPrivate, Analytics.TRACK_EVENTS, null, footer, EventsModule.moduleName, EventsModule.rootVcName));

                }
            }

            // Maps is gated on mapSettings and is the only block that can swap its screen for a
            // custom one.
            if (ModuleConfig.mapSettings.getResource() != null) {
                // Maps
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, MapsModule.moduleName, MapsModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = MapsModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    // Stored in the shared scratch index before the screen choice below.
                    i = findModuleIndex(moduleRecords, MapsModule.moduleName, MapsModule.rootVcName);
                    String currLayout = context.getString(R.string.USE_CUSTOM_MAPS_MODULE);
                    // The custom map screen is used only when the USE_CUSTOM_MAPS_MODULE string
                    // resource equals CM_MAPS_ENABLE, ignoring case. A blank or any other value
                    // keeps MapsScreen.
                    boolean useCustomMapModule = (!CommonUtils.isBlank(currLayout)) && currLayout.equalsIgnoreCase("CM_MAPS_ENABLE");
                    LaunchConfig launchConfig = new LaunchConfig(((!useCustomMapModule)?MapsScreen.class : CustomScreen.class), title, R.drawable.icon_maps, i,
                            isPrivate, Analytics.TRACK_MAPS, null, footer, MapsModule.moduleName, MapsModule.rootVcName);

                    records.add(launchConfig);
                }
            }

            // This block is gated on newsSettings, and its lookup passes an empty key with the
            // DirectoryRootVC type.
            if (ModuleConfig.newsSettings.getResource() != null) {
                // Important Numbers
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, "", "DirectoryRootVC");
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    // The fallback title is the literal Directory, not a module constant.
                    if (title == null) title = "Directory";
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    records.add(
                            new LaunchConfig(ImportantNosScreen.class, title, R.drawable.icon_importantnumbers, findModuleIndex(moduleRecords, "", "DirectoryRootVC"),
                                    isPrivate, Analytics.TRACK_IMPORTANT_NUMBERS, null, footer, ImportantNumbersModule.moduleName, ImportantNumbersModule.rootVcName));

                }
            }

            // News is gated on userSettings and follows the shared pattern unchanged.
            if (ModuleConfig.userSettings.getResource() != null) {
                // News
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, NewsModule.moduleName, NewsModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = NewsModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    records.add(
                            new LaunchConfig(NewsScreen.class, title, R.drawable.icon_news, findModuleIndex(moduleRecords, NewsModule.moduleName, NewsModule.rootVcName),
                                    isPrivate, Analytics.TRACK_NEWS, null, footer, NewsModule.moduleName, NewsModule.rootVcName));
                }
            }

            // Courses is gated on calendarSettings and is one of two blocks that publish their
            // record to PushNotificationStateStore.
            if (ModuleConfig.calendarSettings.getResource() != null) {
                // Courses
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, CoursesModule.moduleName, CoursesModule.rootVcName);
                if (moduleRecord != null) {
                    // Set only when a Courses record exists; otherwise it keeps the null written
                    // at the top of the method.
                    PushNotificationStateStore.coursesModuleRecord = moduleRecord;

                    String title = moduleRecord.getString("title");
                    if (title == null) title = CoursesModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    LaunchConfig launchConfig = new LaunchConfig(CoursesScreen.class, title,
                            R.drawable.icon_courses, findModuleIndex(moduleRecords, CoursesModule.moduleName, CoursesModule.rootVcName), isPrivate,
                            Analytics.TRACK_COURSES, null, footer, CoursesModule.moduleName, CoursesModule.rootVcName);
                    // For Courses, Feedback-free entries like Chat and the two special web keys,
                    // dismissible is later written out as the showBadge field of the module's
                    // DirectoryItem.
                    launchConfig.dismissible = true;
                    records.add(launchConfig);
                }
            }

            if (ModuleConfig.campusSettings.getResource() != null) {
                // Directory
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, DirectoryModule.moduleName, "DatatelDirectoryRootVC");
                if (moduleRecord != null) {
                    // Published like the Courses record; it stays null when no Directory record
                    // exists.
                    PushNotificationStateStore.directoryModuleRecord = moduleRecord;

                    String title = moduleRecord.getString("title");
                    if (title == null) title = DirectoryModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    records.add(
                            new LaunchConfig(DirectoryScreen.class, title, R.drawable.icon_directory, findModuleIndex(moduleRecords, DirectoryModule.moduleName, "DatatelDirectoryRootVC"),
                                    isPrivate, Analytics.TRACK_DIRECTORY, null, footer, DirectoryModule.moduleName, DirectoryModule.rootVcName));
                }
            }

            // Sports News is gated on feedSettings and follows the shared pattern unchanged.
            if (ModuleConfig.feedSettings.getResource() != null) {
                // Sports News
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, SportsNewsModule.moduleName, SportsNewsModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = SportsNewsModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    records.add(
                            new LaunchConfig(SportsNewsScreen.class, title, R.drawable.icon_sports, findModuleIndex(moduleRecords, SportsNewsModule.moduleName, SportsNewsModule.rootVcName),
                                    isPrivate, Analytics.TRACK_SPORTS, null, footer, SportsNewsModule.moduleName, SportsNewsModule.rootVcName));
                }
            }

            // Videos is gated on libraryFeedSettings and follows the shared pattern unchanged.
            if (ModuleConfig.libraryFeedSettings.getResource() != null) {
                // Videos
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, VideosNewsModule.moduleName, VideosNewsModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = VideosNewsModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    records.add(
                            new LaunchConfig(VideosNewsScreen.class, title, R.drawable.icon_videos, findModuleIndex(moduleRecords, VideosNewsModule.moduleName, VideosNewsModule.rootVcName),
                                    isPrivate, Analytics.TRACK_VIDEOS, null, footer, VideosNewsModule.moduleName, VideosNewsModule.rootVcName));

                }
            }

            // Images is gated on profileSettings and follows the shared pattern unchanged.
            if (ModuleConfig.profileSettings.getResource() != null) {
                // Images
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, ImagesGalleryModule.moduleName, ImagesGalleryModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = ImagesGalleryModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    records.add(
                            new LaunchConfig(ImagesScreen.class, title, R.drawable.icon_images, findModuleIndex(moduleRecords, ImagesGalleryModule.moduleName, ImagesGalleryModule.rootVcName),
                                    isPrivate, Analytics.TRACK_IMAGES, null, footer, ImagesGalleryModule.moduleName, ImagesGalleryModule.rootVcName));
                }
            }

            // Feedback is gated on messageSettings; its entry carries mail details instead of a
            // screen class.
            if (ModuleConfig.messageSettings.getResource() != null) {
                // Feedback
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, FeedbackModule.moduleName, FeedbackModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = FeedbackModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    i = findModuleIndex(moduleRecords, FeedbackModule.moduleName, FeedbackModule.rootVcName);
                    // The screen class is null and the URL slot is empty; what this entry needs
                    // travels on menuLabel and header below.
                    LaunchConfig launchConfig = new LaunchConfig(null, title, R.drawable.icon_feedback, i, isPrivate,
                            Analytics.TRACK_FEEDBACK, null, footer, FeedbackModule.moduleName, FeedbackModule.rootVcName);
                    PlistDict plistDict = ModuleConfig.messageSettings.getResource();
                    if (plistDict != null) {
                        // The email ID goes into menuLabel and the subject into header, both read
                        // from messageSettings, not from the module record.
                        launchConfig.menuLabel = plistDict.getString("emailId");
                        launchConfig.header = plistDict.getString("subject");
                    }
                    records.add(launchConfig);
                }
            }

            if (ModuleConfig.bookmarkSettings.getResource() != null) {
                // Rate App
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, RateAppModule.moduleName, RateAppModule.rootVcName);
                if (moduleRecord != null && moduleRecord.getString("title") == null) {
                    String title = RateAppModule.tabTitle;
                }
            }

            // Bursar is gated on searchSettings. Its URL and display options come from that
            // setting's resource, while the title, privacy and category come from the module
            // record.
            if (ModuleConfig.searchSettings.getResource() != null) {
                // Bursar
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, BursarModule.moduleName, BursarModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = BursarModule.tabTitle;
                    PlistDict moduleSpec = ModuleConfig.searchSettings.getResource();
                    if (moduleSpec != null) {
                        String url = moduleSpec.getString("bursarUrl");
                        String pmtUrl = moduleSpec.getString("paymentUrl");
                        String imageUrl = moduleSpec.getString("imageurl");
                        String val = moduleSpec.getString("mobileready");
                        // Unlike the web page entries, a missing mobileready value counts as full
                        // screen here; only a present value other than "true" turns it off.
                        boolean fullScreen = val == null || val.equalsIgnoreCase("true");
                        val = moduleSpec.getString("openInNativeBrowser");
                        // openInNativeBrowser is false when absent or "false"; any other value
                        // sets showBack on the entry.
                        boolean openInBrowser = !(val == null || val.equalsIgnoreCase("false"));

                        // The support contact dictionary is optional. When it is absent, the email
                        // and subject stay null and are left out of the URL.
                        PlistDict supportContact = moduleSpec.getDict("contactFinalSupport");
                        String adminEmail = null;
                        String emailSubject = null;
                        if (supportContact != null) {
                            adminEmail = supportContact.getString("email");
                            emailSubject = supportContact.getString("subject");
                        }

                        // The first parameter starts the query, the others join it with "&". For
                        // example, with a payment URL and an email, the result is "base?pay=x&email=y".
                        if (!CommonUtils.isBlank(url)) {
                            if (!CommonUtils.isBlank(pmtUrl)) {
                                url = url + "?pay=" + CommonUtils.percentEncode(pmtUrl);
                            }

                            if (!CommonUtils.isBlank(adminEmail)) {
                                // The separator check picks "?" when the payment parameter was not
                                // added and "&" when it was.
                                url = url + (url.contains("?") ? "&" : "?") + "email=" + CommonUtils.percentEncode(adminEmail);
                            }

                            if (!CommonUtils.isBlank(emailSubject)) {
                                url = url + (url.contains("?") ? "&" : "?") + "subject=" + CommonUtils.percentEncode(emailSubject);
                            }
                        }

                        // Runs after the contact parameters, so moduleKey always comes last on a
                        // non-blank URL. Example: a base with no query and no contact data becomes
                        // base?moduleKey followed by the Bursar module name.
                        if (!CommonUtils.isBlank(url)) {
                            if (url.contains("?")) {
                                url += "&";
                            } else {
                                url += "?";
                            }
                            url += "moduleKey=" + BursarModule.moduleName;
                        }

                        val = moduleRecord.getString("private");
                        boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                        val = moduleSpec.getString("displayPaymentOption");
                        // displayPaymentOption turns on showMenu unless it is missing or "false".
                        boolean showMenu = !(val == null || val.equalsIgnoreCase("false"));
                        // Fresh index for the entry, stored in the scratch variable.
                        i = findModuleIndex(moduleRecords, BursarModule.moduleName, BursarModule.rootVcName);
                        String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                        LaunchConfig launchConfig = new LaunchConfig(BursalScreen.class, title,
                                R.drawable.icon_bursar, i, isPrivate,
                                "Bursar", url, footer, BursarModule.moduleName, BursarModule.rootVcName);
                        launchConfig.fullScreen = fullScreen;
                        launchConfig.showMenu = showMenu;
                        // The image URL travels on subtitle, which the icon table later writes as
                        // imageUrl.
                        launchConfig.subtitle = imageUrl;
                        launchConfig.showBack = openInBrowser;
                        // Bursar entries are always flagged hidden, yet they still reach the queue
                        // and the icon table.
                        launchConfig.hidden = true;
                        records.add(launchConfig);

                    }
                }
            }

            // Orientation is gated on getConfig() rather than getResource(), and its URL, image
            // and flags all come from that config.
            if (ModuleConfig.directoryGroupSettings.getConfig() != null) {
                // Orientation
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, OrientationConfigReader.moduleName, OrientationConfigReader.rootControllerName);

                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = OrientationConfigReader.name;

                    PlistDict moduleSpec = ModuleConfig.directoryGroupSettings.getConfig();
                    if (moduleSpec != null) {
                        String url = moduleSpec.getString("url");

                        // Example: a URL already holding ?a=1 becomes ?a=1&moduleKey= plus the
                        // module name, and one without a query gets ?moduleKey= instead. A blank
                        // URL passes through unchanged.
                        if (!CommonUtils.isBlank(url)) {
                            if (url.contains("?")) {
                                url += "&";
                            } else {
                                url += "?";
                            }
                            url += "moduleKey=" + OrientationConfigReader.moduleName;
                        }

                        String imageUrl = moduleSpec.getString("imageurl");
                        String val = moduleSpec.getString("mobileready");
                        // As for Bursar, a missing mobileready value means full screen, and
                        // openInNativeBrowser must be present and not "false" to set showBack.
                        boolean fullScreen = val == null || val.equalsIgnoreCase("true");
                        val = moduleSpec.getString("openInNativeBrowser");
                        boolean openInBrowser = !(val == null || val.equalsIgnoreCase("false"));
                        val = moduleRecord.getString("private");
                        boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                        i = findModuleIndex(moduleRecords, OrientationConfigReader.moduleName, OrientationConfigReader.rootControllerName);
                        String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                        LaunchConfig launchConfig = new LaunchConfig(WebScreen.class, title,
                                R.drawable.icon_orientation, i, isPrivate,
                                "Orientation", url, footer, OrientationConfigReader.moduleName, OrientationConfigReader.rootControllerName);
                        launchConfig.fullScreen = fullScreen;
                        launchConfig.subtitle = imageUrl;
                        launchConfig.showBack = openInBrowser;
                        // Always flagged hidden, like Bursar.
                        launchConfig.hidden = true;
                        records.add(launchConfig);

                    }
                }
            }

            if (! ModuleConfig.pageEntries.isEmpty()) {
                // One entry per configured web page. The entry's version number picks the icon,
                // the screen, whether the URL gets a moduleKey and whether the entry is hidden.
                for (WebModuleConfig entry : ModuleConfig.pageEntries) {
                    PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, entry.getModuleName(), WebModuleConfig.rootVcName);
                    if (moduleRecord != null) {
                        String title = moduleRecord.getString("title");
                        // A missing WebSpec leaves url, imageUrl and the request method null and
                        // both flags false.
                        PlistDict webSpec = entry.getResource().getDict("WebSpec");
                        String url = null;
                        String imageUrl = null;
                        boolean fullScreen = false;
                        boolean openInBrowser = false;
                        String info = null;
                        if (webSpec != null) {
                            url = webSpec.getString("url");
                            // moduleKey is appended only to a non-blank URL whose version is above
                            // 100 and is neither the D2L id nor HomeModuleTask.defaultModuleId.
                            // For example, version 105 gets it, while 110, 100 and 3 do not.
                            if (entry.getVersion() > 100 && !CommonUtils.isBlank(url) && (entry.getVersion() != d2lModuleId) && (entry.getVersion() != HomeModuleTask.defaultModuleId)) {
                                if (url.contains("?")) {
                                    url += "&";
                                } else {
                                    url += "?";
                                }
                                url += "moduleKey=" + entry.getModuleName();
                            }

                            imageUrl = webSpec.getString("imageurl");
                            String val = webSpec.getString("mobileready");
                            // Here mobileready must be present and not "false" to enable full
                            // screen; a missing value means off, the opposite default to Bursar
                            // and Orientation.
                            boolean ready = val != null && ! val.equalsIgnoreCase("false");
                            fullScreen = ready;
                            val = webSpec.getString("openInNativeBrowser");
                            boolean openInNaviBrowser = val != null && !val.equalsIgnoreCase("false");
                            openInBrowser = openInNaviBrowser;
                            // The request method is kept for the note field set below.
                            info = webSpec.getString("method");
                        }

                        if (title == null) title = WebModuleConfig.tabTitle;
                        String val = moduleRecord.getString("private");
                        String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                        // Same privacy rule as the other blocks, written as a ternary.
                        boolean isPrivate = (val == null || val.equalsIgnoreCase("false")) ? false : true;
                        i = findModuleIndex(moduleRecords, entry.getModuleName(), WebModuleConfig.rootVcName);
                        int drawResId = R.drawable.icon_web1;
                        // Icons are resolved by name: version 7 looks up the drawable icon_web7.
                        // getIdentifier returns 0 when no such drawable exists, and a version of 0
                        // or below keeps icon_web1.
                        if (entry.getVersion() > 0) {
                            drawResId = context.getResources().getIdentifier("icon_web" + entry.getVersion(), "drawable", context.getPackageName());
                        }

                        boolean hasChromeTab = false;
                        LaunchConfig launchConfig = null;
                        // Version 110 entries open in D2LWebScreen under the D2L analytics name
                        // and are never hidden.
                        if (entry.getVersion() == d2lModuleId) {
                            launchConfig = new LaunchConfig(D2LWebScreen.class, title,
                                    drawResId, i, isPrivate,
                                    "D2L", url, footer, entry.getModuleName(), WebModuleConfig.rootVcName);
                            launchConfig.hidden = false;

                        } else {

                            // Web entries default to WebScreen. Versions below 100 switch to
                            // WebCustomTabsActivity when custom tabs are allowed, and hasChromeTab
                            // records that choice so it can be written out as useChromeTab.
                            Class clsObj = WebScreen.class;
                            // The analytics name for ordinary web entries comes from
                            // HomeModuleTask.getModuleTitle.
                            String footerName = HomeModuleTask.getModuleTitle(entry);
                            if (entry.getVersion()<100 && useCustomTabs) {
                                hasChromeTab = true;
                                clsObj = WebCustomTabsActivity.class;
                            }

                            launchConfig = new LaunchConfig(clsObj, title,
                                    drawResId, i, isPrivate,
                                    footerName, url, footer, entry.getModuleName(), WebModuleConfig.rootVcName);
                            // Hidden only above 100: version 105 is hidden, while version 100 and
                            // lower stay visible.
                            launchConfig.hidden = (entry.getVersion() > 100);
                        }

                        // Full screen and subtitle are only ever switched on here, never off.
                        if (fullScreen) {
                            launchConfig.fullScreen = true;
                        }

                        if(!CommonUtils.isBlank(imageUrl)){
                            launchConfig.subtitle = imageUrl;
                        }

                        String moduleKey = moduleRecord.getString("moduleKey");
                        // These two module keys are marked dismissible and hidden, and get their
                        // key as titleBar, which becomes the BadgeKey field in the icon table.
                        if ("WebModule107".equals(moduleKey) || "WebModule106".equals(moduleKey)) {
                            launchConfig.dismissible = true;
                            launchConfig.titleBar = moduleKey;
                            launchConfig.hidden = true;
                        }

                        // showBack carries the native-browser flag, note the request method, and
                        // noAnimation the custom-tab choice.
                        launchConfig.showBack = openInBrowser;
                        launchConfig.note = info;
                        launchConfig.noAnimation = hasChromeTab;
                        records.add(launchConfig);
                    }
                }
            }

            if (!ModuleConfig.tabEntries.isEmpty()) {
                // One entry per RSS feed config. Each opens RssFeedScreen with an analytics name
                // of TRACK_RSS followed by the version, and passes the module name in the URL
                // slot.
                for (RssFeedModuleConfig entry : ModuleConfig.tabEntries) {
                    PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, entry.getModuleName(), RssFeedModuleConfig.rootVcName);
                    if (moduleRecord != null) {
                        String title = moduleRecord.getString("title");
                        PlistDict moduleSpec = entry.getResource();
                        String imageUrl = null;
                        boolean fullScreen = false;
                        String val = null;
                        if (moduleSpec != null) {
                            imageUrl = moduleSpec.getString("imageurl");
                        }
                        if (moduleSpec != null) {
                            val = moduleSpec.getString("mobileready");
                        }
                        // Full screen needs mobileready present and not "false". The image URL is
                        // used only when full screen is on.
                        boolean ready = val != null && ! val.equalsIgnoreCase("false");
                        fullScreen = ready;


                        if (title == null) title = RssFeedModuleConfig.tabTitle;
                        val = moduleRecord.getString("private");
                        String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                        boolean isPrivate = (val == null || val.equalsIgnoreCase("false")) ? false : true;
                        i = findModuleIndex(moduleRecords, entry.getModuleName(), RssFeedModuleConfig.rootVcName);
                        int drawResId = R.drawable.icon_rss_feed1;
                        if (entry.getVersion() > 0) {
                            // The icon name follows the version: version 2 resolves
                            // icon_rss_feed2, and a version of 0 or below keeps icon_rss_feed1.
                            drawResId = context.getResources().getIdentifier("icon_rss_feed" + entry.getVersion(), "drawable", context.getPackageName());
                        }

                        LaunchConfig launchConfig = new LaunchConfig(RssFeedScreen.class, title,
                                drawResId, i, isPrivate,
                                Analytics.TRACK_RSS + entry.getVersion(), entry.getModuleName(), footer, entry.getModuleName(), RssFeedModuleConfig.rootVcName);
                        if (fullScreen) {
                            launchConfig.fullScreen = true;

                            if (!CommonUtils.isBlank(imageUrl)) {
                                launchConfig.subtitle = imageUrl;
                            }
                        }
                        records.add(launchConfig);

                    }
                }
            }

            if (!ModuleConfig.directoryGroupEntries.isEmpty()) {
                // Per-entry Orientation pages, looked up and tagged by module id rather than
                // module name. Every one of them is flagged hidden.
                for(OrientationConfig entry : ModuleConfig.directoryGroupEntries) {
                    PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, entry.getModuleId(), OrientationConfigReader.rootControllerName);
                    if (moduleRecord != null) {
                        String title = moduleRecord.getString("title");
                        if (title == null) title = OrientationConfigReader.name;
                        String val = moduleRecord.getString("private");
                        boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                        i = findModuleIndex(moduleRecords, entry.getModuleId(), OrientationConfigReader.rootControllerName);
                        PlistDict moduleSpec = entry.getConfig();
                        // moduleSpec may be null, so each read of it is guarded.
                        String strEntryUrl = ((moduleSpec != null) ? moduleSpec.getString("url") : null);
                        // moduleKey carries the entry's module id, with the same separator rule as
                        // the single Orientation block.
                        if (!CommonUtils.isBlank(strEntryUrl)) {
                            if (strEntryUrl.contains("?")) {
                                strEntryUrl += "&";
                            } else {
                                strEntryUrl += "?";
                            }

                            strEntryUrl += "moduleKey=" + entry.getModuleId();
                        }
                        String strImageUrlName = ((moduleSpec != null) ? moduleSpec.getString("imageurl") : null);
                        val = ((moduleSpec != null) ? moduleSpec.getString("mobileready") : null);
                        // Full screen needs mobileready present and not "false". A null config
                        // leaves it off and drops the image URL.
                        boolean fullScreen = val != null && ! val.equalsIgnoreCase("false");
                        int drawResId = R.drawable.icon_orientation1;
                        if (entry.getVersion() > 0) {
                            drawResId = context.getResources().getIdentifier("icon_orientation" + entry.getVersion(), "drawable", context.getPackageName());
                        }

                        String footer = (!CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                        // The analytics name is "Orientation " plus the version, for example
                        // "Orientation 3".
                        String analyticsName = "Orientation " +entry.getVersion();
                        LaunchConfig launchConfig = new LaunchConfig(WebScreen.class, title,
                                drawResId, i, isPrivate,
                                analyticsName, strEntryUrl, footer, entry.getModuleId(), OrientationConfigReader.rootControllerName);
                        if (fullScreen) {
                            launchConfig.fullScreen = true;

                            if (!CommonUtils.isBlank(strImageUrlName)) {
                                launchConfig.subtitle = strImageUrlName;
                            }

                        }

                        launchConfig.hidden = true;
                        records.add(launchConfig);

                    }
                }

            }

            if ( !ModuleConfig.directoryEntries.isEmpty()) {
                // App module entries are added only when their config holds a googlePlay
                // dictionary with a non-blank appUrl. A found record without one is dropped.
                for(AppModuleConfig entry : ModuleConfig.directoryEntries) {
                    PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, entry.getModuleId(), AppModuleConfig.rootControllerName);
                    if (moduleRecord != null) {
                        String titleValue = moduleRecord.getString("title");
                        PlistDict appConfig = entry.getConfig();
                        String strImageUrlName = ((appConfig != null) ? appConfig.getString("imageurl"):null);
                        String val = ((appConfig != null) ? appConfig.getString("mobileready"):null);
                        boolean fullScreen = val != null && ! val.equalsIgnoreCase("false");
                        // The record's title wins; AppModuleConfig.appName applies only when it is
                        // missing.
                        String title = (titleValue ==null)? AppModuleConfig.appName:titleValue;
                        val = moduleRecord.getString("private");
                        String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                        boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                        i = findModuleIndex(moduleRecords, entry.getModuleId(), AppModuleConfig.rootControllerName);
                        int drawResID=R.drawable.icon_app1;
                        if (entry.getVersion() > 0) {
                            drawResID = context.getResources().getIdentifier("icon_app" + entry.getVersion(), "drawable",
                                    context.getPackageName());
                        }
                        // googlePlay is read twice, and the first read guards the second against a
                        // missing dictionary.
                        String appUrl= (appConfig != null && appConfig.getDict("googlePlay")!= null)?
                                appConfig.getDict("googlePlay").getString("appUrl"):null;
                        if (!CommonUtils.isBlank(appUrl)) {

                            // No screen class. The store URL sits in the URL slot, and the
                            // analytics name is "App Module " plus the version.
                            LaunchConfig launchConfig = new LaunchConfig(null, title,
                                    drawResID, i, isPrivate,
                                    "App Module " + entry.getVersion(), appUrl, footer, entry.getModuleId(),
                                    AppModuleConfig.rootControllerName);

                            if (fullScreen) {
                                launchConfig.fullScreen = true;

                                if (!CommonUtils.isBlank(strImageUrlName)) {
                                    launchConfig.subtitle = strImageUrlName;
                                }
                            }
                            records.add(launchConfig);
                        }
                    }
                }
            }

            if (!ModuleConfig.frameEntries.isEmpty()) {
                // Native modules name their screen class in configuration: the label and push URL
                // are joined with a dot and loaded by reflection.
                for(NativeModuleConfig entry : ModuleConfig.frameEntries) {
                    PlistDict resource = ModuleConfig.findModule(moduleRecords, entry.getModuleName(), NativeModuleConfig.rootVcName);
                    if (resource != null) {
                        String title = resource.getString("title");
                        if (title == null) title = NativeModuleConfig.tabTitle;
                        String val = resource.getString("private");
                        String footer = (! CommonUtils.isBlank(resource.getString("category"))) ? resource.getString("category") : SideBarActivity.otherGroupLabel;
                        boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                        i = findModuleIndex(moduleRecords, entry.getModuleName(), NativeModuleConfig.rootVcName);
                        int drawResId = R.drawable.icon_native1;
                        if (entry.getVersion() > 0) {
                            drawResId = context.getResources().getIdentifier("icon_native" + entry.getVersion(), "drawable", context.getPackageName());

                        }
                        Class cls = null;
                        // Example: label a.b and push URL Foo give the class name a.b.Foo.
                        String className = entry.getLabel() + "." + entry.getPushUrl();
                        try {
                            // Any lookup failure is caught and logged and leaves cls null, so only
                            // that module is skipped and the refresh goes on.
                            cls = Class.forName(className);


                        }catch(Exception ex){

                            Log.e("CampusApp", "HomeTask.doModuleGrid error, className:" + className + ", exception:" + Util.exceptionMessage(ex));

                        }
                        // Native entries use the module name as their analytics name and have no
                        // URL.
                        if (cls != null) {
                            LaunchConfig launchConfig = new LaunchConfig(cls, title,
                                    drawResId, i, isPrivate,
                                    entry.getModuleName(), null, footer, entry.getModuleName(), NativeModuleConfig.rootVcName);
                            records.add(launchConfig);
                        }
                    }
                }

            }

            // Chat is gated on defaultSettings; its entry depends on the chat service being ready.
            if (ModuleConfig.defaultSettings.getResource() != null) {
                // Chat
                PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords, ChatModule.moduleName, ChatModule.rootVcName);
                if (moduleRecord != null) {
                    String title = moduleRecord.getString("title");
                    if (title == null) title = ChatModule.tabTitle;
                    String val = moduleRecord.getString("private");
                    ChatHelper chatHelper = ChatHelper.getInstance();

                    // Settings are applied to the ChatHelper singleton before the SendBird check
                    // below, so the check sees the current configuration.
                    chatHelper.applySettings(context.getApplicationContext());
                    String footer = (! CommonUtils.isBlank(moduleRecord.getString("category"))) ? moduleRecord.getString("category") : SideBarActivity.otherGroupLabel;
                    boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));
                    i = findModuleIndex(moduleRecords, ChatModule.moduleName, ChatModule.rootVcName);
                    // The entry is added only once SendBird reports initialized; otherwise the
                    // chat record yields nothing in this run.
                    if (ChatHelper.isSendBirdInitialized()) {
                        LaunchConfig launchConfig = new LaunchConfig(DubChannelActivity.class, title,
                                R.drawable.icon_chat, i, isPrivate,
                                "ChatModule", null, footer, ChatModule.moduleName, ChatModule.rootVcName);
                        launchConfig.dismissible = true;
                        records.add(launchConfig);
                    }
                }

            }


            // An empty list publishes nothing and leaves the queue and icon table as they were. If
            // the queue is still empty, the next collectModules call runs refreshModules again.
            if (records.size() > 0) {
                // The queue update and table rebuild happen under the shared lock, so code that
                // also locks syncLock sees them change together.
                synchronized (PushNotificationStateStore.syncLock) {
                    PendingItemQueue.addAll(records);
                    // The table is rebuilt from nothing each time entries exist.
                    PushNotificationStateStore.courseContextsByKey.clear();

                    PropertyStore propertyStore = PropertyStore.getInstance();
                    String strConfigName = propertyStore.getProperty("com.dub.app.config_name");
                    // The stored icon table is looked up by the current config name. Null means no
                    // saved layout and selects the build-and-save branch; otherwise the merge
                    // branch runs.
                    Hashtable localIconModulesHashTable = Util.getLocalIconModules(strConfigName);
                    if (localIconModulesHashTable == null) {
                        // Walks the queue's items, not only this run's list, and keys each
                        // DirectoryItem by the entry's iconUrl. A later item with the same key
                        // replaces an earlier one.
                        for (LaunchConfig launchConfig : PendingItemQueue.getItems()) {
                            Hashtable moduleFields = new Hashtable();

                            moduleFields.put("title", launchConfig.name);

                            moduleFields.put("key", launchConfig.iconUrl);

                            moduleFields.put("position", launchConfig.requestCode);

                            moduleFields.put("category", launchConfig.footer);

                            // Fresh entries are visible and have no downloaded image. Optional
                            // values such as image URL, URL, module key, module name and badge key
                            // are put only when non-blank.
                            moduleFields.put("isVisible", "true");

                            if (!CommonUtils.isBlank(launchConfig.subtitle)){
                                moduleFields.put("imageUrl", launchConfig.subtitle);
                            }

                            moduleFields.put("isMobReadyStateEnabled", String.valueOf(launchConfig.fullScreen));

                            moduleFields.put("isImageDownloaded", "false");

                            if (!CommonUtils.isBlank(launchConfig.group)) {
                                moduleFields.put("url", launchConfig.group);
                            }
                            moduleFields.put("private", launchConfig.enabled);

                            moduleFields.put("drawableId", launchConfig.colorIndex);

                            if (!CommonUtils.isBlank(launchConfig.summary)) {
                                moduleFields.put("moduleKey", launchConfig.summary);
                            }
                            if (!CommonUtils.isBlank(launchConfig.detail)) {
                                moduleFields.put("moduleName", launchConfig.detail);
                            }
                            moduleFields.put("showBadge", launchConfig.dismissible);
                            if (!CommonUtils.isBlank(launchConfig.titleBar)) {
                                moduleFields.put("BadgeKey", launchConfig.titleBar);
                            }

                            moduleFields.put("useChromeTab", launchConfig.noAnimation);
                            // Each map is wrapped as a JsonRecord inside a DirectoryItem, the form
                            // the merge branch also reads back.
                            PushNotificationStateStore.courseContextsByKey.put(launchConfig.iconUrl, new DirectoryItem(new JsonRecord(moduleFields)));



                        }

                        // About is a built-in entry added only when homeScreenSettings has a
                        // resource. It gets position -1, the Help category and the info drawable.
                        if (ModuleConfig.homeScreenSettings.getResource() != null) {
                            // About
                            String title = context.getString(R.string.about);

                            Hashtable moduleFields = new Hashtable();
                            moduleFields.put("title", title);
                            moduleFields.put("key", Analytics.TRACK_ABOUT);

                            moduleFields.put("position", -1);
                            moduleFields.put("category", context.getString(R.string.cat_help));
                            moduleFields.put("isVisible", "true");
                            moduleFields.put("isMobReadyStateEnabled", false);
                            moduleFields.put("isImageDownloaded", "false");
                            moduleFields.put("drawableId", R.drawable.info);
                            moduleFields.put("moduleName", Analytics.TRACK_ABOUT);
                            moduleFields.put("moduleKey", Analytics.TRACK_ABOUT);
                            PushNotificationStateStore.courseContextsByKey.put(Analytics.TRACK_ABOUT, new DirectoryItem(new JsonRecord(moduleFields)));

                        }

                        // Notifications is a built-in entry added only when themeSettings has a
                        // resource, with position -1 and the notification category.
                        if (ModuleConfig.themeSettings.getResource() != null) {
                            // Notifications
                            String title = context.getString(R.string.notifications);

                            Hashtable moduleFields = new Hashtable();
                            moduleFields.put("title", title);
                            moduleFields.put("key", Analytics.TRACK_NOTIFICATIONS);

                            moduleFields.put("position", -1);
                            moduleFields.put("category", context.getString(R.string.cat_notification));
                            moduleFields.put("isVisible", "true");
                            moduleFields.put("isMobReadyStateEnabled", false);
                            moduleFields.put("isImageDownloaded", "false");
                            moduleFields.put("drawableId", R.drawable.icon_notifications);
                            moduleFields.put("moduleName", Analytics.TRACK_NOTIFICATIONS);
                            moduleFields.put("moduleKey", Analytics.TRACK_NOTIFICATIONS);
                            PushNotificationStateStore.courseContextsByKey.put(Analytics.TRACK_NOTIFICATIONS, new DirectoryItem(new JsonRecord(moduleFields)));

                        }



                        // Dashboard needs both a notificationSettings resource and a Dashboard
                        // record. Its privacy follows the record's private value with the usual
                        // rule.
                        if (ModuleConfig.notificationSettings.getResource() != null) {
                            PlistDict moduleRecord = ModuleConfig.findModule(moduleRecords,DashboardModule.moduleName,DashboardModule.rootVcName);

                            if (moduleRecord != null) {
                                // Dashboard
                                String str = moduleRecord.getString("title");
                                if (str == null) str = DashboardModule.tabTitle;

                                String val = moduleRecord.getString("private");
                                boolean isPrivate = !(val == null || val.equalsIgnoreCase("false"));

                                Hashtable moduleFields = new Hashtable();
                                moduleFields.put("title", str);
                                moduleFields.put("key", "Dashboard");

                                moduleFields.put("private", isPrivate);

                                moduleFields.put("position", -1);
                                moduleFields.put("category", "Dashboard");
                                moduleFields.put("isVisible", "true");
                                moduleFields.put("isMobReadyStateEnabled", "false");
                                moduleFields.put("isImageDownloaded", "false");
                                moduleFields.put("moduleName", "Dashboard");
                                moduleFields.put("moduleKey", "Dashboard");
                                moduleFields.put("drawableId", R.drawable.icon_dashboard);
                                PushNotificationStateStore.courseContextsByKey.put("Dashboard", new DirectoryItem(new JsonRecord(moduleFields)));


                            }

                        }

                        // Only this branch writes the table back through PropertyStore; the merge
                        // branch below updates courseContextsByKey in memory only.
                        PropertyStore.getInstance().setTable("com.dub.app.vanilla.default_local_icon_modules", PushNotificationStateStore.courseContextsByKey);
                    }else {


                        // Merge branch, over this run's list only. A module with a stored record
                        // keeps that record's other fields and any stored position, while the
                        // title, category, URL, flags, icon and names are replaced with fresh
                        // values.
                        for (LaunchConfig launchItem : records) {
                            DirectoryItem courseDefinition;
                            if (localIconModulesHashTable.get(launchItem.iconUrl) != null) {
                                courseDefinition = new DirectoryItem(new JsonRecord((Hashtable) localIconModulesHashTable.get(launchItem.iconUrl)));
                                courseDefinition.setString("title", launchItem.name);
                                courseDefinition.setString("isMobReadyStateEnabled", String.valueOf(launchItem.fullScreen));
                                courseDefinition.setString("category", launchItem.footer);
                                // A stored position wins, and requestCode only fills a missing
                                // one. Example: a stored position 4 stays 4 even when requestCode
                                // is now 9.
                                if (courseDefinition.get("position") == null) {
                                    courseDefinition.setInt("position", launchItem.requestCode);
                                }
                                courseDefinition.setString("url", launchItem.group);
                                courseDefinition.setBoolean("private", launchItem.enabled);
                                courseDefinition.setInt("drawableId", launchItem.colorIndex);
                                courseDefinition.setString("moduleName", launchItem.detail);
                                courseDefinition.setString("moduleKey", launchItem.summary);
                                courseDefinition.setBoolean("showBadge", launchItem.dismissible);
                                courseDefinition.setString("BadgeKey", launchItem.titleBar);
                                if (!CommonUtils.isBlank(launchItem.subtitle)) {
                                    courseDefinition.setString("imageUrl", launchItem.subtitle);
                                }
                                courseDefinition.setBoolean("useChromeTab", launchItem.noAnimation);
                            } else {
                                // Modules with no stored record start from an empty DirectoryItem
                                // and get the key, visibility and image flags that the fresh
                                // branch sets.
                                courseDefinition = new DirectoryItem((JsonRecord) null);
                                courseDefinition.setString("title", launchItem.name);
                                courseDefinition.setString("key", launchItem.iconUrl);
                                courseDefinition.setInt("position", launchItem.requestCode);
                                courseDefinition.setString("isVisible", "true");
                                courseDefinition.setString("isMobReadyStateEnabled", String.valueOf(launchItem.fullScreen));
                                courseDefinition.setString("isImageDownloaded", "false");
                                if (!CommonUtils.isBlank(launchItem.subtitle)) {
                                    courseDefinition.setString("imageUrl", launchItem.subtitle);
                                }
                                courseDefinition.setString("category", launchItem.footer);
                                courseDefinition.setString("url", launchItem.group);
                                courseDefinition.setBoolean("private", launchItem.enabled);
                                courseDefinition.setInt("drawableId", launchItem.colorIndex);
                                courseDefinition.setString("moduleName", launchItem.detail);
                                courseDefinition.setString("moduleKey", launchItem.summary);
                                courseDefinition.setBoolean("showBadge", launchItem.dismissible);
                                courseDefinition.setString("BadgeKey", launchItem.titleBar);
                                courseDefinition.setBoolean("useChromeTab", launchItem.noAnimation);
                            }
                            // Keyed by the item's getKey() rather than by iconUrl directly.
                            PushNotificationStateStore.courseContextsByKey.put(courseDefinition.getKey(), courseDefinition);
                        }

                        // Dashboard, About and Notifications are restored from the stored table
                        // and forced to position -1. About and Notifications also need their
                        // settings resources, while Dashboard needs only a stored entry.
                        if (localIconModulesHashTable.get("Dashboard") != null) {
                            // Dashboard
                            DirectoryItem courseDefinition = new DirectoryItem(new JsonRecord((Hashtable) localIconModulesHashTable.get("Dashboard")));


                            courseDefinition.setInt("position", -1);

                            PushNotificationStateStore.courseContextsByKey.put(courseDefinition.getKey(), courseDefinition);


                        }

                        if (localIconModulesHashTable.get(Analytics.TRACK_ABOUT) != null && ModuleConfig.homeScreenSettings.getResource() != null) {
                            // About
                            DirectoryItem courseDefinition = new DirectoryItem(new JsonRecord((Hashtable) localIconModulesHashTable.get(Analytics.TRACK_ABOUT)));



                            courseDefinition.setInt("position", -1);

                            PushNotificationStateStore.courseContextsByKey.put(courseDefinition.getKey(), courseDefinition);
                        }

                        if (localIconModulesHashTable.get(Analytics.TRACK_NOTIFICATIONS) != null && ModuleConfig.themeSettings.getResource() != null) {
                            // Notifications
                            DirectoryItem courseDefinition = new DirectoryItem(new JsonRecord((Hashtable) localIconModulesHashTable.get(Analytics.TRACK_NOTIFICATIONS)));

                                courseDefinition.setInt("position", -1);
                            PushNotificationStateStore.courseContextsByKey.put(courseDefinition.getKey(), courseDefinition);

                        }



                    }


                }



            }



        }
        else
        {
            // Configuration not applied yet: parse and apply the stored config, then retry once if
            // moduleSettings became available. If it is still null, the method returns without
            // producing modules.
            ConfigLoadTask.applyConfig(ConfigLoadTask.parseConfig(PushNotificationStateStore.getStoredValueSafely("com.dub.app.config")));
            if (ModuleConfig.moduleSettings != null)
            {
                refreshModules(context);

            }


        }


    }




    /**
     * Refreshes only when the queue is empty, so repeated calls reuse the queued entries. The
     * params are ignored.
     */
    protected List<LaunchConfig> collectModules(Object... params) {

        if (PendingItemQueue.isEmpty()) {
            refreshModules(context);

        }
        return PendingItemQueue.getItems();

    }

    /**
     * The background step just collects modules, and the returned list is the task's result.
     */
    @Override
    protected Object doInBackground(Object[] params) {

        return collectModules(params);
    }
}
