/*
 * Declares one search method taking three strings, a flag and a boolean.
 */
package com.renrilor.south.florida.mobile.campuslife.ui;

public interface ContactListFragment {
    public void search(String id, String title, String image, int flag, boolean isDiscussion);
}
