package com.renrilor.south.florida.mobile.campuslife;

import android.content.Context;
import android.util.Log;

import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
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
import com.campus.app.modules.NativeModuleConfig;
import com.campus.app.modules.NewsModule;
import com.campus.app.modules.NotificationsModule;
import com.campus.app.modules.RateAppModule;
import com.campus.app.modules.RssFeedModuleConfig;
import com.campus.app.modules.SettingsModule;
import com.campus.app.modules.SportsNewsModule;
import com.campus.app.modules.StylesheetModule;
import com.campus.app.modules.VideosNewsModule;
import com.campus.app.modules.WebModuleConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.AppModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.OrientationConfigReader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The settings of every module of the loaded app config. ConfigLoadTask.applyConfig replaces them
 * all each time a config is applied; until then they are null and the entry lists are empty.
 */
public class ModuleConfig {

    public static DiningHallModule eventSettings;
    public static AdmissionsModule gradesSettings;
    public static EventsModule mainSettings;
    public static LoginModule autoLogoutSettings;
    public static CoursesModule calendarSettings;
    public static DirectoryModule campusSettings;
    public static NewsModule userSettings;
    public static InfoModule homeScreenSettings;
    public static NotificationsModule themeSettings;
    public static StylesheetModule loginSettings;
    public static MapsModule mapSettings;
    public static ImportantNumbersModule newsSettings;
    public static SettingsModule pollSettings;
    public static SportsNewsModule feedSettings;
    public static VideosNewsModule libraryFeedSettings;
    public static HomeModule moduleSettings;
    public static ImagesGalleryModule profileSettings;
    public static EnrollmentModule courseSettings;
    public static RateAppModule bookmarkSettings;
    public static FeedbackModule messageSettings;
    public static BursarModule searchSettings;
    public static DashboardModule notificationSettings;
    public static ChatModule defaultSettings;
    public static OrientationConfigReader directoryGroupSettings;

    /** WebModuleN entries. */
    public static final ArrayList<WebModuleConfig> pageEntries = new ArrayList<>();
    /** RSSFeedModuleN entries. */
    public static final ArrayList<RssFeedModuleConfig> tabEntries = new ArrayList<>();
    /** AppModuleN entries. */
    public static final ArrayList<AppModuleConfig> directoryEntries = new ArrayList<>();
    /** OrientationModuleN entries. */
    public static final ArrayList<OrientationConfig> directoryGroupEntries = new ArrayList<>();
    /** NativeModuleN entries, filled by common.ConfigLoader. */
    public static final ArrayList<NativeModuleConfig> frameEntries = new ArrayList<>();

    /**
     * Applies the stored config when no config is loaded yet, for example after the process was
     * restarted on a screen other than the splash screen. A stored config without the home module
     * is not applied.
     */
    public static void initializeSettings(Context context) {
        // The home module's settings serve as the mark that a config has been applied.
        if (moduleSettings != null) {
            return;
        }
        PlistDict config = ConfigLoadTask.parseConfig(PushNotificationStateStore.getStoredValueSafely("com.dub.app.config"));
        // Without the home module dictionary nothing is applied, and all settings stay null.
        if (config != null && config.getDict(HomeModule.moduleName) != null) {
            ConfigLoadTask.applyConfig(config);
        }
    }

    /**
     * True when the home module's module list holds the module, matched as findModule does.
     */
    public static boolean hasModule(String moduleName, String moduleType) {
        // A null list means the home module's "moduleList" is searched.
        return findModule(null, moduleName, moduleType) != null;
    }

