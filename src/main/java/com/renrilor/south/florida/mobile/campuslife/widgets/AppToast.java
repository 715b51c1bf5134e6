package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.widget.Toast;

/**
 * Long toasts with the app's defaults.
 */
public final class AppToast {

    private AppToast() {
    }

    /**
     * A long toast with text; the caller shows it.
     */
    public static Toast make(Context context, CharSequence text) {
        // Every toast made here is LENGTH_LONG. Use Toast directly for a short one.
        return Toast.makeText(context, text, Toast.LENGTH_LONG);
    }
}
