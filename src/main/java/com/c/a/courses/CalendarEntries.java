/*
 * Presents a JSON-derived record as a list of calendar events, each read from iCalendar-style keys
 * such as DTSTART, DTEND, RRULE and TIMEZONE in its backing Hashtable. wrap accepts any Payload
 * that is a JsonRecord, and getEntries turns the stored "entries" array into CalendarEntry
 * objects. The start and end time getters can shift the raw stored millis by the entry's zone
 * offset before passing them to DayBounds.toLocalMillis.
 */
package com.c.a.courses;

import biweekly.component.VEvent;

import java.util.Enumeration;
import java.util.Hashtable;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.common.util.DayBounds;

public class CalendarEntries extends JsonRecord	{
	public CalendarEntries(JsonRecord record) {
		super(record);
	}
	
	public CalendarEntries(Hashtable entryData) {
		super(entryData);
	}

	/**
	 * Returns null for any Payload that is not a JsonRecord, so callers must check the result.
	 */
	public static CalendarEntries wrap(Payload data)	{
		if(data instanceof JsonRecord)	{
			return new CalendarEntries((JsonRecord)data);
		}else	{
			return null;
		}
	}
	
	public static class CalendarEntry extends JsonRecord	{
		public CalendarEntry() {
			super(new Hashtable());
		}

		public CalendarEntry(Hashtable entryData) {
			super(entryData);
		}

		/**
		 * Copies only top-level values, each kept as the stored object, so nested values are
		 * shared with the source.
		 */
		public static synchronized CalendarEntry copy(CalendarEntry source){
			CalendarEntry newEntry = null;
			if(source != null){
				Hashtable data = source.getData();
				newEntry = new CalendarEntry();
				Enumeration hashKeys = data.keys();
				while(hashKeys.hasMoreElements()){
					// Keys are cast to String, so a table holding any other key type throws
					// ClassCastException here.
					String next = (String)hashKeys.nextElement();
					newEntry.getData().put(next, data.get(next));
				}
			}
			return newEntry;
		}

        public VEvent getVEvent()   {
            VEvent response = null;
            // The event is nested: the value under "VEvent" must itself be a Hashtable, whose own
            // "VEvent" key holds the biweekly object, or the cast throws.
            Object event = get("VEvent");

            if (event != null)  {
                Hashtable contents = (Hashtable)event;
                if (contents.get("VEvent") != null)   {
                    response = (VEvent)(contents.get("VEvent"));
                }
            }

            return response;
        }

        /**
         * Each call appends data plus a newline, so addRuleLine("A") then addRuleLine("B") leaves
         * RRULE as "A\nB\n".
         */
        public void addRuleLine(String data){
			String rrule = getString("RRULE");
			if(rrule == null){
				rrule = data;
			}else{
				rrule += data;
			}
			rrule += '\n';
			setString("RRULE",rrule);
		}
		
		public String getTimezone()	{
			return getString("TIMEZONE");
		}
		
		public String getDescription()	{
			return getString("DESCRIPTION");
		}
		
		public long getDuration()	{
			return getLong("DURATION");
		}
		
		public long getEndTime()	{
			long cal2 = getEnd();
			if(cal2 > 0){
				String tzString = getTimezone();				
				// Zone names found inside the string "GMTUTC", such as "GMT" or "UTC", skip the
				// shift; otherwise the zone's offset at that instant, daylight saving included, is
				// subtracted, so a +2 hour zone turns 10,000,000 into 2,800,000.
				if(tzString != null && !"GMTUTC".contains(tzString)){
					java.util.TimeZone tz = java.util.TimeZone.getTimeZone(tzString);
					int off = tz.getOffset(cal2);
					cal2 -= off;
				}
                cal2 = DayBounds.toLocalMillis(cal2);
			}
			return cal2;
		}
		
		public long getEnd()	{
			long cal2 = getLong("DTEND");
			// A DTEND of zero or below falls back to DTSTART plus one day, so a start of 1,000
			// gives 86,401,000.
			if(cal2 <= 0){
				cal2 = getStart();
				// one day in milliseconds
				cal2 += 86400000L;
			}
			return cal2;
		}
		
		public String getLocation()	{
			return getString("LOCATION");
		}
		
		public long getStartTime()	{
			long cal2 = getStart();
			if(cal2 > 0){
				String tzString = getTimezone();				
				if(tzString != null && !"GMTUTC".contains(tzString)){
					java.util.TimeZone tz = java.util.TimeZone.getTimeZone(tzString);
					int off = tz.getOffset(cal2);
					cal2 -= off;
				}
                cal2 = DayBounds.toLocalMillis(cal2);
			}
			return cal2;
		}
		
		public long getStart()	{
			return getLong("DTSTART");
		}
		
		public String getSummary()	{
			return getString("SUMMARY");
		}
		
		public String getRrule()	{
			return getString("RRULE");
		}
	}
	
	public CalendarEntry[] getEntries()	{
		CalendarEntry[] result = new CalendarEntry[0];
		if(getData() != null)	{
			Object[] prodArr = getArray("entries");
			if(prodArr != null)	{
				CommonUtils.sortByType(prodArr, CalendarEntry.class);
				result = new CalendarEntry[prodArr.length];
				for(int i = 0; i< prodArr.length; i++)	{
					// Elements that are already JsonRecord are cast straight to CalendarEntry,
					// Hashtables are wrapped, and any other element leaves a null slot in the
					// result.
					if(prodArr[i] instanceof JsonRecord){
						result[i] = (CalendarEntry)prodArr[i];
					}else if(prodArr[i] instanceof Hashtable){
						result[i] = new CalendarEntry((Hashtable)prodArr[i]);
					}
				}
			}
		}		
		return result;
	}
}
