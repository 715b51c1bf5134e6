package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.text.TextUtils;
import android.util.Log;

import com.c.a.courses.Courses;
import com.campus.app.core.storage.PropertyStore;
import com.campus.app.modules.CoursesModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class FeedViewUtils {

    // Action short codes that belong to course content, ie: 'an', 'as', 'dr', etc
    private static List<String> SHORT_CODES = Arrays.asList(
            "an",
            "as",
            "g",
            "di",
            "dr"
    );

    /**
     * Finds the specified course entry for the given course key and section id
     */
    public static Courses.CourseEntry findCourse(String courseKey, String sectionId) {
        try {
            if (!CommonUtils.isBlank(courseKey) && !CommonUtils.isBlank(sectionId)) {
                Courses.CourseEntry[] courses = CoursesScreen.getSectionsForKey(courseKey);
                // Section ids are matched case-insensitively; the first matching entry wins and a
                // blank section id on an entry never matches.
                for (int i = 0; i < courses.length; i++) {
                    String currentSectionId = courses[i].getSectionId();
                    if (!CommonUtils.isBlank(currentSectionId) && currentSectionId.equalsIgnoreCase(sectionId)) {
                        return courses[i];
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the lookup, including an empty or failing section list, is logged
            // and the method falls through to return null.
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * Same lookup as findCourse, but against the given map instead of the course screen. A null
     * map throws outside the try, while a key missing from the map makes courses null and the
     * resulting exception is logged and null returned.
     */
    public static Courses.CourseEntry findCourseInMap(String courseKey, String sectionId, Map<String, TreeSet<Courses.CourseEntry>> map) {
        try {
            if (!CommonUtils.isBlank(courseKey) && !CommonUtils.isBlank(sectionId) && !map.isEmpty()) {
                TreeSet<Courses.CourseEntry> courses = map.get(courseKey);
                Iterator<Courses.CourseEntry> iterator = courses.iterator();
                while (iterator.hasNext()) {
                    Courses.CourseEntry course = iterator.next();
                    String currentSectionId = course.getSectionId();
                    if (!CommonUtils.isBlank(currentSectionId) && currentSectionId.equalsIgnoreCase(sectionId)) {
                        return course;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("FeedViewUtils", e.getMessage(), e);
        }
        return null;
    }

    /**
     * An action is displayable only when it is non-empty and is neither "n" nor "em", compared
     * without regard to case.
     */
    public static boolean hasDisplayableAction(Notification notification) {
        String action = notification.getAction();
        String emailAction = "n";
        String emailMessageAction = "em";
        return (!TextUtils.isEmpty(action)) && !emailAction.equalsIgnoreCase(action) && !emailMessageAction.equalsIgnoreCase(action);
    }

    /**
     * Checks that the given notification is associated to a course that is allowed through with the
     * given list of term keys. Performs this check by looking up the given course in the course
     * data model and checking any necessary permissions to should it should be visible.
     *
     * @param notification the target course to check
     * @param termKeys     list of term keys to search for the course in
     * @return <code>true</code> if the given notification is not a short code, or is associated to a
     * course of one of the given term keys and the necessary permissions are met
     */
    private static boolean isAllowed(Notification notification, List<String> termKeys) {
        // Term keys are tried in order and the first term that holds the course wins; with no
        // keys, course stays null.
        Courses.CourseEntry course = null;

        // Check to see if there's a corresponding course for the given notification.
        for (String termKey : termKeys) {
            course = findCourse(termKey, notification.getCourseId());
            if (course != null) {
                break;
            }
        }

        // Short codes must meet the necessary permissions to see them displayed.
        return !isShortCode(notification) || (course != null
                // Missing password is the equivalent of the user not being logged in right now
                && (!CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))))

                && ModuleConfig.hasModule(CoursesModule.moduleName, CoursesModule.rootVcName)
                && DirectoryItem.isModuleVisible("CoursesModule");
    }

    /**
     * Unlike isAllowed, the whole permission chain sits inside the parentheses, so a
     * non-short-code notification passes without any module check.
     */
    private static boolean isAllowedInMap(Notification notification, List<String> keys, Map<String, TreeSet<Courses.CourseEntry>> map) {
        Courses.CourseEntry course = null;

        // Check to see if there's a corresponding course for the given notification.
        for (String termKey : keys) {
            course = findCourseInMap(termKey, notification.getCourseId(), map);
            if (course != null) {
                break;
            }
        }

        // Short codes must meet the necessary permissions to see them displayed.
        return !isShortCode(notification) || (course != null && CommonUtil.isLoggedIn()
                && ModuleConfig.hasModule(CoursesModule.moduleName, CoursesModule.rootVcName)
                && DirectoryItem.isModuleVisible("CoursesModule"));
    }

    /**
     * Checks that the given notification is associated to a course that is allowed through by for
     * any course that is a member of the most current term to be displayed in the course screen.
     *
     * @param notification the target course notification to check
     * @return <code>true</code> if the given notification is associated to a course that the user
     * has access to and should be displayed properly
     */
    public static boolean isAllowedForMap(Notification notification, Map<String, TreeSet<Courses.CourseEntry>> map) {
        List<String> currentTermKeys = CoursesScreen.getCurrentTermKeys(map);
        return isAllowedInMap(notification, currentTermKeys, map);
    }

    /**
     * Checks that the given notification is associated to a course that is allowed through by looking up
     * the given course in the course data model and checking any necessary permissions to should
     * that it should be visible. Only the active term keys are searched.
     *
     * @param notification the target course notification to check
     * @return <code>true</code> if the given notification is associated to a course that the user
     * has access to and should be displayed properly
     */
    public static boolean isAllowedForScreen(Notification notification) {
        return isAllowed(notification, CoursesScreen.getActiveTermKeys());
    }

    /**
     * Evaluates the current notification and determines if it is one of the valid known {@link #SHORT_CODES}
     *
     * @param notification the target notification to evaluate
     * @return <code>true</code> if the current notification has short code
     */
    private static boolean isShortCode(Notification notification) {
        // Unlike hasDisplayableAction, this comparison is case-sensitive, so "AN" is not treated
        // as a short code.
        String action = notification.getAction();
        for (String shortCode : SHORT_CODES) {
            if (shortCode.equals(action)) {
                return true;
            }
        }
        return false;
    }
}
