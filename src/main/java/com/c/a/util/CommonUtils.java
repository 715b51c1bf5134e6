package com.c.a.util;

import android.util.Log;

import com.c.a.courses.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Static string, date and stream helpers shared by the whole app.
 */
public class CommonUtils {

    private static final String TAG = "CampusNet";

    private CommonUtils() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(CharSequence text) {
        // trim() also strips control characters below the space, so such text counts as blank.
        return text == null || text.toString().trim().length() == 0;
    }

    /** True for null or empty text. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True for a null or empty collection. */
    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    /**
     * Percent-encodes a URL component as UTF-8 (RFC 3986: a space becomes %20, '~' stays).
     * Null stays null.
     */
    public static String percentEncode(String text) {
        if (text == null) return null;
        try {
            // URLEncoder encodes form-style: a space becomes '+', '*' is left as is and '~'
            // becomes %7E. A literal '+' is already %2B by then, so the '+' replacement only
            // touches spaces: "a b*~+" gives "a%20b%2A~%2B".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** Milliseconds of today's midnight in UTC. */
    public static long utcMidnightMillis() {
        // The date is today's as seen in UTC, which can differ from the local date near midnight.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Splits on one character and keeps empty parts, trailing ones included: "a;;b;" gives
     * ["a", "", "b", ""]. Null gives null.
     */
    public static String[] splitOn(String text, char separator) {
        if (text == null) return null;
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) >= 0) {
            parts.add(text.substring(start, index));
            start = index + 1;
        }
        // The part after the last separator is always added, so "" gives [""] and a trailing
        // separator gives a trailing "".
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    /** Parses a trimmed integer, 0 when null or not a number. */
    public static int parseIntOrZero(String text) {
        if (text == null) return 0;
        try {
            // A value outside the int range, such as "2147483648", also gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Resolves the backslash escapes of iCalendar and vCard text values: \n or \N to a newline, and
     * \, \; \: \\ to the character itself. Null stays null.
     */
    public static String unescape(String text) {
        if (text == null || text.indexOf('\\') < 0) return text;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash as the last character is kept. Any other escaped character is copied as
            // is, so "\x" gives "x".
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Parses an iCalendar date or date-time, either a bare value ("20240105T103000Z") or a whole
     * property line ("DTSTART;TZID=Europe/Paris:20240105T103000"), whose value follows the last
     * ':'. Only the first value of a comma list is read. A trailing 'Z' means UTC; otherwise the
     * local time is taken in tzid (GMT when null). Returns 0 when the value cannot be read.
     */
    public static long parseIsoDate(String text, String tzid) {
        if (text == null) return 0L;
        // With no ':' lastIndexOf gives -1, so the whole text is the value.
        String value = text.substring(text.lastIndexOf(':') + 1).trim();
        int comma = value.indexOf(',');
        if (comma >= 0) value = value.substring(0, comma);
        boolean utc = value.endsWith("Z");
        if (utc) value = value.substring(0, value.length() - 1);
        try {
            // A value shorter than eight characters, or one with non-digits, throws here and the
            // method returns 0.
            int year = Integer.parseInt(value.substring(0, 4));
            int month = Integer.parseInt(value.substring(4, 6));
            int day = Integer.parseInt(value.substring(6, 8));
            int hour = 0, minute = 0, second = 0;
            // A date-only value, or one with fewer than six time digits, stays at midnight.
            if (value.length() >= 15 && value.charAt(8) == 'T') {
                hour = Integer.parseInt(value.substring(9, 11));
                minute = Integer.parseInt(value.substring(11, 13));
                second = Integer.parseInt(value.substring(13, 15));
            }
            // An unknown tzid also yields GMT, because TimeZone.getTimeZone falls back to it.
            TimeZone zone = TimeZone.getTimeZone(utc || tzid == null ? "GMT" : tzid);
            Calendar cal = new GregorianCalendar(zone);
            // Without clear() the calendar would keep the current milliseconds; after it the
            // result is a whole second.
            cal.clear();
            cal.set(year, month - 1, day, hour, minute, second);
            return cal.getTimeInMillis();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** True when the text (a date value or a property line) ends with the UTC marker 'Z'. */
    public static boolean hasUtcMarker(String text) {
        return text != null && text.trim().endsWith("Z");
    }

    /**
     * Adds the offset of the zone tzid, taken at the reference time, to a time parsed without a
     * UTC marker.
     */
    public static long addZoneOffset(long reference, long epochDate, String tzid) {
        if (tzid == null) return epochDate;
        // The offset is taken at reference, not at epochDate, so it is the one in force at that
        // moment. A zone at UTC+1 adds 3600000.
        return epochDate + TimeZone.getTimeZone(tzid).getOffset(reference);
    }

    /** Number of days in a month; month is 0-based as in Calendar.MONTH. */
    public static int daysInMonth(int month, int year) {
        // For month 1 of 2024 this gives 29.
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Reorders the array in place so that the instances of the given type come first, keeping the
     * order within each group.
     */
    public static void sortByType(Object[] items, Class<?> type) {
        if (items == null || type == null) return;
        List<Object> matching = new ArrayList<Object>();
        List<Object> others = new ArrayList<Object>();
        for (Object item : items) {
            (type.isInstance(item) ? matching : others).add(item);
        }
        matching.addAll(others);
        // The joined list has exactly items.length entries, so toArray writes into the given array
        // rather than allocating a new one.
        matching.toArray(items);
    }

    /**
     * Unfolds RFC 5545 / RFC 2425 content lines: a line break followed by one space or tab is
     * removed together with that space or tab.
     */
    public static StringBuffer unfoldHeaders(StringBuffer content) {
        if (content == null) return null;
        StringBuffer result = new StringBuffer(content.length());
        int length = content.length();
        for (int i = 0; i < length; i++) {
            char c = content.charAt(i);
            // The fold skips CR, LF and the space: i moves by 2 here and by 1 in the loop, so
            // "Lo\r\n ng" gives "Long".
            if (c == '\r' && i + 2 < length && content.charAt(i + 1) == '\n' && isFoldSpace(content.charAt(i + 2))) {
                i += 2;
            } else if (c == '\n' && i + 1 < length && isFoldSpace(content.charAt(i + 1))) {
                i += 1;
            } else {
                result.append(c);
            }
        }
        return result;
    }

    private static boolean isFoldSpace(char c) {
        return c == ' ' || c == '\t';
    }

    /** Reads the whole stream as UTF-8 text; null when the stream cannot be read. */
    public static StringBuffer readAllToBuffer(InputStream stream) {
        if (stream == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = stream.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
            // Bytes are decoded only after the whole stream is read, so a multi-byte character
            // split across two reads stays intact. The stream is not closed here.
            return new StringBuffer(out.toString("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "CommonUtils.readAllToBuffer exception:" + e);
            return null;
        }
    }

    /** JSON whitespace: space, tab, line feed and carriage return. */
    public static boolean isWhitespaceChar(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /**
     * Logs an outgoing request (its toString); with withDetails the full object text is logged at
     * info level, otherwise at debug level.
     */
    public static void logRequest(int requestId, Object request, boolean withDetails) {
        String text = "request " + requestId + " " + request;
        if (withDetails) Log.i(TAG, text);
        else Log.d(TAG, text);
    }

    /**
     * Logs a response's status; with withDetails the raw body or model is logged as well.
     */
    public static void logResponse(int requestId, Response response, boolean withDetails) {
        if (response == null) {
            Log.d(TAG, "response " + requestId + " null");
            return;
        }
        String text = "response " + requestId + " status:" + response.getStatusCode();
        if (withDetails) {
            Log.i(TAG, text + " body:" + (response.getRawBody() != null ? response.getRawBody() : response.getModel()));
        } else {
            Log.d(TAG, text);
        }
    }

    /** A new list holding the items of both lists in order; a null list counts as empty. */
    public static List concatLists(List first, List second) {
        List result = new ArrayList();
        if (first != null) result.addAll(first);
        if (second != null) result.addAll(second);
        return result;
    }
}
