/*
 * AsyncTask base whose reportProgress forwards values to publishProgress only in debug builds,
 * publishing null otherwise.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.os.AsyncTask;

import com.campus.app.AppConfig;

public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected void reportProgress(Progress... progress) {
        publishProgress(!AppConfig.DEBUG ? null : progress);
    }
}
