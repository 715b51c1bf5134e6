/*
 * Record with a single accessor, getKey, whose key name comes from AppConfig.keyName; the
 * no-argument constructor starts with an empty table.
 */
package com.c.a.courses;

import com.campus.app.AppConfig;
import java.util.Hashtable;

@SuppressWarnings("unused")
public class SimpleRecord extends JsonRecord {

	public SimpleRecord() {
		super(new Hashtable());
	}
	
	public SimpleRecord(Hashtable data) {
		super(data);
	}
	
	public String getKey() {
		return getString(AppConfig.keyName);
	}
}
