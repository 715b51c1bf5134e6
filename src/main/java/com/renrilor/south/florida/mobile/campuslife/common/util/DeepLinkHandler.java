/*
 * Holds the latest deep-link URI in static state and answers queries against it. handleIntent must
 * run first: it clears the parameter map and stores the intent's data URI when the action is VIEW.
 * Each query then checks hasValidUri, which needs the host to contain the host keyword.
 * getModuleFromUri maps the module query parameter to a directory item through resolveModule and
 * returns that item's tracker. For the chat module, resolveModule also copies the channel
 * parameter into the map that getParameter reads.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.content.Intent;
import android.net.Uri;

import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler of deep link.
 * 
 */
public class DeepLinkHandler {
	
	private static String HOST_KEYWORD = "dublabsapi";
    private static Uri currentUri;
    //Deeplinks can supply parameters
    private static Map<String, String> parameters = new HashMap<>();


    /**
     * Returns null when the URI is missing or invalid, when it has no module parameter, or when
     * the name maps to no item. For example, module=NewsModule looks up the item under
     * Analytics.NEWS and returns that item's own tracker.
     */
    public static String getModuleFromUri() {
        if(!hasValidUri()) {
            return null;
        }

        String query = currentUri.getQueryParameter("module");
        if(query == null) {
            return null;
        }

        DirectoryItem module = resolveModule(query);
        return (module == null) ? null : module.getTracker();
    }

    public static String getQueryParam(String param){
        if (!hasValidUri()){
            return null;
        }
        return currentUri.getQueryParameter(param);
    }

    public static void handleIntent(Intent intent) {

        // This is cleared before the null check, so even a null intent drops the previous link's
        // parameters. The stored URI is not reset here, so a non-VIEW intent or one without data
        // keeps the earlier URI.
        parameters.clear();

        if (null == intent) {
            return;
        }

        Uri uri = intent.getData();
        if ("android.intent.action.VIEW".equals(intent.getAction())
                && uri != null) {
            currentUri = uri;
        }
    }

    public static String getParameter(String key) {
        if (null == parameters) return null;
        return parameters.get(key);
    }

    /**
     *
     * @param moduleName - The key name in the module constructor
     * @return - The module for the key name, or null.
     */
    private static DirectoryItem resolveModule(String moduleName) {
        DirectoryItem ask = null;
        String module = null;
        if (moduleName.equals("BursarModule")) {
            module = Analytics.BURSAR;
        } else if (moduleName.equals("CoursesModule")) {
            module = Analytics.COURSES;
        } else if (moduleName.equals("EnrollmentModule")) {
            module = "Course Registration";
        } else if (moduleName.equals("DashboardModule")) {
            module = "Dashboard";
        } else if (moduleName.equals("DiningHallModule")) {
            module = Analytics.DINING;
        } else if (moduleName.equals("NotificationsModule")) {
            module = Analytics.NOTIFICATIONS;
        } else if (moduleName.equals("AdmissionsModule")) {
            module = Analytics.ADMISSIONS;
        } else if (moduleName.equals("EventsModule")) {
            module = Analytics.EVENTS;
        } else if (moduleName.equals("MapsModule")) {
            module = Analytics.MAPS;
        } else if (moduleName.equals("ImportantNumbersModule")) {
            module = Analytics.IMPORTANT_NUMBERS;
        } else if (moduleName.equals("NewsModule")) {
            module = Analytics.NEWS;
        } else if (moduleName.equals("VideosModule")) {
            module = Analytics.VIDEOS;
        } else if (moduleName.equals("SportsModule")) {
            module = Analytics.SPORTS;
        } else if (moduleName.equals("DirectoryModule")) {
            module = Analytics.DIRECTORY;
        } else if (moduleName.equals("WebModule105")) {
            module = Analytics.WEB_MODULE_105;
        } else if (moduleName.equals("WebModule106")) {
            module = Analytics.WEB_MODULE_106;
        } else if (moduleName.equals("WebModule107")) {
            module = Analytics.WEB_MODULE_107;
        } else if (moduleName.equals("WebModule108")) {
            module = Analytics.WEB_MODULE_108;
        } else if (moduleName.equals("ChatModule")) {
            // The chat module is looked up by its own name rather than a mapped key. It returns
            // early so the channel parameter can be stored, and a blank channel stores nothing.
            ask = HomeModuleManager.findDirectoryModule("ChatModule");
            // the chat module takes its channel from the link
            String channelId = getQueryParam("channel");
            if(!CommonUtils.isBlank(channelId)){
                parameters.put("channel",channelId);
            }
            return ask;
        }

        // An unrecognized name leaves module null, so no lookup happens and null is returned.
        if(null != module){
            ask = HomeModuleManager.findDirectoryModule(module);
        }
        return ask;
    }

    /**
     * Clears the stored URI.
     */
    public static void clearUri() {
        currentUri = null;
    }

    public static void clearParameters(){
        if (parameters == null) return;
        parameters.clear();
    }

    /**
     * Returns if the current uri is valid or not.
     *
     * URI is valid if its host contains the host keyword.
     *
     * @return True if the current uri is valid, False otherwise.
     */
    public static boolean hasValidUri() {
        // A missing URI or host counts as invalid. The match is a substring test, so any host that
        // contains the keyword anywhere passes.
        return currentUri != null && currentUri.getHost() != null && currentUri.getHost().contains(HOST_KEYWORD);
    }

}
