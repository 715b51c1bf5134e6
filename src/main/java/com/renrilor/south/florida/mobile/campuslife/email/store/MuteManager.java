/*
 * Keeps the list of muted sender addresses in a static cache and stores it as a serialized blob
 * under a config-scoped key through PrefsStore. getMutedList loads the list from storage on first
 * use. mute and unmute edit the cached list, write the whole list back and post a CountUpdateEvent
 * on the default EventBus so counts refresh. filterMuted, isMuted and isMutedById check messages
 * against the list to drop or flag those from muted senders.
 */
package com.renrilor.south.florida.mobile.campuslife.email.store;

import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.CountUpdateEvent;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAddress;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessage;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MuteManager {
    /**
     * Null means either not loaded yet or nothing stored, so getMutedList goes back to storage for
     * as long as it stays null.
     */
    private static List<EmailAddress> mutedSenders;

    /**
     * Removes matches in place through the iterator, so the caller's own list is changed and then
     * returned; the list must support removal, and a null list comes back as null.
     */
    public static List<EmailMessage> filterMuted(List<EmailMessage> list) {
        if (list != null) {
            if (list.isEmpty()) {
                return list;
            }
            // With no stored list this is null, containsMuted returns false for every message, and
            // nothing is removed.
            List<EmailAddress> mutedList = getMutedList();
            ListIterator<EmailMessage> listIterator = list.listIterator();
            while (listIterator.hasNext()) {
                if (containsMuted(mutedList, listIterator.next().getFrom())) {
                    listIterator.remove();
                }
            }
        }
        return list;
    }

    public static void clearMuteList() {
        // The cache is reset first and null is saved, which deletes the stored key, so the next
        // getMutedList returns null.
        mutedSenders = null;
        saveAndNotify(CommonUtil.appendConfigName("com.dublabs.email.mute"), null);
    }

    private static void saveAndNotify(String str, byte[] bArr) {
        PrefsStore.saveBytes(str, bArr);
        EventBus.getDefault().post(new CountUpdateEvent(Analytics.EMAIL_MUTE_LIST));
    }

    public static boolean isMuted(EmailAddress emailAddress) {
        return containsMuted(getMutedList(), emailAddress);
    }

    public static boolean isMutedById(String str) {
        boolean muted = false;
        if (CommonUtils.isBlank(str)) {
            return false;
        }
        EmailMessage findMessageById = MessagesUtils.findMessageById(str);
        if (findMessageById != null && isMuted(findMessageById.getFrom())) {
            muted = true;
        }
        return muted;
    }

    /**
     * Matching relies on EmailAddress equality through List.contains; a null list or null address
     * counts as not muted.
     */
    private static boolean containsMuted(List<EmailAddress> list, EmailAddress emailAddress) {
        return list != null && emailAddress != null && list.contains(emailAddress);
    }

    public static List<EmailAddress> getMutedList() {
        if (mutedSenders != null) {
            return mutedSenders;
        }
        byte[] loadBytes = PrefsStore.loadBytes(CommonUtil.appendConfigName("com.dublabs.email.mute"));
        if (loadBytes != null) {
            mutedSenders = (List) Util.deserialize(loadBytes);
        }
        return mutedSenders;
    }

    public static void unmute(EmailAddress emailAddress) {
        // Works only on the cached list: if it has not been loaded or nothing is stored, the call
        // returns with no save and no event.
        if (mutedSenders == null) {
            return;
        }
        if (mutedSenders.contains(emailAddress)) {
            mutedSenders.remove(emailAddress);
            saveAndNotify(CommonUtil.appendConfigName("com.dublabs.email.mute"), Util.serialize(mutedSenders));
        }
    }

    public static void mute(EmailAddress emailAddress) {
        if (getMutedList() == null) {
            mutedSenders = new ArrayList<>();
        }
        // Adding an address already present is ignored, with no save and no event.
        if (!mutedSenders.contains(emailAddress)) {
            mutedSenders.add(emailAddress);
            saveAndNotify(CommonUtil.appendConfigName("com.dublabs.email.mute"), Util.serialize(mutedSenders));
        }
    }
}
