package com.ralrazo.ical;

import com.c.a.util.CommonUtils;
import com.c.a.util.LongList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Expands RRULE, EXRULE, RDATE and EXDATE lines into day start times within a range. Per-call
 * state lives in fields, so computeDates calls on one instance must not overlap.
 */
class RecurrenceRule {

	// these epochTimes are millisecond longs of some day 
	private long dtStart;
	private LongList dates;    // computed list of recurring event dates
	private LongList exDates;  // list of dates to exclude from the main dates list
 
	private long rangeStart;   // earliest start date we want to include in results
	private long rangeEnd;     // latest end date we want to include in the results
	private long startTime;    // start date with its time of day kept

	// reused while computing dates
	private Calendar calendar;  // calendar needed to determine dates
	private Date date;         // a reusable date object
	
	// RRULE related vars
	private int interval =0;
	private int frequency = 0;   // the Calendar field of the recurrence unit
	private String tzid;

	private int bySetPos = 0;
	private WeekdayNum[] byDay;
	private int[] byMonthDay;
	private int[] byMonth;
	private int count = 0;
    private long until = 0;

	private boolean endless;   // set by yearly rules, which are not clipped at the range end
	
	/**
	 * 24*3600*1000 = 86,400,000 fits in an int, so the int product does not overflow.
	 */
	private static long ONE_DAY_MILLIS = 24*3600*1000; 

//--------------------------------------------------------------------------------------------
	

	/**
	 * Strip the time of day from an epoch time.
	 */
	private long normalizeTime(long epoch, boolean use16Year) {

		// Leaves calendar set to the returned midnight; fillDates and the UNTIL handling step on
		// from that state, so calls must not be reordered.
		date.setTime(epoch);
		calendar.setTime(date);

		if (use16Year) {
			calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
		}
		clearTime(calendar);

		return calendar.getTime().getTime();
	}

//--------------------------------------------------------------------------------------------
	
	private void generateDates() {
		fillDates(dates);
	}
     

    /**
     * Fill up the passed-in list in accordance with the current RRULE spec.
     *
     * param list receives the DTSTART date and the computed recurrences
     */
     private void fillDates(LongList list) {

	// for records with no processed rrule we want to make sure
	// there is a starting point to the list
	list.add(normalizeTime(dtStart, false));
		
	// finally add recurrences up to max
	switch (frequency) {
	// Each branch adds at most count entries after the DTSTART entry, so the list can hold count+1
	// dates until applyLimits trims it, e.g. daily COUNT=3 gives 4 first.
	case Calendar.HOUR_OF_DAY:
		// initialize to start time of day, but calendar date unchanged.
		date.setTime(startTime);
		calendar.setTime(date);

		// Hourly steps from the start's own hour and replaces the midnight entry, e.g. 09:40 with
		// INTERVAL=2 gives 09:00, 11:00, 13:00.
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
			
		// reset the start value to zero minutes
		list.set(0, calendar.getTime().getTime());
			
		// advance by the interval in hours
		calendar.getTime().getTime();
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY)+interval);
		long hstart = calendar.getTime().getTime();

		// add subsequent date values to to the list 
		// until the computed incremental values hit the until date in the range
		for (int i=0; i < count; i++) {
			if (hstart > until || hstart >= rangeEnd) {
	    		break;
			}
			list.add(hstart);
			calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY)+interval);
			hstart = calendar.getTime().getTime();
		}				
		break;
 // end hourly
	case Calendar.DATE:
		// Steps from the DTSTART midnight left in calendar; the lenient calendar rolls an
		// overflowing day over, e.g. day 30 + 7 in a 31-day month gives the 6th.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH)+interval);

		long dstart= calendar.getTime().getTime();

		// add subsequent date values to to the list 
		// until the computed incremental values hit the until date in the range
		for (int i=0; i < count; i++) {
			if (dstart > until || dstart >= rangeEnd) {
	    		break;
			}
			list.add(dstart);

			calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH)+interval);
			dstart= calendar.getTime().getTime();
		}				
		break;
