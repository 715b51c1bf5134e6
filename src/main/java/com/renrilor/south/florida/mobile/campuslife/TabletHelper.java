/*
 * Decides whether the device gets the tablet UI and, when it does, swaps phone-screen intents for
 * their tablet activities. redirectIntent and isDetailScreen both do substring searches in an
 * Intent's string form: the first against the tabletScreens keys, the second against the
 * screenNames list. One shared instance counts open screens through acquire and release. It
 * notifies the statically registered sidebar on each acquire and when the count falls back to
 * zero, so nothing is notified until setSideBar has supplied a sidebar.
 */
package com.renrilor.south.florida.mobile.campuslife;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletActionNotificationScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletAdmissionsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletDashboardScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletDiningHallScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletDirectoryScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletDubChannelScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletEnrollmentScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletImportantNosScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletMapsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletRssFeedScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSportsNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletVideosNewsScreen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TabletHelper {

    //TODO it is better to reference either the class itself or a fully qualified string to protect against
    // a bug from changing package path names or class names
    private static final Map<String, Class> tabletScreens;

    /**
     * Names checked by isDetailScreen. A match anywhere in the intent string counts, so a short
     * name such as SettingsScreen also matches any longer name that contains it.
     */
    private static final String[] screenNames = {"NotificationDetailScreen",
            "CourseAnnouncementDetailScreen",
            "ImportantNoDetailScreen",
            "LoginScreen",
            "CoursesAssignmentsDetailScreen",
            "InfoScreen",
            "SettingsScreen",
            "NewsDetailScreen",
            "DirectoryDetailScreen",
            "ModuleManagementScreen",
            "ModuleManagementDetailScreen",
            "BuildingDetailScreen",
            "EventDetailActivity",
            "CampusScreen",
            "RssFeedDetailScreen",
            "AdmissionsTeamDetailScreen",
            "CoursesAnnouncementsScreen",
            "TabletNewsWebScreen",
            "TabletVideosWebScreen",
            "EnrollmentSearchScreen",
            "SearchSelectorScreen",
            "TabletCoReqClassesScreen",
            "SwapScreen",
            "CoursesGradesScreen",
            "CoursesAssignmentsScreen",
            "CoursesDiscussionsScreen",
            "CoursesThreadedDiscussionsScreen",
            "ThreadDiscussionScreen",
            "PostThreadDiscussionScreen",
            "PostThreadDiscussionDetailScreen",
            "NotificationManagementScreen",
            "TabletSmallWebViewScreen"};

    static {
        // Keys include the "ui." package segment so that, for example, "ui.NewsScreen" is not
        // found in an intent for ui.SportsNewsScreen; values are the tablet activities launched
        // instead.
        Map map = new HashMap<String, Class>();
        map.put("ui.CoursesScreen", TabletCoursesScreen.class);
        map.put("ui.NewsScreen", TabletNewsScreen.class);
        map.put("ui.SportsNewsScreen",TabletSportsNewsScreen.class);
        map.put("ui.VideosNewsScreen",TabletVideosNewsScreen.class);
        map.put("ui.ImportantNosScreen", TabletImportantNosScreen.class);
        map.put("ui.MapsScreen", TabletMapsScreen.class);
        map.put("ui.DirectoryScreen", TabletDirectoryScreen.class);
        map.put("ui.DiningHallScreen", TabletDiningHallScreen.class);
        map.put("ui.AdmissionsScreen", TabletAdmissionsScreen.class);
        map.put("ui.RssFeedScreen", TabletRssFeedScreen.class);
        map.put("ui.EnrollmentScreen", TabletEnrollmentScreen.class);
        map.put("ui.DashboardScreen", TabletDashboardScreen.class);
        map.put("ui.NotificationsScreen", TabletActionNotificationScreen.class);
        map.put("ui.DubChannelActivity", TabletDubChannelScreen.class);
        // Read-only, so the mapping cannot change after class load.
        tabletScreens = Collections.unmodifiableMap(map);
    }

    private static TabletHelper instance;

    /**
     * Static and possibly null until setSideBar runs; acquire and release skip it while null.
     */
    private static TabletSideBarActivity sideBar;

    /**
     * Count of acquire calls not yet matched by release; release never leaves it below zero.
     */
    private int openCount;

    /**
     * Converts dp to px as it relates to the display's density
     *
     * @param dp the dp value to convert to pixels
     */
    public static int dpToPx(float dp,Context context){
        // Multiplies dp by the display density, and the cast truncates: 10dp at density 1.5 gives
        // 15px, and 1dp gives 1px rather than 1.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,context.getResources().getDisplayMetrics());
    }
    //Redirect the user to the correct screen
    public static Intent redirectIntent( Context context, Intent intent){
        Log.d("campustest",intent.toString());
        // Each key found produces a new explicit intent to the mapped tablet class carrying the
        // original extras, e.g. ui.MapsScreen becomes TabletMapsScreen. Because intent is
        // reassigned, later keys are tested against the replacement. With no match, the caller's
        // intent comes back unchanged.
        for(String name : tabletScreens.keySet()){
            if(intent.toString().contains(name)){
                Intent retent = null;
               Bundle extras = intent.getExtras();
                retent = new Intent(context, tabletScreens.get(name));
               retent.putExtras(intent);
                intent = retent;
           }
       }

        return intent;
    }
    /**
     * Created on the first call and reused after that, so openCount is one process-wide counter.
     */
    public static TabletHelper getInstance(){
        if(instance == null){
            instance = new TabletHelper();
        }
        return instance;
    }

    public static void setSideBar(TabletSideBarActivity sideBar) {
        TabletHelper.sideBar = sideBar;
    }

    public static boolean isTablet(Context context){
        // Masking screenLayout isolates the size class; 4 is xlarge, and any larger class is
        // treated the same way.
        boolean xlarge = ((context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=  4);
        boolean large = ((context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // 1200px at density 2.0 is 600dp and qualifies, while 1080px at 2.0 is 540dp and fails
        // even on a large layout. widthPixels follows the current rotation, so the result can
        // differ between portrait and landscape.
        float widthInDP = metrics.widthPixels / metrics.density;
        // a large or bigger screen that is at least 600dp wide
        return ((large || xlarge) && (widthInDP >= 600));

    }
    public static boolean isDetailScreen(Intent intent){
        // Returns true on the first name found; returns false only after every name has been
        // checked.
        String inten = intent.toString();
        for(int i = 0;i<screenNames.length;i++){
            if(inten.contains(screenNames[i])){
                return true;
            }
        }
        return false;
    }
    public static TabletSideBarActivity getSideBar() {
        return sideBar;
    }

    public static boolean hasTelephony(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isPhone = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if(isPhone){
            return true;
        }
        return false;
    }

    public boolean hasOpenScreens(){
        return openCount > 0;
    }

    public void acquire() {
        // After the increment the count is positive, so the sidebar is prompted on every acquire,
        // not only the first.
        openCount++;
        if (openCount > 0 && sideBar != null){
            sideBar.shouldShowUpdatePrompt();
        }
    }

    public void release() {
        // Pair each release with an earlier acquire. For example, two acquires then two releases
        // reopen the current activity only after the second release. A surplus release at zero is
        // clamped and still triggers the reopen.
        openCount--;
        if (openCount < 1) {
            openCount = 0; //just in case

            if (sideBar != null) sideBar.reopenCurrentActivity();
        }
    }
}
