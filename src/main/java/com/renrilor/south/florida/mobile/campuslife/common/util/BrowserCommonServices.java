package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.content.Context;

import com.renrilor.south.florida.mobile.campuslife.Util;

/**
 * Services the app object hands to screens that cannot reach a context of their own.
 */
public class BrowserCommonServices {

    private final Context context;

    public BrowserCommonServices(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        // Checked on every call; the result is not cached.
        return Util.isNetworkConnected(context);
    }
}