// end daily
	case Calendar.DAY_OF_WEEK:
			// advance start by the interval in weeks
			calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH)+(interval*7)); 

			long wstart= calendar.getTime().getTime();

			// add subsequent date values to to the list 
			// until the computed incremental values hit the until date in the range
			for (int i=0; i < count; i++) {
				if (wstart > until || wstart >= rangeEnd) {
					break;
				}
				list.add(wstart);
				calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH)+(interval*7)); 
				wstart= calendar.getTime().getTime();
			}				
		break;
// end weekly
	case Calendar.MONTH:
		// set to first of month 
		calendar.set(Calendar.DATE, 1);
		// Moving to day 1 first keeps month steps from overflowing: from the 31st, a step into
		// February would roll into March.
		calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH)+interval);
		long mstart= calendar.getTime().getTime();

		// add subsequent date values to to the list 
		// until the computed incremental values hit the until date in the range
		for (int i=0; i < count; i++) {
			if (mstart > until || mstart >= rangeEnd) {
				break;
			}
			list.add(mstart);
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH)+interval); 
			mstart= calendar.getTime().getTime();
		}				
		break;
// end monthly
	case Calendar.YEAR:
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)+interval);
		// Yearly dates ignore UNTIL and the range end; the loop starts at 1, so with the DTSTART
		// entry the list holds exactly count dates, e.g. COUNT=3 gives start plus two.
		long ystart= calendar.getTime().getTime();

		// yearly values are limited by the count only
		for (int i=1; i < count; i++) {
			list.add(ystart);
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)+interval); 
			ystart= calendar.getTime().getTime();
		}				
		// endless turns off end clipping in findEndIndex and stays set for the rest of this
		// computeDates call, including later rules.
		endless = true;
	break;
    //end yearly
	default:
	break;
	}

	// BYMONTH moves each date into the given month
	if (byMonth != null) {
	    int vsize = list.size();
	    for (int i=0; i < vsize; i++) {
		date.setTime(list.get(i));
		calendar.setTime(date);
		// Only the first BYMONTH value is used; RRULE months are 1-12 while Calendar months start
		// at 0.
		calendar.set(Calendar.MONTH, (byMonth[0]-1));
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
		list.set(i, calendar.getTime().getTime());
	    }
	}

    //
    // BYMONTHDAY means every nth of the month
    // set by array values
    //
    if (byMonthDay != null) {
	    int vsize = list.size();
	    for (int i=0; i < vsize; i++) {
		 date.setTime(list.get(i));
		 calendar.setTime(date);

		 // Only the first BYMONTHDAY value is used. Negative values count from the end: -1 in a
		 // 31-day month gives 31+(-1)+1 = 31, -2 gives 30.
		 int maxdate = CommonUtils.daysInMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR)); 

		 // occurrence is outside the days available of month
		 if (byMonthDay[0] > maxdate) {
		   // A zero entry sorts before DTSTART, so findStartIndex passes over it.
		   list.set(i, 0L);
		   continue;		   
                 }

		 // negative occurrence counts back from the end of the month
		 if (byMonthDay[0] < 0) 
		    calendar.set(Calendar.DATE, maxdate+byMonthDay[0]+1);
		 else
		    calendar.set(Calendar.DATE, byMonthDay[0]);

		 calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
		 list.set(i, calendar.getTime().getTime());
             }
    }

	// BYDAY moves each date onto the given weekday of its month,
	// BYDAY may be a list too
	if (byDay != null) {
	    int vsize = list.size();
	    for (int i=0; i < vsize; i++) {
		date.setTime(list.get(i));
		calendar.setTime(date);

		 // only the first weekday is used here
		 if (bySetPos != 0) {		 	
		 	// With BYSETPOS the position picks the date and week offsets are ignored.
		 	advanceToSetPosition();

		 } else if (byDay[0].weekOffset == 0) {

			  calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			  calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			  calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));

			  // Moves to the Sunday of the date's calendar week, then walks forward; unrecognized
			  // codes parse as Sunday, so the walk always ends within seven steps.
			  calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);		
		 	while (calendar.get(Calendar.DAY_OF_WEEK) != byDay[0].dayOfWeek)  {
			 	calendar.set(Calendar.DATE, calendar.get(Calendar.DATE)+1);
			 }
		 } else if (byDay[0].weekOffset < 0) {
			  calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			  calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			  calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
			  int offset = 0;
			  // subtract the weeks from the end of the month to move backwards
	      		  int maxDate = CommonUtils.daysInMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));		
			  // Starts whole weeks before the month's end: -1 in a 31-day month starts at 31-7+1 =
			  // 25, so the walk finds the last such weekday in 25..31.
			  offset  = maxDate + (byDay[0].weekOffset * 7) + 1;

			  calendar.set(Calendar.DATE, offset);		

		 	while (calendar.get(Calendar.DAY_OF_WEEK) != byDay[0].dayOfWeek)
			 	calendar.set(Calendar.DATE, calendar.get(Calendar.DATE)+1);

		  } else {
			  calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			  calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			  calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));

			  // The nth occurrence lies in days 1+(n-1)*7 to n*7, e.g. n=2 searches from the 8th.
			  int offset = 1;
			  if (byDay[0].weekOffset > 1)
				  offset  = 1 + ((byDay[0].weekOffset - 1) * 7);

		  	calendar.set(Calendar.DATE, offset);		
		 	while (calendar.get(Calendar.DAY_OF_WEEK) != byDay[0].dayOfWeek)
			 	calendar.set(Calendar.DATE, calendar.get(Calendar.DATE)+1);
		  }

		 calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
		 long epoch = calendar.getTime().getTime();
		list.set(i, epoch);
	    }

	// in the case of a weekly rrule all the weeks hang off the main date
	if (byDay.length > 1 && bySetPos == 0) {
		date.setTime(list.get(0));
		calendar.setTime(date);
		int mainday = calendar.get(Calendar.DAY_OF_WEEK);

	// add the remaining weekdays of the first week
		for (int i=1; i < byDay.length; i++) {
			// In the first week only weekdays numbered after DTSTART's (Sunday=1 to Saturday=7)
			// are added, so earlier days of that week are not produced.
			if (byDay[i].dayOfWeek > mainday) {
		 					calendar.set(Calendar.DAY_OF_WEEK, byDay[i].dayOfWeek);
		 					calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
							list.add(calendar.getTime().getTime());
			}
		}

	// the position of the weekly instances aligns to the main dtstart day
		for (int i=1; i < vsize; i++) {
			date.setTime(list.get(i));
			calendar.setTime(date);

			for (int j=1; j < byDay.length; j++) {
					calendar.set(Calendar.DAY_OF_WEEK, byDay[j].dayOfWeek);
		 					calendar.set(Calendar.DATE, calendar.get(Calendar.DATE));
							list.add(calendar.getTime().getTime());
			}
		}
	}

	}

    }

