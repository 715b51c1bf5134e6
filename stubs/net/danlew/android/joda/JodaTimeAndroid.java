// Stand-in for JodaTimeAndroid (net.danlew:android.joda), whose init loads the time zone data from its
// own raw resources. The full joda-time jar on the class path carries its time zone data, so init has
// nothing left to do but make the default zone follow the device's.
package net.danlew.android.joda;

import android.content.Context;

import org.joda.time.DateTimeZone;

import java.util.TimeZone;

public final class JodaTimeAndroid {

    private JodaTimeAndroid() {
    }

    public static void init(Context context) {
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }
}
