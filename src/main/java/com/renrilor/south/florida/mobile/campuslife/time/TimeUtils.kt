package com.renrilor.south.florida.mobile.campuslife.time

import android.content.Context
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask

/**
 * Date texts of the feed items: absolute dates and "time ago" texts.
 */
object TimeUtils {

    @JvmField
    val formatter = Formatter()

    class Formatter {

        /** millis formatted with a SimpleDateFormat pattern. */
        fun formatDate(pattern: String, millis: Long): String = ItemListTask.formatDate(pattern, millis)

        /** "5 minutes ago", "2 days ago", ... relative to now. */
        fun timeAgo(context: Context?, millis: Long, now: Long): String =
            ItemListTask.formatRelativeTime(context, millis, now)
    }
}
