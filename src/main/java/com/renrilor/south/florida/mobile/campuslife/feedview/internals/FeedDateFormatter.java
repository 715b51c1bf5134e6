package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Formats feed times: a relative text ("5 minutes ago") for recent times, else the date and time.
 */
public class FeedDateFormatter {

    private final Context context;

    public FeedDateFormatter(Context context) {
        this.context = context;
    }

    /**
     * @return the abbreviated date and time, or an empty string for a time of 0 or less.
     */
    public String formatTimestamp(long time) {
        // A time of 0 or less counts as unset.
        if (time <= 0) return "";
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * @return a relative text for times at or after windowStart, else null.
     */
    public String formatRelativeTime(long time, long windowStart) {
        if (time < windowStart) return null;
        // Resolution is one minute, so the text never counts seconds. Future times read as "in N
        // minutes".
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