//--------------------------------------------------------------------------------------------
	

    private void clearTime(Calendar calendar) {
    			calendar.set(Calendar.HOUR_OF_DAY, 0);
    			calendar.set(Calendar.MINUTE, 0);
    			calendar.set(Calendar.SECOND, 0);
    }

//--------------------------------------------------------------------------------------------

    private void generateExDates() {
	fillDates(exDates);
     }

//--------------------------------------------------------------------------------------------

     /**
      * Parse a comma separated list of integers.
      *
      * param s string to split
      *
      * return new array of ints, or null if there are none
      */ 
      private int[] parseIntList(String s) {
 
		String[] stringList = CommonUtils.splitOn(s, ',');
 		int[] intList;
 		
		if (stringList != null && stringList.length > 0) {
			 intList = new int[stringList.length];

			// A non-numeric entry throws NumberFormatException out of computeDates.
			for (int i = 0; i < stringList.length; i++)
                		intList[i] = Integer.parseInt(stringList[i]);
		} else {
			intList = null;
 		}
 		
 		return intList;
     }
 
     /** Restore the rule defaults before a new rule is parsed. */
	private void resetRule() {
			// Runs for every RRULE and EXRULE, so BY parts do not carry over; count and until stay
			// as the last rule left them when applyLimits runs, and until defaults to the already
			// normalized rangeEnd.
			interval = 1;
			frequency = Calendar.DATE;
			byDay = null;
			byMonth = null;
			byMonthDay = null;
			bySetPos = 0;
			count = 999;
			until = rangeEnd;
	}

