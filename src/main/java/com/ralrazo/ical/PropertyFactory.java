package com.ralrazo.ical;

import com.c.a.courses.Payload;

/**
 * Interface for factories that create properties from strings.
 */
public interface PropertyFactory {

	/**
	* Creates a property from a raw string.
 	*
	*	param value property line read from iCalendar data stream 
	*
	*	return JsonRecord object typically
	*/
	Payload createProperty(String value);
}
