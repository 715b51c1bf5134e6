/*
 * Static helpers that route runtime-permission requests and launch the phone dialer, an email
 * chooser or an SMS app through intents. When PushNotificationStateStore.sideBarActivity is set,
 * the permission methods register the given object on the event bus and send the request through
 * that activity. unregisterFor undoes that registration under the same condition. The launch
 * methods take any Context, build the intent from the given address, and turn null fields into
 * empty strings.
 */
package com.renrilor.south.florida.mobile.campuslife.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class IntentHelper {

    public static void unregisterActivity(final Activity activity) {
        IntentHelper.unregisterFor(activity, activity);
    }

    public static void unregisterFor(final Activity activity, final Object obj) {
        // Unregisters only when sideBarActivity is set, which is the same condition under which
        // requestPermissionFor registered the object.
        if (PushNotificationStateStore.sideBarActivity != null) {
            EventBusHelper.unregisterEventBus(obj);
        }
    }

    public static void requestPermission(final Activity activity, final String permission, final int requestId) {
        IntentHelper.requestPermissionFor(activity, permission, requestId, activity);
    }

    public static void requestPermissionFor(final Activity activity, final String permission, final int requestId, final Object obj) {
        if (PushNotificationStateStore.sideBarActivity != null) {
            EventBusHelper.registerEventBus(obj);
        }
        // ActivityCompat delivers the permission result to the activity that made the request.
        // When a side-bar activity is present, the result therefore goes to it instead of the
        // caller; obj was registered on the event bus just before.
        final Activity cxt = (PushNotificationStateStore.sideBarActivity != null) ? PushNotificationStateStore.sideBarActivity : activity;
        ActivityCompat.requestPermissions(cxt, new String[] { permission }, requestId);
    }

    public static void requestPermissions(final Activity activity, final String[] permission, final int requestId) {
        if (PushNotificationStateStore.sideBarActivity != null) {
            EventBusHelper.registerEventBus(activity);
        }
        // Routes the request the same way as requestPermissionFor, but registers the activity
        // itself and sends all given permissions in one request under one requestId.
        final Activity cxt = (PushNotificationStateStore.sideBarActivity != null) ? PushNotificationStateStore.sideBarActivity : activity;
        ActivityCompat.requestPermissions(cxt, permission, requestId);
    }

    public static void dialPhone(final Context context, final String phone) {
        // Without CALL_PHONE granted the method returns silently; it neither dials nor asks for
        // the permission.
        final int hasPermissions = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        if (hasPermissions == PackageManager.PERMISSION_GRANTED) {
            final Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phone));
            // NEW_TASK lets the call start from a non-activity Context such as a service or the
            // application.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checks that some app accepts ACTION_CALL before starting it, because startActivity
            // throws ActivityNotFoundException when nothing handles the intent.
            if (Util.canHandleIntent(context, callIntent)) {
                context.startActivity(callIntent);
            } else {
                final String alert = context.getString(R.string.no_app_found_msg);
                // Drops the last character of the string resource and appends a colon and space,
                // so a 12-character message shows as its first 11 characters followed by ": ". An
                // empty resource shows no toast.
                if (alert.length() > 0) {
                    Toast.makeText(context, alert.substring(0, alert.length() - 1) + ": ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static void composeEmail(final Context context, final String to, final String subj) {
        composeEmailWithBody(context, to, subj, null);
    }

    public static void composeEmailWithBody(final Context context, final String to, final String subj, final CharSequence msg) {
        final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.addCategory("android.intent.category.DEFAULT");
        // A null recipient, subject or body becomes an empty string, so the mail app gets a bare
        // mailto: address and empty extras rather than missing ones.
        sendIntent.setData(Uri.parse("mailto:" + (to == null ? "" : to)));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subj == null ? "" : subj);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg == null ? "" : msg);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.send_email)));
    }

    public static void composeSms(final Context context, final String to, final String msg, final String stream) {
        final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:" + (to == null ? "" : to)));
        // sms_body carries the message text for SMS apps; a null message becomes empty.
        sendIntent.putExtra("sms_body", msg == null ? "" : msg);
        if (stream != null) {
            // The stream extra is added only when given, and it is passed as a String.
            sendIntent.putExtra(Intent.EXTRA_STREAM, stream);
        }
        // resolveActivity returns null when no app handles smsto. In that case nothing is launched
        // and the caller gets no feedback.
        if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(sendIntent);
        }
    }

}
