package com.campus.app.core;

import android.util.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Date text to epoch milliseconds, plus the app's error log calls.
 */
public class DateParser {

    private static final String TAG = "CampusApp";

    // RFC 822 (RSS) and ISO 8601 (Atom, JSON) forms, tried in order.
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss z", "EEE, dd MMM yyyy HH:mm Z",
            "EEE, dd MMM yyyy HH:mm z", "dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
    };

    private DateParser() {
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Milliseconds for a date text: "/Date(ms)/" or "/Date(ms+hhmm)/" (the offset is ignored, the
     * number is already UTC), a plain millisecond count, an RFC 822 date ("Tue, 02 Jan 2024
     * 10:00:00 GMT") or an ISO 8601 date ("2024-01-02T10:00:00Z"; without a zone the device zone
     * is used). Null, blank or unreadable text gives 0.
     */
    public static long parseMillis(String text) {
        if (text == null) return 0L;
        String value = text.trim();
        if (value.length() == 0) return 0L;
        int jsonDate = value.indexOf("/Date(");
        if (jsonDate >= 0) {
            // 6 is the length of "/Date(", so the number starts right after it. A leading '-' is
            // kept for dates before 1970.
            int start = jsonDate + 6;
            int end = start;
            if (end < value.length() && value.charAt(end) == '-') end++;
            while (end < value.length() && Character.isDigit(value.charAt(end))) end++;
            try {
                return Long.parseLong(value.substring(start, end));
            } catch (NumberFormatException e) {
                // "/Date()/" leaves an empty substring, which ends here as 0.
                return 0L;
            }
        }
        // At least nine digits are needed, so short numbers such as "2024" are not taken as
        // milliseconds.
        if (value.matches("-?\\d{9,}")) {
            return Long.parseLong(value);
        }
        for (String pattern : PATTERNS) {
            // A new format is made per attempt because SimpleDateFormat is not thread-safe.
            // Locale.US makes English day and month names parse whatever the device language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // A non-lenient format rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(value, pos);
            // The whole text must be consumed, so a shorter pattern cannot match just a prefix.
            // This is why longer patterns come first in PATTERNS.
            if (date != null && pos.getIndex() == value.length()) {
                return date.getTime();
            }
        }
        return 0L;
    }

    public static long toMillis(String text) {
        return parseMillis(text);
    }

    public static long parseToMillis(String text) {
        return parseMillis(text);
    }

    public static long parseDateMillis(String text) {
        return parseMillis(text);
    }

    public static long parseLong(String text) {
        return parseMillis(text);
    }

    public static long parseDate(String text) {
        return parseMillis(text);
    }

    /**
     * A stable id derived from a source id and a purpose name (name-based UUID, the same inputs
     * always give the same id).
     */
    public static String deriveId(String sourceId, String name) {
        // Changing the seed's order or separator changes every derived id.
        String seed = name + ":" + sourceId;
        return UUID.nameUUIDFromBytes(seed.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }
}
