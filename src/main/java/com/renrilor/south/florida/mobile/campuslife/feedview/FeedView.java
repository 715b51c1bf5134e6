/*
 * Contract for the screen hosting the feed: its title, FAB icon and visibility, and edit and
 * action badges.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview;

public interface FeedView {
    void hideFab();

    boolean isShowing();

    void setActionIcon(int count);

    void setTitleRes(int resId);

    void showEditIcon(int count);

    void showFabIcon(int iconResource);
}
