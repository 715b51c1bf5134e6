/*
 * Hashtable whose put deletes the key when given a null value and always returns null.
 */
package com.ralrazo.ical;

import java.util.Hashtable;

public class NullRemovingHashtable extends Hashtable<Object, Object> {

	@Override
	public synchronized Object put(Object key, Object value) {
		if (this.containsKey(key))
		{
			super.remove(key);
		}
		
		if (null != value)
		{
			return super.put(key, value);
		}
		
		return null;
	}

}
