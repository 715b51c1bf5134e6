/*
 * Places a phone call. If CALL_PHONE is already granted it dials at once; otherwise it keeps the
 * number and asks for the permission. The answer arrives as an IndexedIds event on the main
 * thread, and the kept number is dialled only when the first grant result is a grant. Each
 * instance keeps at most one pending number, so a second call made before the answer replaces the
 * first.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Patterns;

import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Places phone calls for a screen, asking for the CALL_PHONE permission first when needed; the
 * screen passes its permission results to onPermissionsGranted.
 */
public class PhoneCaller {

    private static final int REQUEST_CALL_PHONE = 301;

    private final Activity activity;
    private String pendingNumber;

    public PhoneCaller(Activity activity) {
        this.activity = activity;
    }

    public boolean isTelUri(String url) {
        return url != null && url.toLowerCase().startsWith("tel:");
    }

    public boolean isPhoneLike(String text) {
        return text != null && Patterns.PHONE.matcher(text).matches();
    }

    /**
     * Takes a number or a tel: URI.
     */
    public void callNumber(String number) {
        if (isTelUri(number)) {
            // The prefix check ignores case, and only the first four characters are cut, so
            // "TEL:5551234" becomes "5551234".
            number = number.substring("tel:".length());
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            IntentHelper.dialPhone(activity, number);
        } else {
            pendingNumber = number;
            IntentHelper.requestPermission(activity, Manifest.permission.CALL_PHONE, REQUEST_CALL_PHONE);
        }
    }

    /**
     * index is the request code and ids the grant results.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionsGranted(IndexedIds result) {
        // Results for other request codes are left alone, and any pending number stays kept for
        // its own answer.
        if (result.index != REQUEST_CALL_PHONE) {
            return;
        }
        String number = pendingNumber;
        // The number is cleared before the result is checked, so a refusal drops it, and a second
        // result with the same code finds nothing to dial.
        pendingNumber = null;
        if (number != null && result.ids != null && result.ids.length > 0
                && result.ids[0] == PackageManager.PERMISSION_GRANTED) {
            IntentHelper.dialPhone(activity, number);
        }
    }
}
