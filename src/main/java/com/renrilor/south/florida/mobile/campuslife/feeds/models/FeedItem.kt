/*
 * Wraps a parsed feed entry as a display item, copying title, category and image fields at
 * creation and deriving dates on demand. createFromArray builds one item per entry, in order, then
 * applyImage picks an image or thumbnail and formatDate produces the date text. updatedTime and
 * publishedTime parse the entry's date strings on first read and cache the result, and timestamp
 * prefers the updated time. Items built with the two-argument constructor have no entry, so
 * reading link, timestamp or either time on them throws.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.models

import android.text.TextUtils
import android.text.format.DateUtils
import com.campus.app.AppConfig
import com.campus.app.core.DateParser
import com.c.a.courses.Feed
import com.c.a.util.CommonUtils
import com.renrilor.south.florida.mobile.campuslife.directory.Main
import com.renrilor.south.florida.mobile.campuslife.time.TimeUtils

class FeedItem() {
    lateinit var originalItem: Feed.FeedEntry
    lateinit var source: FeedSource.SingleFeed
    
    var read: Boolean = false
    var bookmarked: Boolean = false
    var featured: Boolean = false
    var expanded: Boolean = false
    
    var summary: String? = null
    var title: String? = null
    var subtitle: String? = null
    var description: String? = null
    var guid: String? = null
    var image: String? = null
    var thumbnail: String? = null
    var formattedDate: String? = null
    
    /**
     * -1 marks not parsed yet; once the field holds a non-negative value, later reads skip
     * parsing.
     */
    var updatedTime: Long = -1
        private set(value) {field = value}
        get() {
            if (field < 0) {
                val updated = originalItem.getString("updated") ?:
                        originalItem.getString("lastBuildDate")
                field = DateParser.parseToMillis(updated)
            }
            // Values under AppConfig.MIN_TIMESTAMP are stored as 0, which timestamp reads as no
            // updated time.
            if (field < AppConfig.MIN_TIMESTAMP) field = 0
            return field
        }
    
    var publishedTime: Long = -1
        private set(value) {field = value}
        get() {
            if (field < 0) {
                val published = originalItem.getString("published") ?:
                        originalItem.getString("pubDate")
                field = DateParser.parseToMillis(published)
            }
            if (field < AppConfig.MIN_TIMESTAMP) field = 0
            return field
        }
    
    
    constructor(featured: Boolean, title: String): this() {
        this.featured = featured
        this.title = title
    }
    
    val link: String?
        get() {
            var link = originalItem.getString("link")
            // TextUtils.isEmpty is true for null as well as "", so either falls through to the uri
            // field.
            if (!TextUtils.isEmpty(link)) return link
            return originalItem.getString("uri")
        }
    
    val timestamp: Long
        get() {
            val t = updatedTime
            // Uses publishedTime only when updatedTime is 0, such as when it was below
            // MIN_TIMESTAMP; publishedTime may itself be 0.
            return if (t == 0L) publishedTime else t
        }
    
    val label: String
        get() = title ?: guid!!

    companion object {
        
        fun createFromList(type: FeedSource.SingleFeed, items: List<Feed.FeedEntry>): List<FeedItem> {
            return createFromArray(type, items.toTypedArray())
        }
    
        fun createFromArray(type: FeedSource.SingleFeed, items: Array<Feed.FeedEntry>): List<FeedItem> {
            val list = ArrayList<FeedItem>()
        
            for (entry in items) {
                val newItem = FeedItem()
                newItem.apply {
                    originalItem = entry
    
                    source = type
                    summary = entry.category
                    title = entry.title
                    // Subtitle and description start empty rather than null.
                    subtitle = ""
                    description = ""
                    guid = entry.getDescription()
    
                    applyImage(entry, this)
                    formatDate(entry, this)
                }
                list.add(newItem)
            }
    
    
            return list
        }

        //-------------------------------------------------------------------------------
        private fun formatDate(entry: Feed.FeedEntry, item: FeedItem) {
            var formattedDate: String
            var now = System.currentTimeMillis()
            item.formattedDate = entry.getString("formattedDateSince")
        
            // Entries older than a week get an absolute date, newer ones a relative one
            val oneWeekAgo = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS
            var timestamp = entry.getTimestamp()
            if (timestamp < oneWeekAgo) {
                // A timestamp of 0 is older than a week, so an entry without a time shows the
                // current date in the absolute pattern.
                if (timestamp == 0L) timestamp = now
                formattedDate = TimeUtils.formatter.formatDate("MMM dd, yyyy", timestamp)
            } else {
                if (timestamp == 0L) timestamp = now
                now = System.currentTimeMillis()
                // An entry 3 days old lands here and gets its text from timeAgo; one 10 days old
                // takes the branch above and gets a date in the MMM dd, yyyy pattern.
                formattedDate = TimeUtils.formatter.timeAgo(Main.getAppContext(), timestamp, now)
            }
            item.formattedDate = formattedDate
        }
    
        private fun applyImage(entry: Feed.FeedEntry, item: FeedItem) {
            // At most one of image and thumbnail is set; if all three sources are blank, both stay
            // null.
            if (CommonUtils.isBlank(entry.getString("image"))) {
                // Fall back to the enclosure URL, then to the thumbnail
                if (CommonUtils.isBlank(entry.enclosureUrl)) {
                    if (!CommonUtils.isBlank(entry.getString("thumbnail"))) {
                        item.thumbnail = entry.getString("thumbnail")
                    }
                } else {
                    item.image = entry.enclosureUrl
                }
            } else {
                item.image = entry.getString("image")
            }
        }
    }
}
