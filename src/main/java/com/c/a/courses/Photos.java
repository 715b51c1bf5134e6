/*
 * Wraps a record holding a "photos" array and exposes each element as a Photo attribute entry;
 * addPhoto writes a photo's data under the same key. wrap returns null for payloads that are not
 * JsonRecord.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class Photos extends JsonRecord {
    public static String PHOTOS_KEY = "photos";

    public Photos() {
        super(new Hashtable());
    }

    public Photos(JsonRecord aData) {
        super(aData);
    }

    public static Photos wrap(Payload aData) {
        return (aData instanceof JsonRecord) ? 
                new Photos((JsonRecord)aData) : 
                    null;
    }

    /**
     * A null photo is ignored; otherwise the photo's own data is passed to setValue under
     * "photos".
     */
    public void addPhoto(Photo aItem) {
        if (aItem != null) {
            setValue(PHOTOS_KEY, aItem.getData());
        }
    }

    /**
     * Empty array when the data or the array is missing; elements are cast to Hashtable.
     */
    public Photo[] getPhotos() {
        Photo[] items = new Photo[0];
        if (getData() != null) {
            Object[] data = getArray(PHOTOS_KEY);
            if (data != null) {
                items = new Photo[data.length];
                for (int index = 0; index < data.length; index++) {
                    items[index] = new Photo((Hashtable)data[index]);
                }
            }
        }
        return items;
    }
    
    public static class Photo extends EntryTypes.AttributeEntry {
        public Photo() {
            super(new Hashtable());
        }

        public Photo(Hashtable aData) {
            super(aData);
        }
    }
}
