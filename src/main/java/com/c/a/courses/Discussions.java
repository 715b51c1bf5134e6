/*
 * Wraps a record whose "Discussions" array holds discussion threads, each exposed as a Discussion.
 * A Discussion reads its text, author and timestamps from its own table and lists replies from its
 * nested "posts" array. Each reply is again read as a Discussion, so a thread is walked level by
 * level with one type. wrap returns null for payloads that are not JsonRecord.
 */
package com.c.a.courses;

import com.campus.app.AppConfig;

import java.util.Hashtable;

public class Discussions extends JsonRecord {
    public Discussions(JsonRecord aData) {
        super(aData);
    }

    public static Discussions wrap(Payload aData) {
        return (aData instanceof JsonRecord) ? 
                new Discussions((JsonRecord)aData) : 
                    null;
    }

    /**
     * Returns an empty array when the data or the "Discussions" array is missing; each element is
     * cast to Hashtable.
     */
    public Discussion[] getDiscussions() {
        Discussion[] items = new Discussion[0];
        if (getData() != null) {
            Object[] data = getArray("Discussions");
            if (data != null) {
                items = new Discussion[data.length];
                for (int index = 0; index < data.length; index++) {
                    items[index] = new Discussion((Hashtable)data[index]);
                }
            }
        }
        return items;
    }

    /**
     * Discussions and posts share the same structure
     */
    public static class Discussion extends JsonRecord {
        public Discussion(Hashtable table) {
            super(table);
        }
        
        /**
         * Builds a Discussion for each entry of this item's "posts" array, so calling getPosts on
         * a returned post descends one more level; an item without "posts" yields an empty array.
         */
        public Discussion[] getPosts() {
            Discussion[] items = new Discussion[0];
            if (getData() != null) {
                Object[] data = getArray("posts");
                if (data != null) {
                    items = new Discussion[data.length];
                    for (int index = 0; index < data.length; index++) {
                        items[index] = new Discussion((Hashtable)data[index]);
                    }
                }
            }
            return items;
        }
        
        public String getBody() {
            return getString("body");
        }

        public String getThreadId() {
            return getString("threadId");
        }

        /**
         * "modified" and "created" come back as long values through the inherited getLong, unlike
         * the string getters around them.
         */
        public long getModified() {
            return getLong("modified");
        }

        public long getCreated() {
            return getLong("created");
        }

        /**
         * Uses the shared title key from AppConfig, the same key Assignment.getTitle reads.
         */
        public String getTitle() {
            return getString(AppConfig.TITLE_KEY);
        }

        public String getAuthor() {
            return getString("author");
        }

        public String getAuthorInitials() {
            return getString("authorInitials");
        }

        public boolean isLocked() {
            return isTrue("isLocked");
        }

        public String getMessageId() {
            return getString("messageId");
        }

        public String getEnclosureUrl() {
            return getString("enclosureUrl");
        }

        public String getEnclosureType() {
            return getString("enclosureType");
        }

        public String getUniqueId() {
            return getString("uniqueId");
        }
    }
}
