/*
 * Keeps persistent chat usage counters in PropertyStore, one property per UsageEvent, stored as
 * decimal strings. recordUsage maps an event to its property, reads it, treats a blank value as 0,
 * adds one and writes the new string back. Each getter reads one of the same properties and parses
 * it. The pairing of event and property is spelled out in both places, so a key changed in one
 * place must be changed in the other, or the getter will read a counter nothing writes.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.support;

import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.campus.app.core.AppContext;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;

public class ChatUsageCounters {

    /** Increments the stored counter that belongs to the given chat usage event */

    public static void recordUsage(Context context, UsageEvent event) {

        // In case we aren't passed a context, default to the one sitting at AppContext
        Context appContext = context;
        if (appContext == null) {
            appContext = AppContext.context;
        }

        // One try covers every branch: if a stored value is not a valid int, parseInt throws and
        // nothing is written. That counter then never advances, while its getter returns 0.
        try {

            String countStr = null;

            // open-chat-module count
            if (event == UsageEvent.OpenChatModule) {
                // Paired with getOpenModuleCount, which reads the same key.
                countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_open_module_count");
                int val = 0;
                // A missing or blank value starts the count at 0, so the first event stores "1"; a
                // stored "41" becomes "42".
                if (!CommonUtils.isBlank(countStr)) {
                    val = Integer.parseInt(countStr);
                }
                // At Integer.MAX_VALUE the addition wraps to a negative number, which is then
                // stored.
                val += 1;
                countStr = Integer.toString(val);
                // The value is written back under the key it was read from; each later branch
                // repeats this read, parse, increment and write sequence with its own key.
                PropertyStore.getInstance().setProperty("com.dub.app.vanilla.chat_open_module_count", countStr);
            }

            // open-channel count
            else if (event == UsageEvent.OpenChannel) {
                // Paired with getOpenChannelCount.
                countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_open_channel_count");
                int val = 0;
                if (!CommonUtils.isBlank(countStr)) {
                    val = Integer.parseInt(countStr);
                }
                val += 1;
                countStr = Integer.toString(val);
                PropertyStore.getInstance().setProperty("com.dub.app.vanilla.chat_open_channel_count", countStr);
            }

            // chat-create count
            else if (event == UsageEvent.CreateChannel) {
                // CreateChannel uses the chat_open_create_count key, which getOpenCreateCount
                // reads.
                countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_open_create_count");
                int val = 0;
                if (!CommonUtils.isBlank(countStr)) {
                    val = Integer.parseInt(countStr);
                }
                val += 1;
                countStr = Integer.toString(val);
                PropertyStore.getInstance().setProperty("com.dub.app.vanilla.chat_open_create_count", countStr);
            }

            // chat-public message sent count
            else if (event == UsageEvent.ChatPublicMessageSent) {
                // Paired with getPublicMessageSentCount.
                countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_public_msg_sent_count");
                int val = 0;
                if (!CommonUtils.isBlank(countStr)) {
                    val = Integer.parseInt(countStr);
                }
                val += 1;
                countStr = Integer.toString(val);
                PropertyStore.getInstance().setProperty("com.dub.app.vanilla.chat_public_msg_sent_count", countStr);
            }

            // course message sent count
            else if (event == UsageEvent.ChatCourseMessageSent) {
                // Paired with getCourseMessageSentCount.
                countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_course_msg_sent_count");
                int val = 0;
                if (!CommonUtils.isBlank(countStr)) {
                    val = Integer.parseInt(countStr);
                }
                val += 1;
                countStr = Integer.toString(val);
                PropertyStore.getInstance().setProperty("com.dub.app.vanilla.chat_course_msg_sent_count", countStr);
            }

            // department message sent count
            else if (event == UsageEvent.ChatDepartmentMessageSent) {
                // Department messages use the chat_dept_msg_sent_count key, which
                // getDepartmentMessageSentCount reads.
                countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_dept_msg_sent_count");
                int val = 0;
                if (!CommonUtils.isBlank(countStr)) {
                    val = Integer.parseInt(countStr);
                }
                val += 1;
                countStr = Integer.toString(val);
                PropertyStore.getInstance().setProperty("com.dub.app.vanilla.chat_dept_msg_sent_count", countStr);
            }

            // private message sent count
            else if (event == UsageEvent.ChatPrivateMessageSent) {
                // Paired with getPrivateMessageSentCount.
                countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_private_msg_sent_count");
                int val = 0;
                if (!CommonUtils.isBlank(countStr)) {
                    val = Integer.parseInt(countStr);
                }
                val += 1;
                countStr = Integer.toString(val);
                PropertyStore.getInstance().setProperty("com.dub.app.vanilla.chat_private_msg_sent_count", countStr);
            }

            // public file sent count
            else if (event == UsageEvent.ChatPublicFileSent) {
                // Paired with getPublicFileSentCount.
                countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_public_file_sent_count");
                int val = 0;
                if (!CommonUtils.isBlank(countStr)) {
                    val = Integer.parseInt(countStr);
                }
                val += 1;
                countStr = Integer.toString(val);
                PropertyStore.getInstance().setProperty("com.dub.app.vanilla.chat_public_file_sent_count", countStr);
            }

            // course file sent count
            else if (event == UsageEvent.ChatCourseFileSent) {
                // Paired with getCourseFileSentCount.
                countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_course_file_sent_count");
                int val = 0;
                if (!CommonUtils.isBlank(countStr)) {
                    val = Integer.parseInt(countStr);
                }
                val += 1;
                countStr = Integer.toString(val);
                PropertyStore.getInstance().setProperty("com.dub.app.vanilla.chat_course_file_sent_count", countStr);
            }

            // private file sent count
            else if (event == UsageEvent.ChatPrivateFileSent) {
                // Paired with getPrivateFileSentCount; there is no department file event or
                // counter.
                countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_private_file_sent_count");
                int val = 0;
                if (!CommonUtils.isBlank(countStr)) {
                    val = Integer.parseInt(countStr);
                }
                val += 1;
                countStr = Integer.toString(val);
                PropertyStore.getInstance().setProperty("com.dub.app.vanilla.chat_private_file_sent_count", countStr);
            }

        }catch (Exception ex) {
            // Exceptions from parsing or from PropertyStore are logged and not rethrown, so a
            // failed count does not propagate to the caller.
            ThrowableExtension.printStackTrace(ex);
        }

    }

    /**
     * Each constant has its own branch in recordUsage and its own getter. A new constant needs
     * both, or recordUsage falls through every branch and changes nothing, as it also does for a
     * null event.
     */
    public static enum UsageEvent {
        ChatPublicMessageSent,
        ChatCourseMessageSent,
        ChatDepartmentMessageSent,
        ChatPrivateMessageSent,
        ChatPublicFileSent,
        ChatCourseFileSent,
        ChatPrivateFileSent,
        OpenChatModule,
        OpenChannel,
        CreateChannel,
    }

    /**
     * Returns the stored open-module count: a blank or missing value reads as 0, and a non-numeric
     * value is logged and also yields 0. Only NumberFormatException is caught here, so other
     * exceptions from PropertyStore reach the caller, unlike in recordUsage.
     */
    public static int getOpenModuleCount() {
        int count = 0;
        String countStr = null;
        try {
            countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_open_module_count");
            // Substituting "0" lets an unset counter return 0 without logging a parse error.
            if (CommonUtils.isBlank(countStr)) { countStr = "0"; }
            count = Integer.parseInt(countStr);
        }catch (NumberFormatException ex) {
            // count keeps its initial 0 when parsing fails.
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    /**
     * Same pattern as getOpenModuleCount, over the open-channel key that recordUsage increments
     * for OpenChannel.
     */
    public static int getOpenChannelCount() {
        int count = 0;
        String countStr = null;
        try {
            countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_open_channel_count");
            if (CommonUtils.isBlank(countStr)) { countStr = "0"; }
            count = Integer.parseInt(countStr);
        }catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    /**
     * Reads the key that recordUsage increments for CreateChannel.
     */
    public static int getOpenCreateCount() {
        int count = 0;
        String countStr = null;
        try {
            countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_open_create_count");
            if (CommonUtils.isBlank(countStr)) { countStr = "0"; }
            count = Integer.parseInt(countStr);
        }catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    /**
     * Reads the key incremented for ChatPublicMessageSent; blank gives 0, and a non-numeric value
     * is logged and returned as 0.
     */
    public static int getPublicMessageSentCount() {
        int count = 0;
        String countStr = null;
        try {
            countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_public_msg_sent_count");
            if (CommonUtils.isBlank(countStr)) { countStr = "0"; }
            count = Integer.parseInt(countStr);
        }catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    /**
     * Reads the key incremented for ChatCourseMessageSent.
     */
    public static int getCourseMessageSentCount() {
        int count = 0;
        String countStr = null;
        try {
            countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_course_msg_sent_count");
            if (CommonUtils.isBlank(countStr)) { countStr = "0"; }
            // A stored "7" returns 7, while "7x" is logged and returns 0.
            count = Integer.parseInt(countStr);
        }catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    /**
     * Reads the key incremented for ChatDepartmentMessageSent.
     */
    public static int getDepartmentMessageSentCount() {
        int count = 0;
        String countStr = null;
        try {
            countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_dept_msg_sent_count");
            if (CommonUtils.isBlank(countStr)) { countStr = "0"; }
            count = Integer.parseInt(countStr);
        }catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    /**
     * Reads the key incremented for ChatPrivateMessageSent.
     */
    public static int getPrivateMessageSentCount() {
        int count = 0;
        String countStr = null;
        try {
            countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_private_msg_sent_count");
            if (CommonUtils.isBlank(countStr)) { countStr = "0"; }
            count = Integer.parseInt(countStr);
        }catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    /**
     * Reads the key incremented for ChatPublicFileSent.
     */
    public static int getPublicFileSentCount() {
        int count = 0;
        String countStr = null;
        try {
            countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_public_file_sent_count");
            if (CommonUtils.isBlank(countStr)) { countStr = "0"; }
            count = Integer.parseInt(countStr);
        }catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    /**
     * Reads the key incremented for ChatCourseFileSent.
     */
    public static int getCourseFileSentCount() {
        int count = 0;
        String countStr = null;
        try {
            countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_course_file_sent_count");
            if (CommonUtils.isBlank(countStr)) { countStr = "0"; }
            count = Integer.parseInt(countStr);
        }catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

    /**
     * Reads the key incremented for ChatPrivateFileSent, the last of the ten counters.
     */
    public static int getPrivateFileSentCount() {
        int count = 0;
        String countStr = null;
        try {
            countStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_private_file_sent_count");
            if (CommonUtils.isBlank(countStr)) { countStr = "0"; }
            count = Integer.parseInt(countStr);
        }catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return count;
    }

}
