/*
 * Formats epoch milliseconds as month name, two-digit day and 12-hour time with AM/PM, in the
 * device's default locale.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.support;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChatDateFormatter {

    public static String formatTimestamp(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, h:mm a", Locale.getDefault());
        return dateFormat.format(time);
    }
}
