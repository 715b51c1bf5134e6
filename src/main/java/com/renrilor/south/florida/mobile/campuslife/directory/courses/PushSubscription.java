package com.renrilor.south.florida.mobile.campuslife.directory.courses;

import com.c.a.courses.JsonRecord;

/**
 * Read-write view over the notification settings of one entry,
 * wrapped around the JSO record that holds them.
 *
 * <p>Two independent flags are tracked, each paired with its own
 * change flag: general notifications and push notifications.</p>
 */
public class PushSubscription extends JsonRecord {
    /**
     * @param record the JSO record holding the subscription settings
     */
    public PushSubscription(JsonRecord record) {
        super(record);
    }

    /** @param active whether notifications are enabled */
    public void setActive(boolean active) {
        // The two flag pairs are stored under separate keys, so a change to one never touches the
        // other.
        setString("isActive", String.valueOf(active));
    }

    /**
     * @return false when the key is "em", true otherwise
     */
    public boolean isKeyValid() {
        // Depends only on the key, so it returns the same result as isPushKeyValid. A null key
        // counts as valid.
        return !"em".equals(getKey());
    }

    /** @param active whether push notifications are enabled */
    public void setPushActive(boolean active) {
        setString("isPushActive", String.valueOf(active));
    }

    /**
     * @return false when the key is "em", true otherwise
     */
    public boolean isPushKeyValid() {
        return !"em".equals(getKey());
    }

    /** @return the display title */
    public String getTitle() {
        return getString("title");
    }

    /** @param changed whether the general-notification state has been edited */
    public void setHasChanged(boolean changed) {
        setBoolean("hasChanged", changed);
    }

    /** @return the subscription key */
    public String getKey() {
        return getString("key");
    }

    /** @param changed whether the push-notification state has been edited */
    public void setHasPushChanged(boolean changed) {
        setBoolean("hasPushChanged", changed);
    }

    /** @return whether notifications are enabled */
    public boolean isActive() {
        return isTrue("isActive");
    }

    /** @return whether push notifications are enabled */
    public boolean isPushActive() {
        return isTrue("isPushActive");
    }

    /** @return whether the general-notification state has changed */
    public boolean isHasChanged() {
        return isTrue("hasChanged");
    }

    /** @return whether the push-notification state has changed */
    public boolean isHasPushChanged() {
        return isTrue("hasPushChanged");
    }
}