//--------------------------------------------------------------------------------------------
     
     /**
      * Parse weekday RRULE parts.
      */
     private WeekdayNum[] parseWeekdays(String s) {
 
		WeekdayNum[] days = null;
 		
        if (s != null) {

			String[] items = CommonUtils.splitOn(s.trim(), ',');
 
			if (items != null && items.length > 0) {
				int dlength = items.length;
				days = new WeekdayNum[dlength];
 
				for (int i = 0; i < dlength; i++) {
					try {
						String theval = items[i].trim();

						// E.g. "+2MO" and "2MO" give offset 2, "-1FR" gives -1, a bare "MO" gives
						// 0.
						if (theval.indexOf('+') == 0)
							theval = theval.substring(1);

						int valuelen = theval.length();
						String todw = (valuelen > 2)? theval.substring(valuelen - 2) : theval; 

						days[i] = new WeekdayNum();
						days[i].weekOffset = (valuelen > 2) ? Integer.parseInt(theval.substring(0, valuelen - 2)) : 0;

                    		// Two letters per day after a two-letter pad, so SU at index 2 gives 1
                    		// and SA at 14 gives 7, matching Calendar.SUNDAY to SATURDAY; odd
                    		// indexes straddle two codes and are rejected, leaving the default
                    		// Sunday.
                    		int dayIndex = ("xxSUMOTUWETHFRSA").indexOf(todw);
                    		if (dayIndex >= 2 && dayIndex % 2 == 0) {
                    			days[i].dayOfWeek = dayIndex/2;
                    		}
                	    } catch (Exception e) {
                    		// A malformed offset leaves this entry at its defaults, Sunday with
                    		// offset 0, and the remaining days are still parsed.
                    		com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                	    }
				}
            }
		}
		return days;
	}

//--------------------------------------------------------------------------------------------
 
     /**
      * Remove all values that should not be in the list.
      */
     private void applyLimits() {

               // Sorting must come first: BYDAY extras and RDATEs are appended out of order, and
               // the scans below stop at the first date past a bound.
               dates.sort();
               skipEarlierDates();

		int iStart = findStartIndex();
		int iEnd = findEndIndex();
		
		long[] a = dates.toArray();

		if (iStart == iEnd) {
			// this is needed so lists with init values actually get cleared...
			dates.setAll(new long[0]);
		} else if (iStart > 0 || iEnd < a.length) {
			// only copy when the limits trim the list
			if (iEnd > iStart) {
				long[] a2 = new long[iEnd - iStart];

				System.arraycopy(a, iStart, a2, 0, iEnd - iStart);

				dates.setAll(a2);
			}
		}

	    // remove the date on the day of each exdate
	    for (int i=0; i < exDates.size(); i++) {
			// Dates and exdates are both midnights, so a gap under one day means the same calendar
			// day; each exdate removes at most one date.
			long chk = exDates.toArray()[i];
			
			for (int j=0; j < dates.size(); j++) {
				long ck = dates.toArray()[j];
				long diff = ck - chk;
				diff = (diff < 0)? chk - ck : diff; 

				if (diff < ONE_DAY_MILLIS) { 
					dates.removeAt(j);
					break;
				}
			}
           	 }

        // trim any excess count values from end of list
		if (dates.size() > count) {
			long[] a2 = dates.toArray();

			long[] a3 = new long[count];
			System.arraycopy(a2, 0, a3, 0, count);
			dates.setAll(a3);
		}
     }

//--------------------------------------------------------------------------------------------
   
     private void skipEarlierDates() {
 		if (rangeStart > 0) {
            		// count down the instances that fall before the range
            		long[] a = dates.toArray();
            		for (int i=0; i < a.length; i++) {
            			// Occurrences before the range still use up COUNT, e.g. COUNT=5 with two
            			// of them before rangeStart leaves at most three.
            			if (a[i] < rangeStart) { 
            	        if (count == 0) break;
  
 					if (a[i] >= this.dtStart) 
            	        		count--;  
            			} else {
            				break;
            			}
             }
		 }
    }
 
//--------------------------------------------------------------------------------------------
 
    private int findStartIndex() {
		
    long[] a = dates.toArray();
	
	int i = 0;
	
	for (int j = 0; j < a.length; j++) {
		// find first date that satisfies both the range start and dtstart
		if (a[j] >= rangeStart && a[j] >= dtStart) return j;
		// If no date qualifies the result is the list length.
		i = j + 1;
	}
	
		return i;
	}
	
