/*
 * Loads the feed sources listed under the "PublicModule" object of the stored app configuration
 * and keeps the enabled ones, split by type. The constructor parses the configuration and fills
 * both lists once. getSources then hands out the non-event list itself rather than a copy, so any
 * change made through it is seen by later callers.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.models;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.PlistParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedConfig {

    public static final Companion Companion = new Companion(null);
    private final java.util.ArrayList<FeedSource> sources = new ArrayList<>();
    private final java.util.ArrayList<FeedSource> events = new ArrayList<>();

    private JSONObject publicModule;

    public FeedConfig() {
        // optJSONObject yields null when "PublicModule" is missing or is not an object;
        // parseSources then leaves both lists empty.
        publicModule = PlistParser.parseJson(PushNotificationStateStore.getStoredValueSafely("com.dub.app.config")).optJSONObject("PublicModule");
        parseSources();
    }

    /**
     * The constructor ignores the return value; the lists are filled as a side effect.
     */
    private final List<FeedSource> parseSources() {

        // The enabled entries of "sources" in "PublicModule" are split into
        // event sources and all other sources.

        JSONArray sourcesArray = null;
        int sourceArrayCount;

        if (publicModule != null) {
            sourcesArray = publicModule.optJSONArray("sources");
        }

        if (sourcesArray != null && sourcesArray.length() > 0) {

            sourceArrayCount = sourcesArray.length();

            for (int i = 0; i < sourceArrayCount; i++) {

                // Array entries that are not JSON objects come back null and are skipped.
                JSONObject obj = sourcesArray.optJSONObject(i);
                if (obj != null) {
                    FeedSource source = new FeedSource(obj);
                    if (source.isEnabled()) {
                        // The type match ignores case, so "Events" and "EVENTS" also go to the
                        // event list.
                        if (!StringsKt.equals(source.getType(), "events", true)) {
                            sources.add(source);
                        } else {
                            events.add(source);
                        }
                    }
                }
            }


        }

        return sources;
    }

    public final ArrayList<FeedSource> getSources() {
        return sources;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

}
