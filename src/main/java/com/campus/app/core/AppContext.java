package com.campus.app.core;

import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own. Creating an instance
 * (done once at start-up) sets both fields.
 */
public class AppContext {
    public static Context context;
    public static Context appContext;

    /**
     * Both fields are set to the same context, so reading either one gives the same object.
     */
    public AppContext(Context context) {
        AppContext.context = context;
        AppContext.appContext = context;
    }
}
