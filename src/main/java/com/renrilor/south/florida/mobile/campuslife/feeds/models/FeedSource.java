/*
 * Wraps one source object from the configuration and expands its "urls" array into SingleFeed
 * values. The constructor copies the flag and the text fields out of the JSON once. buildFeeds
 * later walks the array and pairs each entry's name and url with the source's type and label. JSON
 * errors raised while building are rethrown to the caller without being declared.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.models;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedSource {

    private final JSONObject json;
    private final boolean enabled;
    private final String type;
    private final String udid;
    private final String name;
    private final String label;
    private final JSONArray urls;


    public FeedSource(JSONObject json) {

        this.json = json;
        // Missing keys fall back to defaults: enabled becomes false, the text fields become empty
        // strings and urls stays null.
        enabled = this.json.optBoolean("enabled", false);
        name = this.json.optString("name", "");
        type = this.json.optString("type", "");
        label = this.json.optString("label", "");
        udid = this.json.optString("udid", "");
        urls = this.json.optJSONArray("urls");

    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }


    /**
     * Builds one SingleFeed for each element of urls, in order, using the source type, the
     * element's name, the source label and the element's url. Every feed gets enabled set to
     * false, and a source with three url entries yields three feeds.
     */
    public final List<SingleFeed> buildFeeds() {
        try {
            List<SingleFeed> feeds = new ArrayList<>();

            int urlCount = urls.length();

            for (int i = 0; i < urlCount; i++) {

                // getString throws JSONException when an element lacks "name" or "url". That ends
                // the whole build, and no partial list is returned.
                JSONObject obj = urls.optJSONObject(i);

                // The label goes in as the event category and the url as the url, in the
                // constructor's (eventCategory, url) order.
                feeds.add(
                        new SingleFeed(type,
                                obj.getString("name"),
                                label,
                                obj.getString("url"), false)
                );
            }


            return feeds;
        } catch (Throwable thrown) {
            // Writing throw here lets the compiler treat this branch as ending; sneakyThrow itself
            // never returns.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the checked JSONException of the JSON getters without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the same Throwable that was passed in is thrown with
        // its original type.
        throw (T) thrown;
    }


    /**
     * A value holder for one feed URL. equals and hashCode cover all five fields and compare the
     * strings in a null-safe way.
     */
    public static final class SingleFeed {
        private final String eventType;
        private final String name;
        private final String eventCategory;
        private final String url;
        private final boolean enabled;

        public SingleFeed(String eventType, String name, String eventCategory, String url, boolean enabled) {
            this.eventType = eventType;
            this.name = name;
            this.eventCategory = eventCategory;
            this.url = url;
            this.enabled = enabled;
        }

        public final String getName() {
            return name;
        }

        public final String getEventCategory() {
            return eventCategory;
        }

        public final String getUrl() {
            return url;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof SingleFeed) {
                    SingleFeed singleFeed = (SingleFeed) o;
                    if (Intrinsics.areEqual(eventType, singleFeed.eventType)) {
                        if (Intrinsics.areEqual(name, singleFeed.name)) {
                            if (Intrinsics.areEqual(eventCategory, singleFeed.eventCategory)) {
                                if (Intrinsics.areEqual(url, singleFeed.url)) {
                                    if (enabled == singleFeed.enabled) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A 31-multiplier hash over the fields in declaration order. With every string null
            // and enabled true, the four string terms contribute 0 and the last step adds 1, so
            // the result is 1.
            int result = eventType != null ? eventType.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (eventCategory != null ? eventCategory.hashCode() : 0);
            result = 31 * result + (url != null ? url.hashCode() : 0);
            result = 31 * result + (enabled ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "SingleFeed(eventType=" + eventType + ", name=" + name + ", eventCategory=" + eventCategory + ", url=" + url + ", enabled=" + enabled + ")";
        }


    }

}
