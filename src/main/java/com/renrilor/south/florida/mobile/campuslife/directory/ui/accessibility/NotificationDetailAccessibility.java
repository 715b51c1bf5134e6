/*
 * Sets the spoken accessibility descriptions on the controls of a notification detail screen,
 * taking each text from string resources through the screen passed to the constructor. Each
 * describe method takes one control, does nothing when it is null, and otherwise sets its
 * description. The FAB method labels three menu items, identified by their drawable resource ids.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.accessibility;

import android.widget.ImageView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;

public class NotificationDetailAccessibility {

    /**
     * Used only as the source of localized strings, so it must be non-null before any describe
     * method is called, since each one calls getString on it.
     */
    private NotificationDetailScreen screen;

    public NotificationDetailAccessibility(NotificationDetailScreen screen) {
        this.screen =screen;
    }

    public void describeBackButton(ImageView backButton) {
        if (backButton != null) {
            backButton.setContentDescription(screen.getString(R.string.accessibility_feed_details_back));
        }
    }

    public void describeFabButtons(DubLabFabButtonCoordinator coordinator) {
        if (coordinator != null) {
            coordinator.setItemDescription(R.drawable.icon_markunread, screen.getString(R.string.accessibility_feed_details_unread));
            coordinator.setItemDescription(R.drawable.icon_markread, screen.getString(R.string.accessibility_feed_details_read));
            coordinator.setItemDescription(R.drawable.trash, screen.getString(R.string.accessibility_feed_details_delete));
        }
    }

    public void describePreviousButton(ImageView previousButton) {
        if (previousButton != null) {
            previousButton.setContentDescription(screen.getString(R.string.accessibility_feed_details_previous));
        }
    }

    public void describeNextButton(ImageView nextButton) {
        if (nextButton != null) {
            nextButton.setContentDescription(screen.getString(R.string.accessibility_feed_details_next));
        }
    }
}
