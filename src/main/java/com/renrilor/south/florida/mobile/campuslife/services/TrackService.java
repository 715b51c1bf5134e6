/*
 * Started by the daily alarm that SetupAlarm schedules. For a logged-in user it flushes queued
 * analytics events and records the flush time, which computeTrackDelay reads to time the next run;
 * it then stops itself.
 */
package com.renrilor.south.florida.mobile.campuslife.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.AuthCredentials;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.c.a.util.CommonUtils;

public class TrackService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            Log.e(" TrackService ", " running daily Task  " );

            if (CommonUtil.isLoggedIn()){
                final AuthCredentials creds = AuthCredentials.getInstance();
                // Restores the user name from secure preferences when it is blank, before the
                // events are flushed.
                if (CommonUtils.isBlank(creds.getName())) {
                    creds.setName(SecurePrefs.readSecureString("com.dub.app.auth_name"));
                }

                Analytics.flushEvents(null, null, true);
                // Saved only after a flush while logged in. Logged-out runs leave the old
                // timestamp, so the next schedule still counts from the last actual flush.
                PushNotificationStateStore.saveSecureValue("com.dub.app.flush_track_timestamp", Long.toString(System.currentTimeMillis()));
            }

        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

        // Stops the service on every path, including after a caught exception, because all the
        // work is done inline in this call.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