//--------------------------------------------------------------------------------------------
	
	private int findEndIndex() {
		
		long[] a = dates.toArray();
		int iEnd = a.length;

		// The nearer of rangeEnd and UNTIL bounds the list; a date equal to it is kept.
		long maxDate = (rangeEnd > until)? until : rangeEnd;
		
	// don't clip lists with endless date 

		for (int i = 0; i < a.length; i++) {
			if (a[i] > maxDate && !endless) {
				iEnd = i;
				break;
			}
		}

		return iEnd;
	}
	
//--------------------------------------------------------------------------------------------
        /**
         * Advance to the occurrence on the current calendar month and year.
         * The day of occurrence depends on the BYSETPOS value,
         * which is a numeric occurrence offset into the list
         * of BYDAY occurrences.
         */

         private void advanceToSetPosition( ) {
             // Counts days whose weekday is in BYDAY, backwards from the month's last day for
             // negative positions and forwards from the 1st otherwise, leaving calendar on the
             // match; e.g. MO,TU,WE,TH,FR with BYSETPOS=-1 gives the month's last weekday.
             if (bySetPos < 0) {
			     int max = CommonUtils.daysInMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
				 boolean foundit = false;
				 int foundset = 0;

                 // negative index, so search backwards from end of month
                 while (!foundit) {

					  calendar.set(Calendar.DATE, max--);

					  for (int j=0; j < byDay.length; j++) {
                         	if (byDay[j].dayOfWeek == calendar.get(Calendar.DAY_OF_WEEK)) {
                                 if (++foundset >= -bySetPos) {
                                     foundit = true;
                                 }
                                 // A day counts once even if its weekday is listed twice.
                                 break;
                                 }
                             }
                 }
             } else { // setpos is a positive offset from beginning of month
                 boolean foundit = false;
                 int foundset = 0;
				 int day = 1;
				 
                 while (!foundit) {

					  calendar.set(Calendar.DATE, day++);

					  for (int j=0; j < byDay.length; j++) {
                         	if (byDay[j].dayOfWeek == calendar.get(Calendar.DAY_OF_WEEK)) {
                                 if (++foundset >= bySetPos) {
                                	 foundit = true;
						}
                                 break;
                             }
                          }
                 }
             }
         }

//--------------------------------------------------------------------------------------------
					
	LongList computeDates(String rruleString, String idtzid, long start, long rstart, long rend) {
    
    	dtStart = start;
    	startTime = start;
	    	
    	rangeStart = rstart;
	    rangeEnd = rend;
	    	
    	exDates = new LongList();
    	dates = new LongList();
			// All midnights are taken in this zone; TimeZone.getTimeZone falls back to GMT for an
			// unknown ID.
			calendar = Calendar.getInstance(TimeZone.getTimeZone(idtzid));
			date = new Date(0L); 
		
		// dtStart becomes a midnight while startTime keeps the time of day for hourly rules.
		dtStart = normalizeTime(dtStart, false);
		rangeStart = normalizeTime(rangeStart, true);
		rangeEnd = normalizeTime(rangeEnd, true);

		String rrule = null;
		endless = false;
		tzid = idtzid;
    	
        int posRRuleStart = 0;
        int posRRuleEnd;
		// Only lines ending in a newline are read; text after the last newline is not parsed.
		while ((posRRuleEnd = rruleString.indexOf("\n", posRRuleStart)) != -1) {
			
			String rule = rruleString.substring(posRRuleStart, posRRuleEnd);
				
			if (rule.startsWith("RRULE:")) {
				rrule = rule.substring(6);
				parseRule(rrule);

				generateDates();
				
			} else if (rule.startsWith("EXRULE:")) {
				rrule = rule.substring(7);
                                 parseRule(rrule);

				generateExDates();
				
			} else if (rule.startsWith("RDATE:")) {
				rrule = rule.substring(6);
				long epochDate = CommonUtils.parseIsoDate(rrule, tzid);

				if (!CommonUtils.hasUtcMarker(rule)) {
				        epochDate = CommonUtils.addZoneOffset(dtStart, epochDate, idtzid);
				}

				// RDATE and EXDATE are reduced to midnights so they compare with generated dates
				// by day.
				dates.add(normalizeTime(epochDate, true));

			} else if (rule.startsWith("EXDATE:")) {
				rrule = rule.substring(7);
				long epochDate = CommonUtils.parseIsoDate(rrule, tzid);

				if (!CommonUtils.hasUtcMarker(rule)) {
				   epochDate = CommonUtils.addZoneOffset(dtStart, epochDate, idtzid);
				}

				exDates.add(normalizeTime(epochDate, true));
				
		  	}

			posRRuleStart = posRRuleEnd + 1;
		}

		applyLimits();

		// calendar and exDates are rebuilt at the start of each call; the returned list is not
		// touched again, as the next call makes a new one.
		calendar = null;
		exDates = null;
        
		return dates;
	}
    
