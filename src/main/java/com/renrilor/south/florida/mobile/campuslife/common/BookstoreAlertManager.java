/*
 * Decides whether to prompt the user to buy textbooks for the current course term, shows that
 * prompt, and records the answer. shouldShowBookAlert reads the bookstore settings from the
 * calendar configuration and builds the shared list of configured campus terms once. It then picks
 * the current term from cached courses through refreshCurrentTerm, either directly or after a
 * background course load, and checks that term against the configured day window through
 * resolveCurrentTerm. State is shared through static fields here and in
 * PushNotificationStateStore, through PropertyStore keys, and through a JSON map in
 * SharedPreferences of terms the user has already acted on. showBuyBooksAlert is meant to follow a
 * true result; its buttons either open the courses screen or postpone the alert, and after a
 * postponement a launch counter decides when the alert comes back.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses;
import com.c.a.courses.PlistDict;
import com.c.a.courses.VCard;
import com.campus.app.core.DateParser;
import com.campus.app.core.storage.PropertyStore;
import com.ralrazo.ical.JsonParser;
import com.ralrazo.ical.JsonSerializer;
import com.campus.app.modules.CoursesModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleLists;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class BookstoreAlertManager {
    /**
     * Set from the "purchasedTextbooksVisible" setting in shouldShowBookAlert. While it is false,
     * no alert window is computed and resolveCurrentTerm reports no term.
     */
    private static boolean textbooksVisible = false;
    /**
     * Analytics event name for the last button pressed in the buy-books dialog.
     */
    private static String alertEventName = "";
    /**
     * These three values are copied from the calendar settings each time shouldShowBookAlert
     * passes its login and module checks.
     */
    private static String bookstoreUrl;
    private static String bookstoreMemberId;
    /**
     * Number of days after a term starts during which the alert may show; 0 turns the alert off.
     * It is parsed from "bookstoreAlertDayRange" and falls back to 0 when that setting is blank or
     * not numeric.
     */
    private static long alertDayRange = 0L;
    private static String bookstoreActiveTermId;
    /**
     * The only text that parseBooleanOrDefault treats as true, compared ignoring case.
     */
    protected static String trueValue = "true";
    /**
     * Holds the dialog most recently built by showBuyBooksAlert; each call replaces it.
     */
    public static Dialog alertDialog = null;

    /**
     * Loads the millis into a Calendar and returns what it reads back, so the input comes back
     * unchanged; if that throws, the input is returned directly. Every term start and end passes
     * through here before it is compared with the current time.
     */
    public static long toCalendarMillis(long millis) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            return calendar.getTimeInMillis();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return millis;
        }
    }

    /**
     * Blank or non-numeric input gives 0, so "abc" yields 0 and "42" yields 42.
     */
    public static long parseLongOrZero(String value) {
        long result = 0L;
        if(!CommonUtils.isBlank(value))
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException ex) {
                result = 0L;
            }
        return result;
    }

    /**
     * Returns the first configured campus term whose termId equals either the course term key or
     * its description, ignoring case. Returns null when either argument is blank, when nothing
     * matches, or when iterating the shared list throws.
     */
    private static CoursesScreen.CampusTerm findCampusTerm(String termKey, String termDescription) {
        if(!CommonUtils.isBlank(termKey) && !CommonUtils.isBlank(termDescription)) {
            List matches = new ArrayList();

            try {
                for(Iterator iterator = PushNotificationStateStore.sortedScreenItems.iterator(); iterator.hasNext(); ) {
                    CoursesScreen.CampusTerm group = (CoursesScreen.CampusTerm)iterator.next();
                    if(!CommonUtils.isBlank(group.termId) && (group.termId.equalsIgnoreCase(termKey) || group.termId.equalsIgnoreCase(termDescription))) {
                        matches.add(group);
                    }
                }

                if(!matches.isEmpty()) {
                    return (CoursesScreen.CampusTerm)matches.get(0);
                }
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        }

        return null;
    }

    /**
     * Reads the stored count, which is 0 when unset, and writes back one more as a string. After a
     * postponement, shouldShowBookAlert shows the alert again when this count is a multiple of the
     * stored duration.
     */
    public static void incrementLaunchCount() {
        int count = getLaunchCount() + 1;
        PropertyStore.getInstance().setProperty("launch_books_alert_count", "" + count);
    }

    /**
     * Builds a titled two-button dialog for the active term. The positive button opens the courses
     * screen; the negative button postpones the alert the first time and dismisses it for the term
     * the second time.
     */
    public static void showBuyBooksAlert(Activity activity) {
        alertDialog = DialogFactory.createTitledDialog(activity, activity.getString(R.string.buybooks_alert_msg), activity.getString(R.string.view_books), activity.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Quoted fragment carrying the active term id as the analytics parameter; it stays
                // null when there is no active term.
                String termParam = null;

                if(!CommonUtils.isBlank(PushNotificationStateStore.activeGroupName)) {
                    termParam = "\",\"TermId\":\"" + PushNotificationStateStore.activeGroupName;
                }

                switch(which) {
                    // -1 is the positive ("view books") button. The active term is added to the
                    // acted-on map and persisted, so shouldShowBookAlert never alerts for that
                    // term again.
                    case -1:
                        BookstoreAlertManager.alertEventName = "Buy-Books-Alert Open";
                        Analytics.getInstance().trackEvent(BookstoreAlertManager.alertEventName, termParam);
                        dialog.dismiss();
                        // Loads the persisted map first when the in-memory copy is empty, so the
                        // save below does not overwrite earlier entries with this term alone.
                        if(PushNotificationStateStore.stringValueTable.isEmpty()) {
                            PushNotificationStateStore.stringValueTable = BookstoreAlertManager.loadDismissedTerms(activity);
                        }

                        PushNotificationStateStore.stringValueTable.put(PushNotificationStateStore.activeGroupName, PushNotificationStateStore.activeGroupName);
                        BookstoreAlertManager.saveDismissedTerms(activity, (Hashtable)PushNotificationStateStore.stringValueTable);
                        // Raised here before opening the courses screen; shouldShowBookAlert
                        // clears it again at its start.
                        PushNotificationStateStore.isSyncing = true;
                        BookstoreAlertManager.openCoursesScreen(activity);
                        return;
                    // -2 is the negative ("no thanks") button. On a first refusal it logs "Later",
                    // marks the alert shown, zeroes the launch count and sets the duration to 5.
                    // For example, after five more counted launches the count is 5, 5 % 5 == 0,
                    // and the alert returns. On a refusal after that, with a term active, the term
                    // is added to the persisted map and the alert ends for that term.
                    case -2:
                        BookstoreAlertManager.alertEventName = "Buy-Books-Alert Later";
                        if(BookstoreAlertManager.isTermAlertShown() && !CommonUtils.isBlank(PushNotificationStateStore.activeGroupName)) {
                            BookstoreAlertManager.alertEventName = "Buy-Books-Alert Done";
                            if(PushNotificationStateStore.stringValueTable.isEmpty()) {
                                PushNotificationStateStore.stringValueTable = BookstoreAlertManager.loadDismissedTerms(activity);
                            }

                            PushNotificationStateStore.stringValueTable.put(PushNotificationStateStore.activeGroupName, PushNotificationStateStore.activeGroupName);
                            BookstoreAlertManager.saveDismissedTerms(activity, (Hashtable)PushNotificationStateStore.stringValueTable);
                        } else {
                            Analytics.getInstance().trackEvent(BookstoreAlertManager.alertEventName, termParam);
                            BookstoreAlertManager.markTermAlertShown(true);
                            BookstoreAlertManager.resetLaunchCounter();
                            BookstoreAlertManager.saveAlertDuration(5);
                        }

                        dialog.dismiss();
                    // Any other button value does nothing.
                    default:
                }
            }
        }, activity.getString(R.string.buybooks_alert_title));
        // Back presses cannot dismiss the dialog, so the user has to choose one of the two
        // buttons.
        alertDialog.setCancelable(false);
        // A finishing activity gets no dialog shown, although alertDialog still holds the new
        // instance.
        if(!activity.isFinishing()) {
            alertDialog.show();
            DialogFactory.clearMinHeight(alertDialog);
        }

    }

    static void saveAlertDuration(int duration) {
        writeAlertDuration(duration);
    }

    static void markTermAlertShown(boolean shown) {
        writeTermAlertShown(shown);
    }

    public static boolean shouldShowBookAlert(final Context context) {
        // Cleared on every check; only the "view books" button sets it.
        PushNotificationStateStore.isSyncing = false;
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        boolean showAlert = false;
        // The alert is considered only for a logged-in user whose courses module is both
        // configured and visible; otherwise "show_book_alert" is stored as false.
        if(CommonUtil.isLoggedIn() && ModuleConfig.hasModule(CoursesModule.moduleName, CoursesModule.rootVcName) && DirectoryItem.isModuleVisible("CoursesModule")) {
            boolean inAlertWindow;
            // Lazily restores the persisted acted-on terms so the containsKey check below sees
            // earlier choices.
            if(PushNotificationStateStore.stringValueTable.isEmpty()) {
                PushNotificationStateStore.stringValueTable = loadDismissedTerms(context);
            }

            PlistDict termDoc = ModuleConfig.calendarSettings.getResource();
            textbooksVisible = parseBooleanOrDefault(termDoc.getString("purchasedTextbooksVisible"), false);
            bookstoreUrl = termDoc.getString("bookstoreURL");
            bookstoreMemberId = termDoc.getString("bookstoreMemberId");
            bookstoreActiveTermId = termDoc.getString("bookstoreActiveTermId");
            String coursesUrl = termDoc.getString("url");
            // Reset before parsing so a value from an earlier call does not survive a blank or
            // invalid setting.
            alertDayRange = 0L;
            String dayRange = termDoc.getString("bookstoreAlertDayRange");

            try {
                if(!CommonUtils.isBlank(dayRange)) {
                    alertDayRange = Long.parseLong(dayRange);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                alertDayRange = 0L;
            }

            // Campus terms are built from the "bookstoreMemberIds" array only while the shared
            // list is empty, so later calls reuse the first result. The selected campus is
            // restored from storage at the same time, and resolveCurrentTerm uses it when several
            // terms match.
            if(PushNotificationStateStore.sortedScreenItems.isEmpty()) {
                PlistDict[] memberIds = termDoc.getDictArray("bookstoreMemberIds");
                if(PropertyStore.getInstance().getRawProperty("com.dub.app.map_campus_selected") != null) {
                    PushNotificationStateStore.selectedCampus = new VCard.VCardEntry(PropertyStore.getInstance().getRawProperty("com.dub.app.map_campus_selected"));
                }

                if(memberIds != null) {
                    for(int index = 0; index < memberIds.length; ++index) {
                        PlistDict entry = memberIds[index];
                        String campusName = entry.getString("campusName");
                        String memberId = entry.getString("bookstoreMemberId");
                        String termId = entry.getString("termId");
                        String termStart = entry.getString("termStart");
                        String termEnd = entry.getString("termEnd");
                        // Start and end stay 0 when their strings are blank or fail to parse.
                        long startMillis = 0L;
                        if(!CommonUtils.isBlank(termStart)) {
                            startMillis = parseTermDate(termStart);
                        }

                        long endMillis = 0L;
                        if(!CommonUtils.isBlank(termEnd)) {
                            endMillis = parseTermDate(termEnd);
                        }

                        // The index is the entry's position in the configured array.
                        CoursesScreen.CampusTerm campusTerm = new CoursesScreen.CampusTerm(campusName, memberId, termId, startMillis, endMillis, index, null);
                        PushNotificationStateStore.sortedScreenItems.add(campusTerm);
                    }
                }
            }

            if(textbooksVisible && alertDayRange > 0L) {
                // Converts days to millis; for example, a range of 14 gives 14 × 86,400,000 =
                // 1,209,600,000 ms.
                long rangeMillis = alertDayRange * 24L * 60L * 60L * 1000L;
                // With no cached courses, the courses are loaded in the background and
                // refreshCurrentTerm runs when the load ends. This call's resolveCurrentTerm
                // therefore reads the term stored by an earlier run.
                if(MenuCache.isCacheEmpty()) {
                    (new BookstoreAlertManager.TermCoursesTask(context, coursesUrl, true, false)).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, new Void[]{(Void)null});
                } else {
                    refreshCurrentTerm();
                }

                // resolveCurrentTerm must run first because it sets lastSyncTime to the matched
                // term's start. The window opens just after that start and includes start plus
                // range; terms the user already acted on are excluded.
                if(resolveCurrentTerm() && !CommonUtils.isBlank(PushNotificationStateStore.activeGroupName) && PushNotificationStateStore.lastSyncTime > 0L && PushNotificationStateStore.lastSyncTime < currentTimeMillis && currentTimeMillis <= PushNotificationStateStore.lastSyncTime + rangeMillis && !PushNotificationStateStore.stringValueTable.containsKey(PushNotificationStateStore.activeGroupName)) {
                    inAlertWindow = true;
                } else {
                    inAlertWindow = false;
                }
            } else {
                inAlertWindow = false;
            }

            showAlert = inAlertWindow;
        } else {
            showAlert = false;
        }

        // Stored before the launch-count check, so loadBookstoreState reports whether the term is
        // in its window even on launches where the dialog stays hidden.
        storeShowBookAlert(showAlert);
        // Before any postponement, every check inside the window shows the alert. After one, it
        // shows only when the launch count is positive and divisible by the stored duration; with
        // duration 5, a count of 10 shows it and a count of 7 does not.
        if(showAlert && !isTermAlertShown()) {
            return true;
        } else {
            return showAlert && getLaunchCount() > 0 && getLaunchCount() % getAlertDuration() == 0;
        }
    }

    /**
     * Blank input returns the default; otherwise only "true" in any case gives true, so "yes"
     * gives false.
     */
    public static boolean parseBooleanOrDefault(String value, boolean defaultValue) {
        if(CommonUtils.isBlank(value)) {
            return defaultValue;
        } else {
            return trueValue.equalsIgnoreCase(value);
        }
    }

    /**
     * Saved as a decimal string that getAlertDuration parses back.
     */
    private static void writeAlertDuration(int duration) {
        PropertyStore store = PropertyStore.getInstance();
        String key = "launch_books_alert_dur";
        StringBuilder builder = new StringBuilder();
        String value = "" + duration;
        store.setProperty(key, builder.append(value).toString());
    }

    /**
     * Saved as "true" or "false" and read back by isTermAlertShown.
     */
    private static void writeTermAlertShown(boolean shown) {
        PropertyStore store = PropertyStore.getInstance();
        String key = "showed_book_term_alert";
        StringBuilder builder = new StringBuilder();
        String value = "" + shown;
        store.setProperty(key, builder.append(value).toString());
    }

    /**
     * Serializes the acted-on terms to JSON and writes them under the same preferences file and
     * key that loadDismissedTerms reads. A null result from the serializer is stored as an empty
     * string, which loads back as an empty map. apply() returns before the write reaches disk.
     */
    private static void saveDismissedTerms(Context context, Hashtable terms) {
        String json = (new JsonSerializer()).serialize(terms);
        if(json == null) {
            json = "";
        }

        SharedPreferences pref = context.getSharedPreferences("com.dub.app.vanilla.push_service", 4);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("com.dub.app.filtered_map_buybooks_alert", json);
        editor.apply();
    }

    /**
     * Read back by loadBookstoreState.
     */
    private static void storeShowBookAlert(boolean show) {
        PropertyStore store = PropertyStore.getInstance();
        String key = "show_book_alert";
        StringBuilder builder = new StringBuilder();
        String value = "" + show;
        store.setProperty(key, builder.append(value).toString());
    }

    /**
     * Restores the active term, its start millis and its id from PropertyStore into the shared
     * fields, then returns the stored show flag. The active term is overwritten even when unset,
     * but a blank start date or id leaves the earlier field value in place.
     */
    public static boolean loadBookstoreState() {
        PushNotificationStateStore.activeGroupName = PropertyStore.getInstance().getProperty("current_bookstore_term");
        String startDate = PropertyStore.getInstance().getProperty("current_bookstore_term_startdate");
        if(!CommonUtils.isBlank(startDate)) {
            // The start date is stored as a millis string by resolveCurrentTerm; a non-numeric
            // value becomes 0.
            PushNotificationStateStore.lastSyncTime = toCalendarMillis(parseLongOrZero(startDate));
        }

        String termId = PropertyStore.getInstance().getProperty("current_bookstore_term_Id");
        if(!CommonUtils.isBlank(termId)) {
            PushNotificationStateStore.lastSyncToken = termId;
        }

        return CommonUtil.parseBooleanOrFalse(PropertyStore.getInstance().getProperty("show_book_alert"));
    }

    /**
     * Parses strictly as month/day/year. With leniency off, an input such as month 13 throws
     * instead of rolling over, and any parse failure returns 0.
     */
    private static long parseTermDate(String dateString) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            dateFormat.setLenient(false);
            long dateMillis = dateFormat.parse(dateString).getTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateMillis);
            // Zeroes the Calendar's HOUR, MINUTE, SECOND, MILLISECOND and AM_PM fields, leaving
            // midnight local time on the parsed day.
            calendar.set(10, 0);
            calendar.set(12, 0);
            calendar.set(13, 0);
            calendar.set(14, 0);
            calendar.set(9, 0);
            return calendar.getTimeInMillis();
        } catch (ParseException ex) {
            ThrowableExtension.printStackTrace(ex);
            return 0L;
        }
    }

    // Picks the last sorted course term that is within the alert day range and stores it as the current bookstore term.
    public static void refreshCurrentTerm() {
        // Re-reads the day range here because TermCoursesTask can call this method on its own
        // after a load.
        PlistDict settings = ModuleConfig.calendarSettings.getResource();
        alertDayRange = 0L;
        String dayRange = settings.getString("bookstoreAlertDayRange");

        try {
            if(!CommonUtils.isBlank(dayRange)) {
                alertDayRange = Long.parseLong(dayRange);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            alertDayRange = 0L;
        }

        long now;
        now = Calendar.getInstance().getTimeInMillis();
        List termKeys = MenuCache.listKeys();
        // Terms are visited in the comparator's order, and each qualifying term overwrites the
        // previous one, so the last qualifying term in that order wins.
        ListSorter.sortWith(termKeys, new SortUtils.SectionTermComparator());
        String termId = null;
        String termDescription = null;
        Iterator iterator = termKeys.iterator();

        while(iterator.hasNext()) {
            String termKey = (String)iterator.next();
            List courses = MenuCache.getEntries(termKey);
            if(courses != null && !courses.isEmpty()) {
                // Only the first course in each term supplies the start date and description.
                Courses.CourseEntry course = (Courses.CourseEntry)courses.get(0);
                long sectionStart = DateParser.parseMillis(course.getString("SectionTermStartDate"));
                String description = (String)course.parseData("SectionTermDescription");
                long termStart = toCalendarMillis(sectionStart);
                CoursesScreen.CampusTerm campusTerm = findCampusTerm(termKey, description);
                // A matching configured campus term with a nonzero start takes precedence over the
                // course's section start. For example, with a range of 7, a start 3 days ago
                // qualifies and a start 8 days ago does not.
                if(campusTerm != null && campusTerm.startMillis > 0L) {
                    if(campusTerm.startMillis < now && now <= campusTerm.startMillis + alertDayRange * 24L * 60L * 60L * 1000L) {
                        termId = termKey;
                        termDescription = description;
                    }
                } else if(termStart < now && now <= termStart + alertDayRange * 24L * 60L * 60L * 1000L) {
                    termId = termKey;
                    termDescription = description;
                }
            }
        }

        // The shown flag and launch count are reset when no term qualifies, when no term was
        // active before, or when the term changed. A new term therefore starts with a fresh first
        // alert, while the same term keeps its counters.
        if(!CommonUtils.isBlank(termId) && !CommonUtils.isBlank(PushNotificationStateStore.activeGroupName)) {
            if(!CommonUtils.isBlank(termId) && !CommonUtils.isBlank(PushNotificationStateStore.activeGroupName) && !termId.equalsIgnoreCase(PushNotificationStateStore.activeGroupName)) {
                writeTermAlertShown(false);
                writeLaunchCountZero();
            }
        } else {
            writeTermAlertShown(false);
            writeLaunchCountZero();
        }

        // The active term may become null here; PropertyStore receives "" for a blank term or
        // description.
        PushNotificationStateStore.activeGroupName = termId;
        PropertyStore.getInstance().setProperty("current_bookstore_term", CommonUtils.isBlank(termId)?"":termId);
        PropertyStore.getInstance().setProperty("current_bookstore_term_desc", CommonUtils.isBlank(termDescription)?"":termDescription);
    }

    /**
     * In the sidebar layout, it opens the tablet or phone courses screen through the sidebar
     * activity, tagged with the buy-books tracking extra. Otherwise it asks the HomeScreen to open
     * the courses module, so the context must be a HomeScreen there. Any exception is printed and
     * swallowed, and the button press then opens nothing.
     */
    private static void openCoursesScreen(Context context) {
        try {
            DirectoryItem module = ModuleLists.findModule("CoursesModule");
            if(CommonUtil.isSidebarLayout(context)) {
                if(TabletHelper.isTablet(context)) {
                    Intent intent = new Intent(context, TabletCoursesScreen.class);
                    intent.putExtra("track", Analytics.BUY_BOOKS_ALERT);
                    intent.putExtra("routeViaSideBar", true);
                    PushNotificationStateStore.sideBarActivity.startRoutedActivity(intent);
                    // Only the tablet path records a screen view here.
                    Analytics.getInstance().trackScreen(Analytics.BUY_BOOKS_ALERT);
                } else {
                    Intent intent = new Intent(context, CoursesScreen.class);
                    intent.putExtra("track", Analytics.BUY_BOOKS_ALERT);
                    intent.putExtra("routeViaSideBar", true);
                    // On phones, it falls back to starting the activity directly from the context
                    // when no sidebar activity is registered.
                    if(PushNotificationStateStore.sideBarActivity != null) {
                        PushNotificationStateStore.sideBarActivity.startRoutedActivity(intent);
                    } else {
                        context.startActivity(intent);
                    }
                }
            } else {
                ((HomeScreen) context).openModuleByTag(module.getKey());
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * Never returns null: a missing or blank entry, or JSON that does not parse to a Hashtable,
     * gives an empty map.
     */
    private static Hashtable loadDismissedTerms(Context context) {
        JsonParser parser = new JsonParser();
        SharedPreferences pref = context.getSharedPreferences("com.dub.app.vanilla.push_service", 4);
        String json = pref.getString("com.dub.app.filtered_map_buybooks_alert", null);
        Hashtable terms = null;
        if(!CommonUtils.isBlank(json)) {
            Object parsed = parser.parse(json);
            if(parsed instanceof Hashtable) {
                terms = (Hashtable)parsed;
            }
        }

        if(terms == null) {
            terms = new Hashtable();
        }

        return terms;
    }

    /**
     * Zeroes the launch counter so counting restarts after a postponement.
     */
    static void resetLaunchCounter() {
        writeLaunchCountZero();
    }

    private static int getLaunchCount() {
        return CommonUtil.parseIntOrZero(PropertyStore.getInstance().getProperty("launch_books_alert_count"));
    }

    private static void writeLaunchCountZero() {
        PropertyStore.getInstance().setProperty("launch_books_alert_count", "0");
    }

    private static int getAlertDuration() {
        return CommonUtil.parseIntOrZero(PropertyStore.getInstance().getProperty("launch_books_alert_dur"));
    }

    /**
     * Becomes true once the user picks "no thanks" the first time; refreshCurrentTerm clears it
     * when the term changes.
     */
    private static boolean isTermAlertShown() {
        return CommonUtil.parseBooleanOrFalse(PropertyStore.getInstance().getProperty("showed_book_term_alert"));
    }

    // Matches the stored bookstore term against the configured campus terms that are running now
    // and records the start date and id of the matching one.
    private static boolean resolveCurrentTerm() {
        String term = PropertyStore.getInstance().getProperty("current_bookstore_term");
        String termDescr = PropertyStore.getInstance().getProperty("current_bookstore_term_desc");
        boolean termFound = false;
        // The stored start date and id are cleared first, so an unsuccessful lookup leaves them
        // blank and loadBookstoreState restores nothing stale.
        PropertyStore.getInstance().setProperty("current_bookstore_term_startdate", "");
        PropertyStore.getInstance().setProperty("current_bookstore_term_Id", "");
        // Needs both the key and the description that refreshCurrentTerm stores.
        if(CommonUtils.isBlank(term) || CommonUtils.isBlank(termDescr)) {
            return false;
        }

        long cDate = Calendar.getInstance().getTimeInMillis();
        List tmList = new ArrayList();
        String campus = null;
        // The selected campus name is used only to choose between several matching terms.
        if(PushNotificationStateStore.selectedCampus != null) {
            campus = PushNotificationStateStore.selectedCampus.getName();
        }

        try {
            Iterator iterator = PushNotificationStateStore.sortedScreenItems.iterator();
            while(iterator.hasNext()) {
                CoursesScreen.CampusTerm candidate = (CoursesScreen.CampusTerm)iterator.next();
                if(!CommonUtils.isBlank(candidate.termId) && (candidate.termId.equalsIgnoreCase(term) || candidate.termId.equalsIgnoreCase(termDescr))) {
                    long startMillis = toCalendarMillis(candidate.startMillis);
                    long endMillis = toCalendarMillis(candidate.endMillis);
                    // A term counts as running until one day after its end date.
                    if(startMillis <= cDate && endMillis + DateUtils.DAY_IN_MILLIS >= cDate) {
                        termFound = true;
                        tmList.add(candidate);
                    }
                }
            }

            if(!tmList.isEmpty()) {
                CoursesScreen.CampusTerm match;
                // Several running matches, such as one per campus, are narrowed by the selected
                // campus name. Without a selected campus, no term is reported; with one, the first
                // term whose campusName matches has its start and id recorded.
                if(tmList.size() > 1) {
                    if(CommonUtils.isBlank(campus)) {
                        termFound = false;
                    } else {
                        iterator = tmList.iterator();

                        while(true) {
                            if(!iterator.hasNext()) {
                                break;
                            }

                            match = (CoursesScreen.CampusTerm)iterator.next();
                            if(!CommonUtils.isBlank(match.campusName) && campus.equalsIgnoreCase(match.campusName)) {
                                PushNotificationStateStore.lastSyncTime = toCalendarMillis(match.startMillis);
                                PushNotificationStateStore.lastSyncToken = match.termId;
                                PropertyStore.getInstance().setProperty("current_bookstore_term_startdate", Long.toString(toCalendarMillis(match.startMillis)));
                                PropertyStore.getInstance().setProperty("current_bookstore_term_Id", match.termId);
                                break;
                            }
                        }
                    }
                } else {
                    match = (CoursesScreen.CampusTerm)tmList.get(0);
                    PushNotificationStateStore.lastSyncTime = toCalendarMillis(match.startMillis);
                    PushNotificationStateStore.lastSyncToken = match.termId;
                    PropertyStore.getInstance().setProperty("current_bookstore_term_startdate", Long.toString(toCalendarMillis(match.startMillis)));
                    PropertyStore.getInstance().setProperty("current_bookstore_term_Id", match.termId);
                }
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

        // The visibility gate is applied after the lookup, so a start date and id may already be
        // recorded even when this returns false.
        if(!textbooksVisible) {
            termFound = false;
        }

        return termFound;
    }

    /**
     * Background course load that, when it finishes, refreshes the current term if courses were
     * cached and the context's activity is not finishing. The context must be an Activity because
     * of the cast in onCoursesLoaded. The fourth constructor argument is not passed on; the
     * superclass always receives false.
     */
    private static class TermCoursesTask extends CourseListTask {
        private Context context;

        public TermCoursesTask(Context context, String url, boolean option, boolean ignoredOption) {
            super(context, url, option, false);
            this.context = context;
        }

        /**
         * Reads the course cache through MenuCache rather than the map it is given.
         */
        protected void onCoursesLoaded(Map<String, TreeSet<Courses.CourseEntry>> coursesByTerm) {
            if(!((Activity)this.context).isFinishing()) {
                if(!MenuCache.isCacheEmpty()) {
                    BookstoreAlertManager.refreshCurrentTerm();
                }

            }
        }

        /**
         * Forwards the task's result to onCoursesLoaded on completion.
         */
        @Override
        protected void onPostExecute(Object result) {
            this.onCoursesLoaded((Map)result);
        }
    }
}
