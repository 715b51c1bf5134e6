package com.renrilor.south.florida.mobile.campuslife.directory.courses;

import com.c.a.courses.JsonRecord;
import com.c.a.courses.Payload;

import java.util.Hashtable;

/**
 * Decodes the raw payload of the badge-list request into a list of available
 * badges.
 */
public class BadgeList extends JsonRecord {
	/**
	 * One entry of the "Avalible_Badges" array, read through its "code" and "description" fields.
	 */
	public static class Badge extends JsonRecord {
		public Badge(Hashtable jso) {
			super(jso);
		}

		public String getCode() {
			return getString("code"); //$NON-NLS-1$
		}

		public String getDescription() {
			return getString("description"); //$NON-NLS-1$
		}
	}

	/**
	 * @param raw the raw payload for this request
	 */
	public BadgeList(JsonRecord raw) {
		super(raw);
	}

	/**
	 * @param raw a payload, which may be null or of the wrong type
	 * @return the wrapped badge list, or null if the payload is not a JSO
	 */
	public static BadgeList wrap(Payload raw) {
		return (raw instanceof JsonRecord) ? new BadgeList((JsonRecord) raw) : null;
	}

	/**
	 * @return the badges parsed from the raw payload; never null, possibly empty
	 */
	public Badge[] getBadges() {
		Badge[] result = new Badge[0];
		if (null != getData()) {
			// The key spelling "Avalible_Badges" must match the payload exactly.
			Object[] list = getArray("Avalible_Badges"); //$NON-NLS-1$
			if (null != list) {
				result = new Badge[list.length];
				for (int i = 0; i < list.length; i++) {
					// Every element is cast to Hashtable, so an element of any other type throws
					// ClassCastException.
					result[i] = new Badge((Hashtable) list[i]);
				}
			}
		}
		return result;
	}
}