//--------------------------------------------------------------------------------------------
    
    private void parseRule(String rrule) {
    	// At most ten semicolon parts are read; further parts are ignored.
    	int maxRuleItems = 10;

        if (rrule == null || rrule.length()==0) return;
        if (rrule.trim().length()==0) return;    

    	// Defaults are restored only for a non-blank rule; a blank one returns early and keeps the
    	// previous settings.
    	resetRule();
		String freq = null;
		
		while (rrule != null && maxRuleItems > 0) {
			String item;
			
			maxRuleItems--;
			int posSemi = rrule.indexOf(";");
			
			if (posSemi != -1) {
				item = rrule.substring(0, posSemi);
				
				rrule = rrule.substring(posSemi+1).trim();

			} else {
				item = rrule.trim();
				rrule = null;
			}
			
			if (item.startsWith("FREQ=")) {
				freq = item.substring(5);

			} else if (item.startsWith("INTERVAL=")) {
				int value = CommonUtils.parseIntOrZero(item.substring(9));
				// Values that do not parse above zero keep the interval already set.
				if (value > 0) {
					interval = value;
				}

			} else if (item.startsWith("UNTIL=")) {
				// Read in tzid, which computeDates sets before any line is parsed.
				until = CommonUtils.parseIsoDate(item.substring(6), tzid);
				until = normalizeTime(until, true);

            	// move until to the last hour of its day
		    	calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY)+23);
				until = calendar.getTime().getTime();

			} else if (item.startsWith("BYDAY=")) {
				byDay = parseWeekdays(item.substring(6));

			} else if (item.startsWith("BYMONTH=")) {
				byMonth = parseIntList(item.substring(8));

			} else if (item.startsWith("BYMONTHDAY=")) {
				byMonthDay = parseIntList(item.substring(11));

			} else if (item.startsWith("BYSETPOS=")) {
				int value = CommonUtils.parseIntOrZero(item.substring(9));
				// Values outside -366 to 366 are ignored; zero turns BYSETPOS off.
				if (value >= -366 && value <= 366) {
					bySetPos = value;
				}

            } else if (item.startsWith("COUNT=")) {
            	int value = CommonUtils.parseIntOrZero(item.substring(6));
            	// COUNT=0 is accepted; negative values are ignored.
            	if (value >= 0) {
            		count = value;
            	}

			}
		}

    	// frequency is stored as the Calendar field it steps
		if (freq.equalsIgnoreCase("YEARLY")) {
			// FREQ must be present, as freq is used without a null check; an unrecognized value
			// keeps DAILY from resetRule.
			frequency = Calendar.YEAR;
			
		} else if (freq.equalsIgnoreCase("MONTHLY")) {
			frequency = Calendar.MONTH;
			
		} else if (freq.equalsIgnoreCase("WEEKLY")) {
			frequency = Calendar.DAY_OF_WEEK;
                    }
					
		else if (freq.equalsIgnoreCase("DAILY")) {
			frequency = Calendar.DATE;
			
		} else if (freq.equalsIgnoreCase("HOURLY")) {
			frequency = Calendar.HOUR_OF_DAY;
		} 
   }

//--------------------------------------------------------------------------------------------
 
    /** Supports computing 'nthweekday' types of instances. */
    private static class WeekdayNum {
        
    	/** Day of week, where 1=Sunday, 2=Monday, etc. */
    	int dayOfWeek = 1;
    	
    	/** Offset for nth occurrence of dayOfWeek. */ 
    	int weekOffset = 0;
    	
    }    
}