    /**
     * Finds a module list record: first the one whose "moduleKey" is the name, else the first
     * record of the type that has no "moduleKey" (or any record of the type when the name is
     * blank). A null list means the home module's "moduleList".
     */
    public static PlistDict findModule(PlistDict[] modules, String moduleName, String moduleType) {
        if (modules == null) {
            PlistDict home = (moduleSettings == null) ? null : moduleSettings.getResource();
            modules = (home == null) ? null : home.getDictArray("moduleList");
        }
        if (modules == null) {
            return null;
        }
        // An exact "moduleKey" match wins, even over an unkeyed record of the type listed earlier.
        if (moduleName != null) {
            for (PlistDict record : modules) {
                if (moduleName.equals(record.getString("moduleKey"))) {
                    return record;
                }
            }
        }
        if (moduleType != null) {
            for (PlistDict record : modules) {
                // Take [{type Web, moduleKey A}, {type Web}]. With name "B" this returns the
                // second record; with name "" it returns the first.
                if ((CommonUtils.isBlank(moduleName) || record.getString("moduleKey") == null)
                        && moduleType.equals(record.getString("type"))) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * The settings dictionary of the module stored under the given key of the config (for example
     * "WebModule105"), taken from its "versions" dictionary when it has one (the last version
     * listed wins), or null.
     */
    public static PlistDict findModuleByType(String moduleType) {
        PlistDict home = (moduleSettings == null) ? null : moduleSettings.getRootResource();
        // The home dictionary must have a parent, because the module is looked up among its
        // siblings.
        if (home == null || CommonUtils.isBlank(moduleType) || home.root.getParentNode() == null) {
            return null;
        }
        // The home module dictionary sits directly in the config's root dictionary.
        PlistDict module = new PlistDict(home.root.getParentNode()).getDict(moduleType);
        if (module == null) {
            return null;
        }
        PlistDict versions = module.getDict("versions");
        if (versions == null) {
            return module;
        }
        // Keys are walked from last to first, so the last version that is a dictionary wins.
        // Entries that are not dictionaries are skipped.
        String[] keys = versions.getKeys();
        for (int i = keys.length - 1; i >= 0; i--) {
            PlistDict versioned = versions.getDict(keys[i]);
            if (versioned != null) {
                return versioned;
            }
        }
        // A "versions" dictionary holding no dictionary gives null, not the module itself.
        return null;
    }

    /** The enrollment module's settings, or null. */
    public static PlistDict getCourseSettings() {
        return (courseSettings == null) ? null : courseSettings.getResource();
    }

    /** The info module's settings (organization, sharing texts), or null. */
    public static PlistDict getHomeScreenSettings() {
        return (homeScreenSettings == null) ? null : homeScreenSettings.getResource();
    }

    /** The home module's "changeCampusFromHomeScreen" flag. */
    public static boolean isChangeCampusFromHomeScreenEnabled() {
        PlistDict home = (moduleSettings == null) ? null : moduleSettings.getResource();
        // Only the text "true", in any case, counts. A missing key or any other text gives false.
        return home != null && "true".equalsIgnoreCase(home.getString("changeCampusFromHomeScreen"));
    }

    /** The home module's "showLogoutButton" flag. */
    public static boolean isLogoutButtonEnabled() {
        PlistDict home = (moduleSettings == null) ? null : moduleSettings.getResource();
        return home != null && "true".equalsIgnoreCase(home.getString("showLogoutButton"));
    }

    /** The login module's "autoLogout" flag. */
    public static boolean isAutoLogoutEnabled() {
        PlistDict login = (autoLogoutSettings == null) ? null : autoLogoutSettings.getResource();
        return login != null && "true".equalsIgnoreCase(login.getString("autoLogout"));
    }

    /**
     * Copies a dictionary into a record: plain values (booleans included) as strings, dictionaries
     * as nested records and arrays as lists.
     */
    public static JsonRecord toJsonRecord(PlistDict dict) {
        // The record starts empty, so only pairs found below are set.
        JsonRecord record = new JsonRecord((Hashtable) null);
        String key = null;
        for (Node node = dict.root.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Whitespace text and comments between elements are skipped, so only element pairs
            // count.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if ("key".equals(node.getNodeName())) {
                // The key is held until its value element arrives. If two keys come in a row, the
                // second replaces the first.
                key = node.getTextContent();
            } else if (key != null) {
                Object value = toRecordValue(node);
                if (value instanceof JsonRecord) {
                    record.setRecord(key, (JsonRecord) value);
                } else if (value instanceof ObjectList) {
                    record.setList(key, (ObjectList) value);
                } else {
                    // Strings, numbers, dates and data are all stored as their element text.
                    record.setString(key, (String) value);
                }
                // The key is reset, so a value element with no key before it is dropped.
                key = null;
            }
        }
        return record;
    }

    private static Object toRecordValue(Node node) {
        String name = node.getNodeName();
        if ("dict".equals(name)) {
            return toJsonRecord(new PlistDict(node));
        }
        if ("array".equals(name)) {
            ObjectList list = new ObjectList();
            for (Node item = node.getFirstChild(); item != null; item = item.getNextSibling()) {
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    // Array items keep their order and may mix types.
                    list.add(toRecordValue(item));
                }
            }
            return list;
        }
        if ("true".equals(name) || "false".equals(name)) {
            // <true/> and <false/> have no text, so the element name itself is the value.
            return name;
        }
        return node.getTextContent();
    }

    /**
     * Turns a home module entry given as JSON (common.ConfigLoader) into a plist dictionary like
     * the entries of the config's "moduleList".
     */
    public static PlistDict toPlistDictionary(JsonObject json) {
        try {
            // A fresh document is made per call, and the dict becomes its root element.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Node dict = toPlistNode(document, json);
            document.appendChild(dict);
            return new PlistDict(dict);
        } catch (Exception e) {
            Log.i("CampusApp", "ModuleConfig.toPlistDictionary exception:" + Util.exceptionMessage(e));
            return null;
        }
    }

    private static Node toPlistNode(Document document, JsonElement element) {
        if (element.isJsonObject()) {
            Element dict = document.createElement("dict");
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                Element key = document.createElement("key");
                key.setTextContent(entry.getKey());
                dict.appendChild(key);
                // The value element must follow its key, because plist readers pair them by
                // sibling order.
                dict.appendChild(toPlistNode(document, entry.getValue()));
            }
            return dict;
        }
        if (element.isJsonArray()) {
            Element array = document.createElement("array");
            for (JsonElement item : (JsonArray) element) {
                array.appendChild(toPlistNode(document, item));
            }
            return array;
        }
        if (element.isJsonPrimitive() && ((JsonPrimitive) element).isBoolean()) {
            // Booleans become <true/> or <false/> elements, the form toRecordValue reads back as
            // "true" or "false".
            return document.createElement(element.getAsBoolean() ? "true" : "false");
        }
        // Numbers become <string> holding their text, so 3 becomes "3". JSON null gives an empty
        // <string/>.
        Element string = document.createElement("string");
        if (!element.isJsonNull()) {
            string.setTextContent(element.getAsString());
        }
        return string;
    }
}
