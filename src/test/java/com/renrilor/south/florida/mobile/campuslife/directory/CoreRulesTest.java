/*
 * Checks three core rules through the static entry points their callers use. A plist config is
 * parsed and applied to ModuleConfig's settings. Notification read, unread and delete actions are
 * recorded through PushNotificationStateStore, and the test checks that they survive a reload of
 * its static maps. Names and passwords written with SecurePrefs are read back by AuthCredentials.
 */
package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.c.a.courses.AuthCredentials;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.NotificationAction;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the app core holds, through the entry points their callers use. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    /**
     * Holds four modules: HomeModule with one version, CoursesModule listing 1.0 and then 2.0,
     * NewsModule with only a 9.0 version, and LoginModule with no versions dict at all.
     */
    private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
            + "<key>HomeModule</key><dict><key>versions</key><dict><key>1.0</key><dict>"
            + "<key>designLayout</key><string>GridLayout</string></dict></dict></dict>"
            + "<key>CoursesModule</key><dict><key>versions</key><dict>"
            + "<key>1.0</key><dict><key>url</key><string>https://old.example.edu/courses</string></dict>"
            + "<key>2.0</key><dict><key>url</key><string>https://new.example.edu/courses</string></dict>"
            + "</dict></dict>"
            + "<key>NewsModule</key><dict><key>versions</key><dict><key>9.0</key><dict>"
            + "<key>url</key><string>https://news.example.edu</string></dict></dict></dict>"
            + "<key>LoginModule</key><dict><key>url</key><string>https://login.example.edu/auth</string></dict>"
            + "</dict></plist>";

    @Test
    public void moduleSettingsComeByNameAndLastListedVersion() {
        // applyConfig takes the parsed result and fills the static ModuleConfig settings that the
        // asserts below read, so the parse result alone is never checked.
        ConfigLoadTask.applyConfig(ConfigLoadTask.parseConfig(CONFIG));

        assertEquals("GridLayout", ModuleConfig.moduleSettings.getResource().getString("designLayout"));
        // With 1.0 listed before 2.0, the 2.0 URL is the one expected, so the entry chosen is the
        // last listed, which in this config is also the highest.
        assertEquals("https://new.example.edu/courses", ModuleConfig.calendarSettings.getResource().getString("url"));
        // a module without "versions" is read whole; one with no listed version has no settings
        assertEquals("https://login.example.edu/auth", ModuleConfig.autoLogoutSettings.getResource().getString("url"));
        // These settings get nothing from this config, so getResource gives null rather than an
        // empty dictionary.
        assertNull(ModuleConfig.userSettings.getResource());
        assertNull(ModuleConfig.mapSettings.getResource());
    }

    @Test
    public void notificationStatesOutliveTheLoadedMaps() {
        Context context = RuntimeEnvironment.getApplication();
        // One READ call marks both n-1 and n-2 as viewed.
        PushNotificationStateStore.applyNotificationAction(context, "Notification", NotificationAction.READ, "n-1", "n-2");
        // UNREAD takes n-2 back out of the viewed map, while n-1 from the same READ call stays.
        PushNotificationStateStore.applyNotificationAction(context, "Notification", NotificationAction.UNREAD, "n-2");
        // Deleting n-3 is expected to mark it viewed as well as deleted, though it was never read.
        PushNotificationStateStore.applyNotificationAction(context, "Notification", NotificationAction.DELETE, "n-3");

        // as a new process: the maps are read again from storage
        PushNotificationStateStore.viewedMapNotifications = null;
        // Both caches must be cleared, or one getter would hand back its in-memory map and the
        // reload from storage would go unchecked.
        PushNotificationStateStore.deletedMapNotifications = null;
        assertTrue(PushNotificationStateStore.getViewedMapNotifications(context).containsKey("n-1"));
        assertFalse(PushNotificationStateStore.getViewedMapNotifications(context).containsKey("n-2"));
        assertTrue(PushNotificationStateStore.getViewedMapNotifications(context).containsKey("n-3"));
        // Each deleted entry is keyed by the notification key and also carries that key as its
        // unique key.
        assertEquals("n-3", PushNotificationStateStore.getDeletedMapNotifications(context).get("n-3").getUniqueKey());
        assertFalse(PushNotificationStateStore.getDeletedMapNotifications(context).containsKey("n-1"));
    }

    @Test
    public void secureValuesRoundTripIntoCredentials() {
        SecurePrefs.writeSecureString("com.dub.app.auth_name", "jlee42");
        // The non-ASCII letter and the space check that encryption round-trips more than plain
        // ASCII.
        SecurePrefs.writeSecureString("com.dub.app.auth_password", "pässword 1");

        // The test expects AuthCredentials to decrypt the same two keys SecurePrefs wrote.
        AuthCredentials credentials = AuthCredentials.getInstance();
        assertEquals("jlee42", credentials.getName());
        assertEquals("pässword 1", credentials.getPassword());
        // kept encrypted, not as typed
        assertNotEquals("pässword 1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.dub.app.vanilla.secure_prefs", Context.MODE_PRIVATE)
                .getString("com.dub.app.auth_password", null));

        // Writing null removes the stored value, so a later read gives null rather than some
        // stored text.
        SecurePrefs.writeSecureString("com.dub.app.auth_password", null);
        assertNull(SecurePrefs.readSecureString("com.dub.app.auth_password"));
    }
}
