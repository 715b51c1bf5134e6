/*
 * Empty abstract base that only fixes AsyncTask's three type parameters.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.os.AsyncTask;

public abstract class GenericTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
