package com.ralrazo.ical;

import com.c.a.courses.JsonRecord;
import com.c.a.courses.Payload;

/**
 * Factory for creating default Property objects.
 */
public class DefaultPropertyFactory implements PropertyFactory {

	/**
	 * Creates a JsonRecord Object.
	 *
	 *	param value Property line from an iCalendar input stream
	 *	
	 *	return a JsonRecord of the value
	 */
	@Override
	public Payload createProperty(String value) {
		// Each call returns a new JsonRecord built from the raw line, so results are never shared.
		return new JsonRecord(value);
	}

}
