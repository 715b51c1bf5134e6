/*
 * Wraps a record that describes an institution; institutionKey holds the key name "institution"
 * for callers, and wrap returns null for payloads that are not JsonRecords.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class Institution extends JsonRecord {

	public static Institution wrap(Payload payload) {
		Institution institution = null;
		if (payload instanceof JsonRecord) {
			institution = new Institution((JsonRecord)payload);
		}
		return institution;
	}
	
	public static String institutionKey = "institution";
	
	public Institution() {
		super(new Hashtable());
	}
	
	public Institution(JsonRecord data) {
		super(data);
	}
}
