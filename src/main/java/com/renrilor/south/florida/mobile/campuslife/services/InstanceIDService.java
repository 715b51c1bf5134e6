package com.renrilor.south.florida.mobile.campuslife.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Capture FCM device token information
 */
public class InstanceIDService extends FirebaseInstanceIdService {
    /**
     * Returns the Firebase instance token; MessagingService uses it as the last-resort device ID.
     */
    public static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    @Override
    public void onTokenRefresh() {
        Log.i("CampusApp", "FirebaseInstanceIdService.onTokenRefresh entered");

        // Clears the cached token and enqueues a new device registration
        MessagingService.resetRegistration();
    }
}
