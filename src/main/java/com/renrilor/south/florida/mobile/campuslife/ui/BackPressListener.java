package com.renrilor.south.florida.mobile.campuslife.ui;

import com.c.a.courses.DirectoryResults;

/**
 * Callbacks for messages, retry, and directory entries loaded or updated by id.
 */
public interface BackPressListener {
    public void onMessageReceived(String message, int id);

    public void onRetry();

    public void onResultLoaded(DirectoryResults.DirectoryEntry dirEntry, int id);

    public void onResultUpdated(DirectoryResults.DirectoryEntry dirEntry, int id);
}
