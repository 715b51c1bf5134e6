package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.c.a.courses.PlistDict;

/**
 * Loads and applies the configuration at url, as ConfigLoadTask does; the result is the
 * configuration (PlistDict), null when it could not be read.
 */
public class LoadConfigTask extends ConfigLoadTask {

    public LoadConfigTask(Context context, String url) {
        super(context, url);
    }

    /**
     * doInBackground only forwards here, so overriding this method changes what the task returns.
     */
    protected PlistDict loadConfig(Object... params) {
        return fetchConfig(params);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadConfig(params);
    }
}
