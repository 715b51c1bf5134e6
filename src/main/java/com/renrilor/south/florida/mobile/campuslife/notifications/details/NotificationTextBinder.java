/*
 * Sets the text of one TextView to the action label of the notification at the shared index
 * PushNotificationStateStore.pendingCount in ActionQueue. The label comes from the given
 * ActionLabelLookup, and the text is cleared when no notification sits at that index.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.details;

import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.ActionLabelLookup;

public class NotificationTextBinder {
    private TextView textView;
    private ActionLabelLookup binder;

    public NotificationTextBinder(TextView v, ActionLabelLookup binder) {
        this.textView = v;
        this.binder = binder;
    }

    /**
     * Reads the shared index through currentItem on every call, so the caller must update
     * pendingCount before calling bind for the label to match the new notification.
     */
    void bind() {
        NotificationList.Notification item = currentItem();
        if (item != null) {
            String s = binder.getActionLabelText(item.getAction());
            textView.setText(s);
        }
        else {
            showText("");
        }
    }

    /**
     * Returns null unless 0 <= pendingCount < ActionQueue.size(). For example, with 3 queued items
     * an index of 2 returns the last item, while 3 or -1 returns null and bind clears the text.
     */
    private NotificationList.Notification currentItem() {
        if (PushNotificationStateStore.pendingCount >= 0 && ActionQueue.size() > PushNotificationStateStore.pendingCount) {
            return ActionQueue.snapshot().get(PushNotificationStateStore.pendingCount);
        }
        return null;
    }

    public void showText(String text) {
        textView.setText(text);
    }
}
