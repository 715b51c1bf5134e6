/*
 * Persists the public feed setup in a preferences file. saveConfiguration stores a JSON array as
 * text, setConfigured and isConfigured track a flag, and getFeeds parses the text back into
 * SingleFeed records, keeping only enabled entries. reset returns both values to their defaults
 * and closes the application's box store through Main.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.delegates

import android.content.Context
import android.content.SharedPreferences
import com.renrilor.south.florida.mobile.campuslife.directory.Main
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedSource.SingleFeed
import org.json.JSONArray

class PublicFeedStore(context: Context) {

    private val appContext: Context = context
    private var prefs: SharedPreferences

    init {
        prefs = appContext.getSharedPreferences("public_tab", 0)
    }

    /** Internal Util Functions */
    private fun readData() : String? {
        // Falls back to an empty JSON array, so getFeeds returns no feeds before anything is
        // saved.
        return prefs.getString("DATA", "[]")
    }

    private fun clearData() {
        prefs.edit().putString("DATA", "").apply()
    }

    /** Public Functions */
    fun saveConfiguration(configuration: JSONArray) {
        clearData()
        prefs.edit().putString("DATA", configuration.toString()).apply()
    }

    fun setConfigured(configured: Boolean) {
        prefs.edit().putBoolean("IS_CONFIGURED", configured).apply()
    }

    fun isConfigured() : Boolean {
        return prefs.getBoolean("IS_CONFIGURED", false)
    }

    /** Public Functions Getters */
    fun getFeeds(): List<SingleFeed> {
        val feeds: MutableList<SingleFeed> = mutableListOf()
        // Expects an array of objects in which each key names a group holding an array of feeds.
        // For example, [{"news":[{"name":"A","url":"u","label":"L","enabled":true}]}] yields one
        // SingleFeed("news","A","L","u",true), and a missing field throws JSONException.
        val feedObjectArrays = JSONArray(readData())

        for (i in 0 until (feedObjectArrays.length())) {
            val feedObject = feedObjectArrays.getJSONObject(i)
            val feedKeys = feedObject.keys()

            while (feedKeys.hasNext()) {
                val feedSubKey = feedKeys.next().toString()
                val feedItems = feedObject.getJSONArray(feedSubKey)

                for (j in 0 until (feedItems.length())) {
                    val feedObjectItem = feedItems.getJSONObject(j)
                    // Disabled feeds are skipped, so every returned SingleFeed carries enabled
                    // true.
                    if(feedObjectItem.getBoolean("enabled")) {
                        val feedName: String = feedObjectItem.getString("name")
                        val feedUrl: String = feedObjectItem.getString("url")
                        val feedLabel: String = feedObjectItem.getString("label")
                        val feedEnabled = feedObjectItem.getBoolean("enabled")

                        feeds.add(SingleFeed(feedSubKey, feedName, feedLabel, feedUrl, feedEnabled))
                    }
                }
            }
        }

        return feeds
    }

    fun reset() {
        prefs.edit().putString("DATA", "[]").apply()
        prefs.edit().putBoolean("IS_CONFIGURED", false).apply()

        (appContext.applicationContext as Main).closeBoxStore()
    }

    companion object
}
