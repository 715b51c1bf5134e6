/*
 * Wraps one PushSubscription as a list entry of kind 9, together with a fixed selected flag; both
 * values are final once set.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.model;

import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;

public class NotificationItem extends MenuItem2 {
    public final PushSubscription item;
    public final boolean selected;

    /**
     * Entries built without a flag are unselected.
     */
    public NotificationItem(PushSubscription item) {
        this(item, false);
    }

    public NotificationItem(PushSubscription item, boolean selected) {
        this.item = item;
        this.selected = selected;
    }

    @Override
    public int getKind() {
        return 9;
    }
}
