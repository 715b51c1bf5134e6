/*
 * Covers the push path from a received message to the shown notification and back into the app,
 * and token registration at start. Each message test builds the messaging service with an intent
 * holding the push extras and runs one command. The notification manager's shadow then exposes
 * what was posted. The tap test follows the notification's pending intent to the splash screen and
 * on to the notifications screen, with the uniqueId kept as an extra. The token test sets a static
 * field by reflection before the home screen starts, so the registration request carries that
 * token.
 */
package com.renrilor.south.florida.mobile.campuslife.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SplashScreen;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message becomes a notification whose tap opens the app's notifications; the token is registered. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void pushNotificationTapOpensNotifications() {
        app.startHome();
        Context context = RuntimeEnvironment.getApplication();
        Intent message = new Intent(context, FirebaseMessageService.class).putExtra("from", "campus")
                .putExtra("action", "n").putExtra("alert", "Snow closure today").putExtra("uniqueId", "n-3003");
        Robolectric.buildService(FirebaseMessageService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // endsWith, not equals, so the shown text may carry something before the alert.
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Snow closure today"));

        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        // The uniqueId n-3003 must come through into the tap intent under this key.
        assertEquals("n-3003", tap.getStringExtra("com.dub.app.vanilla.push_notification_unique_key"));
        // Starting the saved intent replays the tap: the splash screen's next activity is home,
        // whose next start must be the notifications screen.
        Activity home = app.startNext(app.<SplashScreen>start(tap));
        assertEquals(NotificationsScreen.class.getName(), app.nextStarted(home).getComponent().getClassName());
    }

    /** A push without a uniqueId still becomes a notification. */
    @Test
    public void pushWithoutUniqueIdShowsNotification() {
        app.startHome();
        Context context = RuntimeEnvironment.getApplication();
        Intent message = new Intent(context, FirebaseMessageService.class).putExtra("from", "campus")
                .putExtra("action", "n").putExtra("alert", "Library closes at six");
        Robolectric.buildService(FirebaseMessageService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification: a missing uniqueId neither drops the message nor posts it
        // twice.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void startRegistersIssuedToken() throws Exception {
        // the token Firebase issues on a device (the offline stand-in issues none)
        Field token = MessagingService.class.getDeclaredField("registrationToken");
        token.setAccessible(true);
        // The target is null because the field is static.
        token.set(null, "fcm-token-42");
        try {
            app.startHome();
        } finally {
            // Reset even when the start throws, since the static value would otherwise stay set
            // for other tests in the process.
            token.set(null, null);
        }

        List<String> bodies = app.server().getBodies("/notifications/push/register");
        assertEquals(1, bodies.size());
        JSONObject registration = new JSONObject(bodies.get(0)).getJSONObject("registration");
        assertEquals("fcm-token-42", registration.getString("deviceid"));
        assertEquals("android", registration.getString("platform"));
    }
}
