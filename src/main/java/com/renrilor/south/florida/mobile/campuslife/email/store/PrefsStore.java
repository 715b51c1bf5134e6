/*
 * Combines two email display helpers with the string and byte storage used by the other store
 * classes, all built on the shared PropertyStore. Saving null deletes the key, and byte arrays are
 * kept as Base64 text so they fit a string property.
 */
package com.renrilor.south.florida.mobile.campuslife.email.store;

import android.content.Context;
import android.util.Base64;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.DayBounds;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedDateFormatter;

public class PrefsStore {
    public static String formatRelativeTime(long time) {
        FeedDateFormatter feedDateFormatter = new FeedDateFormatter(Main.getAppContext());
        // Asks for relative text with a cutoff at the start of the day five days back; when the
        // formatter returns null, the full timestamp is used instead.
        String formatRelativeTime = feedDateFormatter.formatRelativeTime(time, DayBounds.startOfDayFromNow(-5));
        return formatRelativeTime == null ? feedDateFormatter.formatTimestamp(time) : formatRelativeTime;
    }

    public static String describeDisabledReason(Context context) {
        int i;
        // A missing API key takes precedence and gives the re-authorization text even if email is
        // enabled; a null return means there is no reason to show.
        if (!ApiKeyUtils.hasApiKey()) {
            i = R.string.email_requires_reauthorization;
        } else if (EmailEnabledUtils.isEnabled()) {
            return null;
        } else {
            i = R.string.disabled;
        }
        return context.getString(i);
    }

    static String loadString(String str) {
        return PropertyStore.getInstance().getProperty(str);
    }

    static void saveString(String str, String str2) {
        if (str2 == null) {
            PropertyStore.getInstance().removeProperty(str);
        } else {
            PropertyStore.getInstance().setProperty(str, str2);
        }
    }

    static void saveBytes(String str, byte[] bArr) {
        if (bArr == null) {
            PropertyStore.getInstance().removeProperty(str);
        } else {
            // Flag 0 is Base64.DEFAULT, and loadBytes decodes with the same flag, so a stored blob
            // reads back as the same bytes.
            PropertyStore.getInstance().setProperty(str, Base64.encodeToString(bArr, 0));
        }
    }

    static byte[] loadBytes(String str) {
        String loadString = loadString(str);
        if (loadString == null) {
            return null;
        }
        return Base64.decode(loadString, 0);
    }
}
