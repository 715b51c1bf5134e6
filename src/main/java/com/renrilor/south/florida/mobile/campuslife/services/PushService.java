/*
 * Keeps two alarms in AlarmManager, a periodic pull alarm for PushService and a daily alarm for
 * TrackService, driven by broadcasts to the nested SetupAlarm receiver. Boot, package-replace and
 * the setup action schedule both alarms. The disable and enable actions flip a pull-status entry
 * in the push_service preferences and then cancel or reschedule the pull alarm. The daily alarm's
 * first run is timed from the flush timestamp that TrackService saves after each flush, so the two
 * services share that stored value.
 */
package com.renrilor.south.florida.mobile.campuslife.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.c.a.util.CommonUtils;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void savePushPreference( Context ctx, String key, String value )
    {
        // Writes to the same preferences file that enablePull and disablePull use for the pull
        // status. apply() updates memory at once and writes to disk asynchronously.
        SharedPreferences uniq = ctx.getSharedPreferences( "com.dub.app.vanilla.push_service", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = uniq.edit();
        editor.putString( key, value );
        editor.apply();
    }

    /**
     * Turns system and app broadcast actions into alarm scheduling. Each onReceive call runs the
     * matching method synchronously, and any exception is printed and swallowed.
     */
    public static class SetupAlarm extends BroadcastReceiver {

        public static String setupAlarmAction = "com.renrilor.south.florida.mobile.campuslife.directory.services.SetupAlarm";
        public static String disableAlarmAction = "com.renrilor.south.florida.mobile.campuslife.directory.services.DisableAlarm";
        public static String enableAlarmAction = "com.renrilor.south.florida.mobile.campuslife.directory.services.EnableAlarm";
        public static String cancelAlarmAction = "com.renrilor.south.florida.mobile.campuslife.directory.services.CancelAlarm";
        /**
         * 1000 * 60 * 10 = 600,000 ms, used as both the first delay and the repeat period of the
         * pull alarm.
         */
        private static int alarmIntervalMs = 1000 * 60 * 10;
        /**
         * 86,400,000 ms, which fits in an int. It is the daily alarm's period and the upper bound
         * of computeTrackDelay.
         */
        private static int oneDayMs = 1000 * 60 * 60 * 24;

        /**
         * Returns how long to wait before the first daily track run, measured from the last saved
         * flush timestamp. A flush saved 2 hours ago gives 86,400,000 - 7,200,000 = 79,200,000 ms
         * (22 hours), and one saved 30 hours ago gives 180,000 ms (3 minutes). With no saved
         * value, it stores the current time and keeps the 24-hour default.
         */
        private long computeTrackDelay() {

            long delayInMs = oneDayMs;

            try {
                String track_timestamp = PushNotificationStateStore.getStoredValue("com.dub.app.flush_track_timestamp");
                if (CommonUtils.isBlank(track_timestamp)) {
                    // mark the timestamp on first launch
                    PushNotificationStateStore.saveSecureValue("com.dub.app.flush_track_timestamp", Long.toString(System.currentTimeMillis()));
                } else {
                    // A stored value that does not parse as a long throws into the catch below,
                    // which leaves the 24-hour default.
                    long timestamp = Long.parseLong(track_timestamp);
                    if (timestamp < System.currentTimeMillis() - oneDayMs) {
                        delayInMs = 1000 * 60 * 3; // if it's been more than a day since track push, send it in 3 mins
                    } else {
                        // otherwise, compute next run time based on last push time stamp.
                        delayInMs = oneDayMs - (System.currentTimeMillis() - timestamp);
                    }
                }
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }

            // A timestamp in the future gives a remaining time over 24 hours, so the delay falls
            // back to 24 hours instead of waiting longer.
            return delayInMs < 0 || delayInMs > oneDayMs ? oneDayMs : delayInMs; //default to 24 hr delay
        }

        /**
         * Returns true for every context, so scheduleAlarms sets the pull alarm on every call.
         */
        private static boolean isAlarmEnabled( Context context )
        {
            return true;
        }

        private void scheduleAlarms( Context context )
        {
            try {
                if ( isAlarmEnabled( context ) ) {
                    // Use an AlarmManager to check for updates every 10 minutes
                    AlarmManager mgr = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
                    PendingIntent pi = getPushServiceIntent(context);
                    // setRepeating with a PendingIntent equal to one already scheduled replaces
                    // that alarm, so repeated boot or setup broadcasts do not stack alarms. The
                    // first firing comes one interval from now.
                    mgr.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmIntervalMs,
                            alarmIntervalMs, pi );
                }

                // Use an AlarmManager to track user every 24 hours
                AlarmManager trackMgr = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

                Intent trackIntent = new Intent(context, TrackService.class);
                // Uses request code 0 and flags 0, as getPushServiceIntent does. The two
                // PendingIntents stay distinct because their intents target different service
                // classes.
                PendingIntent trackPi = PendingIntent.getService(context, 0, trackIntent, 0);
                long trackMs = computeTrackDelay();
                // The first run waits the computed delay; later runs repeat every 24 hours from
                // there.
                trackMgr.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + trackMs,
                        oneDayMs, trackPi );

            } catch (Exception ex) {
                // One catch covers both alarms, so an exception while setting the pull alarm also
                // skips the track alarm.
                ThrowableExtension.printStackTrace(ex);
            }
        }

        private PendingIntent getPushServiceIntent( Context context )
        {
            Intent i = new Intent( context, PushService.class );
            // The intent is built the same way on every call, so the PendingIntent returned
            // matches the one scheduled earlier; this is what lets disablePull cancel it.
            return PendingIntent.getService( context, 0, i, 0 );
        }

        private void enablePull( Context context )
        {
            SharedPreferences uniq = context.getSharedPreferences( "com.dub.app.vanilla.push_service", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = uniq.edit();
            // Putting a null string removes the key, so after enabling, the pull-status entry is
            // absent rather than holding a value.
            editor.putString( "com.dub.app.vanilla.pull_status", null );
            editor.apply();
            // Reschedules both the pull alarm and the track alarm, not only the one disablePull
            // cancelled.
            scheduleAlarms( context );
        }

        private void disablePull( Context context )
        {
            SharedPreferences uniq = context.getSharedPreferences( "com.dub.app.vanilla.push_service", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = uniq.edit();
            // Stored as the string "false"; enablePull removes it again.
            editor.putString( "com.dub.app.vanilla.pull_status", "false" );
            editor.apply();

            // Cancel the periodic push service alarm
            AlarmManager mgr = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
            PendingIntent pi = getPushServiceIntent(context);
            // Only the pull alarm is cancelled; the daily track alarm keeps running.
            mgr.cancel( pi );
        }

        private void onCancelAlarm( Context context )
        {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                // Logs every received action at error level, including actions that match no
                // branch.
                Log.e("SetupAlarm ", " BroadcastReceiver " + action);
                // Boot and package-replace come from the system and setupAlarmAction from the app;
                // all four reschedule both alarms. The three later app actions use case-sensitive
                // equals. A null action matches no branch, because both comparisons return false
                // for null.
                if (
                        Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase( action ) ||
                                setupAlarmAction.equalsIgnoreCase( action ) ||
                                Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase( action ) ||
                                Intent.ACTION_PACKAGE_REPLACED.equalsIgnoreCase( action ) )
                {
                    scheduleAlarms( context );

                    // After an app update with no stored app version, the version is seeded with
                    // "0.0".
                    if ( ( Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase( action ) || Intent.ACTION_PACKAGE_REPLACED.equalsIgnoreCase( action ) ) &&
                            CommonUtils.isBlank( CommonUtil.getAppVersion() ) )
                    {
                        CommonUtil.setAppVersion("0.0");
                    }
                }
                else if ( disableAlarmAction.equals( action ) )
                    disablePull( context );
                else if ( enableAlarmAction.equals( action ) )
                    enablePull( context );
                else if ( cancelAlarmAction.equals( action ) )
                    onCancelAlarm( context );
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace( ex );
            }
        }
    }
}
