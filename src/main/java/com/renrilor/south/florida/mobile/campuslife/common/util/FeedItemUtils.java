package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.text.TextUtils;

import com.c.a.courses.PlistDict;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;

/**
 * Some general utilities specific to feed item operations.
 */
public class FeedItemUtils {

    /**
     * Checks if the given feed item should be visible based on the dictionary of values associated to a
     * feed item.
     *
     * @param feedItem dictionary collection of data representing an individual feed item
     * @return <code>true</code> if the user fulfills the necessary permissions to see this item
     */
    public static boolean isVisibleToUser(PlistDict feedItem) {
        // Items without a "private" value, or with any value other than "true" in any case, stay
        // visible.
        boolean visible = true;
        // The private attribute indicates that only an authenticated user can see the item.
        if (Boolean.valueOf(feedItem.getString("private"))) {
            visible = CommonUtil.isLoggedIn();
        }
        return visible;
    }

    /**
     * Checks to see that the current feed item has the necessary data to properly display
     * all needed information. This check will make sure that the id and title fields are
     * not empty.
     *
     * @param feedItem single feed item instance to evaluate
     * @return <code>true</code> if the given feed item is missing any necessary data points
     */
    static boolean isIncomplete(PlistDict feedItem) {
        // Both id and title must be non-empty; a missing key counts as empty.
        return TextUtils.isEmpty(feedItem.getString("id")) ||
                TextUtils.isEmpty(feedItem.getString("title"));
    }
}
