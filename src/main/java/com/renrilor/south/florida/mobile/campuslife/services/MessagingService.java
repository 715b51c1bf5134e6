/*
 * Obtains the FCM registration token and registers or unregisters this device with the backend
 * push endpoint. enqueueRegistration schedules this JobIntentService; its onHandleWork fetches the
 * token on the worker thread, caches it in the static registrationToken and posts a
 * PushTokenChangedEvent. registerToken sends the cached token to the server through a
 * RegisterTask, but when no token is cached it only enqueues a fetch, so the server call needs a
 * later registerToken once the token exists. resetRegistration clears the cache first, forcing a
 * new fetch. getDeviceId and its helpers derive a device identifier, falling back step by step to
 * the Firebase instance token.
 */
package com.renrilor.south.florida.mobile.campuslife.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.campus.app.AppConfig;
import com.campus.app.core.AppContext;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.PushTokenChangedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Handle device service registration
 */
public class MessagingService extends JobIntentService {
    /**
     * Guards the recheck-and-enqueue step in enqueueRegistration.
     */
    private static final Object lock = new Object();
    /**
     * Set while a RegisterTask is sending, so overlapping tasks return without making a request.
     * It is shared by all tasks.
     */
    private static final AtomicBoolean registering = new AtomicBoolean(false);
    /**
     * Token from the last successful fetch. It is null before the first fetch and after
     * resetRegistration. It is written on the job worker thread and read from any thread.
     */
    private static String registrationToken;

    /**
     * Get the registration token
     *
     * @return registration token or null
     */
    public static String getRegistrationToken() {
        return registrationToken;
    }

    /**
     * Get the device ID as a string.
     * <p>
     * When called on the main thread the lookup is run through an executor and awaited.
     * <p>
     * If no device ID is available, the default device token is returned.
     *
     * @return device-specific ID
     */
    public static String getDeviceId(final Context context) {
        String deviceId;

        // On the main thread the lookup runs through a TaskExecutor and the caller blocks on its
        // result. Any failure there yields null and so falls through to the token fallback below.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // Run the lookup off the main thread and wait for its result
            try {
                Callable<String> task = new Callable<String>() {
                    @Override
                    public String call() {
                        return resolveDeviceId(context);
                    }

                    public String resolveDeviceId(Context context) {
                        return getDeviceIdInternal(context);
                    }
                };

                TaskExecutor executor = new TaskExecutor();
                deviceId = (String) executor.submit(task).get();
            } catch (Exception ex) {
                Log.e("CampusApp", "MessagingService.getDeviceId, future exception:" + Util.exceptionMessage(ex));
                deviceId = null;
            }
        } else {
            deviceId = getDeviceIdInternal(context);
        }

        // Last resort: the Firebase instance token, which is itself null until one has been
        // generated.
        if (deviceId == null) {
            deviceId = InstanceIDService.getToken();
        }

