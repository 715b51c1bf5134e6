/*
 * Wraps a generic record as a Status; wrap returns null for payloads that are not JsonRecord.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class Status extends JsonRecord {
    public static String STATUS_KEY = "status";

    public Status() {
        super(new Hashtable());
    }

    public Status(final JsonRecord data) {
        super(data);
    }

    public static Status wrap(Payload data) {
        return (data instanceof JsonRecord) ? 
                new Status((JsonRecord)data) : 
                    null;
    }
}
