package com.ralrazo.ical;

import com.c.a.util.CommonUtils;
import java.util.TimeZone;

class TimeZones {

    	private static String BEGIN_MARKER = "BEGIN:VTIMEZONE";
    	private static String END_MARKER = "END:VTIMEZONE";
    	private static String TZID_PREFIX = "TZID:";
    
//--------------------------------------------------------------------------------------------
    
		private static String substringAfterLast(char delim, String s) {
 		
		int from = s.lastIndexOf(delim);
		// A delimiter at index 0, or no delimiter at all, gives null.
		String result = (from > 0)? s.substring(from + 1, s.length()) : null;
 		
			return result == null ? null : result.trim();
 	}

//--------------------------------------------------------------------------------------------
 

    /**
     * Find the TimeZone for a tzid.
     *
     * param tzid  timezone id string from an RRULE
     *
     * return the normalized time zone id, or null if none is known
     */
    synchronized static String normalizeTimeZoneId(String tzid) {
    	
    	TimeZone tz = null;
    	
    	if (tzid != null) {
    		
    		tzid = tzid.replace('"', ' ').trim();
    	
    		if (tzid.startsWith("GMT")) {
    		
    	    	tz = TimeZone.getTimeZone(tzid);
    	    	
    	    } else {
    	    
    	    	// TimeZone.getTimeZone returns GMT for unknown ids, so a GMT result from a non-GMT
    	    	// name means the lookup failed.
    	    	tz = TimeZone.getTimeZone(tzid);
    			
    			// if tz fails, try alternate setups
    			if (tz.getID().startsWith("GMT")) {
    			
    				// Names such as "Eastern Standard Time" are mapped by their prefix.
    				String altId = mapZoneAlias(tzid);
    			
    				if (altId != null) {
    					tz = TimeZone.getTimeZone(altId);
    					
    					if (tz.getID().startsWith("GMT")) {
    				    	tz = null;
    					}
			    } else {
			    	tz = null;
			    }
			}
		}
    	}
    	
    	return tz != null ? tz.getID() : null;
    }
    
  //--------------------------------------------------------------------------------------------
  
      /**
       * Find the TimeZone string in a VTIMEZONE or RRULE string.
       *
       * param s String containing a TZID= parameter
       *
       * return normalized TZID string, "GMT" for UTC values, or null
       */
      static String parseTzid(String s) {
      	
      	String result = null;
      	int begin = s.indexOf("TZID=");
      	
      	// TZID= must follow a property name, as in "DTSTART;TZID=...:", so a match at index 0 is
      	// ignored. The value ends at the next colon.
      	if (begin > 0) {
              
      		begin += 5;
      	    int end = s.indexOf(':', begin);
      	    
      	    if (end > 0) {
      	        result = normalizeTimeZoneId(s.substring(begin, end));
      	    }
      	    
      	} else if (CommonUtils.hasUtcMarker(s)) {
			// With no TZID, a UTC marker yields GMT.
			result = "GMT";
      	}
         
          return result;
      }  

//--------------------------------------------------------------------------------------------
	
	private static String mapZoneAlias(String zone) {
		
		if (zone != null) {
			if (zone.indexOf("TZID=") >= 0) {
				// Keeps only the text after the last equals sign.
				zone = substringAfterLast('=', zone);
			}
		
			zone = zone.toLowerCase();
			
			if (zone.startsWith("eastern")) {
				return "America/New_York";
		
			} else if (zone.startsWith("central")) {
				return "America/Chicago";
		
			} else if (zone.startsWith("mountain")) {
				return "America/Denver";
		
			} else if (zone.startsWith("pacific")) {
				return "America/Los_Angeles";
			}
		}
	
		return null;
	}

}
