/*
 * Runs ResultsListTask's fetchResults in the background with the task's own parameters and returns
 * its DirectoryEntry array as the task result.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.c.a.courses.DirectoryResults.DirectoryEntry;

/**
 * Loads the user's saved directory contacts (DirectoryEntry[], null on failure).
 */
public class ContactSearchTask extends ResultsListTask {

    public ContactSearchTask(Context context, String url, boolean authenticated) {
        super(context, url, authenticated);
    }

    protected DirectoryEntry[] fetchContacts(Object... params) {
        return fetchResults(params);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // doInBackground's result is typed Object, so only fetchContacts keeps the array type.
        return fetchContacts(params);
    }
}