        return deviceId;
    }

    /**
     * Job body: fetches a token scoped to the app's sender id. On failure the exception is
     * printed, the cached value stays as it was, and no event is posted.
     */
    private void fetchRegistrationToken(Intent intent) {
        try {
            // Runs on the JobIntentService worker thread because getToken blocks; subscribers
            // learn of the new token through the posted PushTokenChangedEvent event.
            registrationToken = FirebaseInstanceId.getInstance().getToken(getString(R.string.PUSH_SENDER_ID), "FCM");
            EventBus.getDefault().post(new PushTokenChangedEvent());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null id means no token is cached yet, so this starts a fetch instead of registering.
     * Otherwise it runs a RegisterTask on the shared ProgressTask pool.
     */
    private static void sendRegistration(String registrationId, final boolean anonymous) {
        if (registrationId == null) {
            enqueueRegistration();
        } else {
            new RegisterTask(registrationId, anonymous).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Register the push token with the server.
     *
     * @param anonymous if should be registered without the user name
     */
    public static void registerToken(boolean anonymous) {
        sendRegistration(MessagingService.getRegistrationToken(), anonymous);
    }

    /**
     * Clear the cached token and enqueue a new registration.
     */
    public static void resetRegistration() {
        // Clearing the token first is what lets enqueueRegistration pass its null checks and
        // schedule a fetch.
        registrationToken = null;
        enqueueRegistration();
    }

    /**
     * Resolution order: ANDROID_ID read as a long and formatted in decimal, then
     * getLegacyDeviceId, then the Firebase token. A throwing legacy lookup is logged and treated
     * as null.
     */
    private static String getDeviceIdInternal(Context context) {
        String deviceId;

        try {
            deviceId = String.format("%d", Settings.Secure.getLong(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Settings.SettingNotFoundException ex) {
            Log.i("CampusApp", "MessagingService.getDeviceIdInternal SettingNotFoundException:" + Util.exceptionMessage(ex));
            deviceId = null;
        }

        if (deviceId == null) {
            // Fall back to the original logic.
            try {
                deviceId = getLegacyDeviceId(context);
            } catch (Exception ex) {
                Log.i("CampusApp", "MessagingService.getDeviceIdInternal getDeviceIdLegacy exception:" + Util.exceptionMessage(ex));
            }
        }

        if (deviceId == null) {
            deviceId = InstanceIDService.getToken();
        }

        return deviceId;
    }

    /**
     * Schedules a token fetch only when none is cached. The check is repeated under the lock, so a
     * token stored between the first check and taking the lock stops the enqueue. JobIntentService
     * requires every enqueue of this class to pass the same job id.
     */
    public static void enqueueRegistration() {
        // Checked before and after taking the lock
        if (registrationToken == null) {
            synchronized (MessagingService.lock) {
                if (MessagingService.registrationToken == null) {
                    try {
                        Intent intent = new Intent(AppContext.appContext, MessagingService.class);
                        MessagingService.enqueueWork(AppContext.appContext,
                                MessagingService.class,
                                4653,
                                intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Get a device identifier that will be consistent for the same app and device across restarts of the app.
     * <p>
     * Attempts to use the TelephonyManager.getDeviceId.
     * Will also use ANDROID_ID.
     * Failing that, will use the device serial number.
     * <p>
     * If all data points are null then the Firebase installation instance token should be used.
     *
     * @param context calling context
     * @return a device identifier or null if no sufficiently unique identifier is available
     */
    private static String getLegacyDeviceId(Context context) {
        String type;
        TelephonyManager telephonyManager;
        String deviceId;
        String hashValue = null;

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony id is read only when READ_PHONE_STATE is granted. Without the permission
        // this source is skipped instead of throwing.
        if (telephonyManager != null && android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            deviceId = telephonyManager.getDeviceId();
        else
            deviceId = null;
        // Each source gets a two-character prefix: 01 for the telephony id, 02 for ANDROID_ID and
        // 03 for the serial. Equal raw values from different sources therefore give different ids;
        // an ANDROID_ID of abc, for example, gives 02abc.
        if (deviceId != null) {
            type = "01";
            hashValue = type + deviceId;
        }

        if (hashValue == null) {
            deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId != null) {
                type = "02";
                hashValue = type + deviceId;
            }
        }

        // A Build.SERIAL of unknown is excluded, so that placeholder never becomes an id; if every
        // source fails, the result is null.
        if ((hashValue == null) && !"unknown".equals(Build.SERIAL))
            hashValue = "03" + Build.SERIAL;

        return hashValue;
    }

    /**
     * Unregister a device.
     * <p>
     * Asks the backend to unregister the current trackingId.
     */
    public static void unregisterDevice() {
        // Unregisters by tracking id rather than by token, so it does not depend on a cached
        // registration token.
        ProgressTask task = new UnregisterTask(CommonUtil.getTrackingId());
        task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Registers non-anonymously, so the stored user name is sent when the user is logged in.
     */
    public static void registerWithDefaults() {
        registerToken(false);
    }

    /**
     * Runs on the JobIntentService worker thread once for each enqueued job.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        fetchRegistrationToken(intent);
    }

    /**
     * Background task that posts one registration request, carrying the token handed over by
     * sendRegistration as its deviceid value.
     */
    private static class RegisterTask extends ProgressTask {
        private String deviceId;
        private boolean anonymous;

        RegisterTask(String deviceId, boolean anonymous) {
            this.deviceId = deviceId;
            this.anonymous = anonymous;
        }

        /**
         * Builds the body as a single registration table with deviceid, username, platform and
         * trackingId. The user name is empty when the task is anonymous or the user is logged out.
         * A null name becomes the empty string because Hashtable rejects null values.
         */
        private JsonRecord buildRegistrationBody(String deviceId) {
            String username;
            if (anonymous || !CommonUtil.isLoggedIn()) {
                username = null;
            } else {
                username = SecurePrefs.readSecureString("com.dub.app.auth_name");
            }
            Map<String, String> rowMap = new Hashtable<>(4);
            rowMap.put("deviceid", deviceId);
            rowMap.put("username", username == null ? "" : username);
            rowMap.put("platform", "android");
            rowMap.put("trackingId", CommonUtil.getTrackingId());
            JsonRecord jsonRecord = new JsonRecord(new Hashtable(1));
            jsonRecord.setTable("registration", (Hashtable) rowMap);
            return jsonRecord;
        }

        /**
         * Returns without sending when no data source is active or another registration is in
         * progress.
         */
        protected Void registerInBackground(Void... voids) {
            if (!CommonUtil.hasActiveDataSource())
                return null;

            // Don't run multiple routines on top of each other
            if (MessagingService.registering.get())
                return null;

            MessagingService.registering.set(true);
            try {
                String url = com.campus.app.modules.NotificationsModule.findVersionedResource();
                if (!CommonUtils.isBlank(url)) {
                    Request request = new Request(url);
                    request.setCacheMode(1);
                    request.setFollowRedirects(true);
                    JsonRecord registrationBody = this.buildRegistrationBody(deviceId);
                    request.setPayload(registrationBody);
                    // Allows three times the configured timeout. A non-200 status is only logged
                    // here.
                    Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);

                    if (response.getStatusCode() != 200)
                        Log.i("CampusApp", "MessagingService.ServerRegister, error registering for push, code:" + response.getStatusCode() + ", url:" + url);
                }
            } finally {
                // Cleared in finally, so a failed request does not leave the flag set and block
                // every later registration.
                MessagingService.registering.set(false);
            }

            return null;
        }

        /**
         * Pool-thread entry point for the task.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return registerInBackground();
        }
    }

    /**
     * Background task that asks the backend to drop the registration for one tracking id.
     */
    private static class UnregisterTask extends ProgressTask {
        private String trackingId;

        UnregisterTask(String requestId) {
            trackingId = requestId;
        }

        protected Void unregisterInBackground(Void... voids) {
            if (!CommonUtil.hasActiveDataSource())
                return null;

            String url = com.campus.app.modules.NotificationsModule.findVersionedResource();
            if (!CommonUtils.isBlank(url)) {
                // Derives the unregister URL from the register URL by swapping the path segment.
                // The tracking id is percent-encoded and appended after an ampersand, giving
                // .../push/unregister...&trackingId=abc.
                url = url.replace("/push/register", "/push/unregister");
                url += "&trackingId=" + CommonUtils.percentEncode(trackingId);

                Request request = new Request(url);
                // The request is tried up to twice; a final non-200 status is only logged.
                request.setAttempts(2);
                request.setFollowRedirects(true);
                Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);

                if (response.getStatusCode() != 200) {
                    Log.i("CampusApp", "MessagingService.ServerUnregister, error registering for push, code:" + response.getStatusCode() + ", url:" + url);
                }
            }

            return null;
        }

        /**
         * Pool-thread entry point for the task.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return unregisterInBackground();
        }
    }
}
