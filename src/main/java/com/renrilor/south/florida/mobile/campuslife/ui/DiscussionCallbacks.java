/*
 * Declares a callback that loads a section from two strings and two flags, and a data-change
 * notice.
 */
package com.renrilor.south.florida.mobile.campuslife.ui;

public interface DiscussionCallbacks {
    public void loadSection(String title, String subtitle, boolean primary, boolean secondary);

    void onDataChanged();
}
