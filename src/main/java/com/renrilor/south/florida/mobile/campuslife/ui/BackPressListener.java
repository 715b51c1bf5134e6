/*
 * Declares callbacks taking a message and id, directory entries with an id, and a pending logout.
 */
package com.renrilor.south.florida.mobile.campuslife.ui;

import com.c.a.courses.DirectoryResults;

public interface BackPressListener {
    public void openContactDetail(String message, int id);

    public void runPendingLogout();

    public void onContactChanged(DirectoryResults.DirectoryEntry dirEntry, int id);

    public void onContactToggled(DirectoryResults.DirectoryEntry dirEntry, int id);
}
