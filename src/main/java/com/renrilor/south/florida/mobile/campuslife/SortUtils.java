/*
 * Supplies Comparator implementations that order the app's record lists: schedule and meeting
 * rows, roster, directory and vCard entries, assignments and other JSON records, terms, feed
 * items, discussions, courses, launch configs, calendar entries, email messages, notifications and
 * section or term keys. Each raw compare method casts both arguments to one record type and hands
 * them to a typed method (compareItems, compareSections or compareTerms), so a list holding any
 * other type throws ClassCastException. Shared static helpers read date fields under two key
 * spellings and turn JSON-style date strings into milliseconds. Several date comparators put the
 * static now value in place of a zero timestamp. Many break ties on a text field, often with null
 * text replaced by "0000". The comparators hold no instance fields.
 */
package com.renrilor.south.florida.mobile.campuslife;

import android.util.Log;

import com.campus.app.core.DateParser;
import com.c.a.courses.AcademicCareerList;
import com.c.a.courses.Assignments;
import com.c.a.courses.CalendarEntries;
import com.c.a.courses.CampusList;
import com.c.a.courses.ClassRoster;
import com.c.a.courses.Courses;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.Discussions;
import com.c.a.courses.Feed;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.Subjects;
import com.c.a.courses.Terms;
import com.c.a.courses.VCard;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessage;
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedItem;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class and its inner classes sort data.
 */
public class SortUtils {
	
	// substituted for missing (zero) timestamps
    private static long now = System.currentTimeMillis(); 
    
    /**
     * Reads epoch milliseconds from a JSON-style date string by dropping any '+' suffix and then
     * every non-digit character. For example, "/Date(1500000000000+0500)/" becomes
     * "/Date(1500000000000" and then 1500000000000. A null input gives 0, which callers treat as
     * "no date".
     */
    private static long parseJsonDate(final String jDate) {
    	if (jDate == null) {
    		return 0;
    	}
    	final String dateVal;
    	// The check is > 0 rather than >= 0, so a '+' in the first position is left in place and
    	// then removed as a non-digit by the next step.
    	if (jDate.indexOf('+') > 0) {
    		dateVal = jDate.substring(0, jDate.indexOf('+'));
    	} else {
    		dateVal = jDate;
    	}
    	try {
    	// A value with no digits leaves an empty string, and a digit run too long for a long also
    	// fails; both reach the catch below.
    	return Long.parseLong(dateVal.replaceAll("\\D",""));
    	} catch (NumberFormatException nfe) {
    		// Failures are logged and mapped to 0 rather than thrown, so one bad record cannot
    		// stop a sort.
    		Log.i("CampusApp", "Sort.parseJsonDate error, json:"+jDate+", exception:"+nfe.getClass()+" "+nfe.getMessage());
    		return 0;
    	}
    }

    /**
     * Records may spell their keys in PascalCase or camelCase, so the PascalCase key is tried
     * first and the camelCase key is used only when the first is absent. The result is null when
     * neither key is present.
     */
    private static String getDueDate(final JsonRecord r) {
    	String ds = r.getString("DueDate");
    	if (ds == null) {
    		ds = r.getString("dueDate");
    	}
    	return ds;
    }
    
    /**
     * Uses the same two-spelling lookup as getDueDate, for the modified date.
     */
    private static String getModifiedDate(final JsonRecord r) {
    	String md = r.getString("ModifiedDate");
    	if (md == null) {
    		md = r.getString("modifiedDate");
    	}
    	return md;
    }
    
    /**
     * Uses the same two-spelling lookup, for the created date, which is the last fallback in
     * SectionTitleComparator and AssignmentComparator.
     */
    private static String getCreatedDate(final JsonRecord r) {
    	String cd = r.getString("CreatedDate");
    	if (cd == null) {
    		cd = r.getString("createdDate");
    	}
    	return cd;
    }

    /**
     * Sort schedule rows by start date plus weekday index, then by start time
     */
    public static class ClassScheduleComparator implements Comparator {
        /**
         * Maps the leading three letters of the Days value to 0 for Sunday through 6 for Saturday.
         * A null or unrecognised value gives 7, so such rows follow the others that share a start
         * date. Only the prefix is read, so "MON,WED" counts as Monday.
         */
        private int dayIndexOf(final Hashtable row) {
            String days = (String) row.get("Days");
            if (days == null) {
                return 7;
            }
            if (days.startsWith("SUN")) {
                return 0;
            }
            if (days.startsWith("MON")) {
                return 1;
            }
            if (days.startsWith("TUE")) {
                return 2;
            }
            if (days.startsWith("WED")) {
                return 3;
            }
            if (days.startsWith("THU")) {
                return 4;
            }
            if (days.startsWith("FRI")) {
                return 5;
            }
            if (days.startsWith("SAT")) {
                return 6;
            }
            return 7;
        }

        /**
         * Parses DateStart as a yyyy-MM-dd date at local midnight in the default time zone. A
         * malformed value is printed and gives 0, which puts that row ahead of any dated row.
         */
        private long startDateOf(final Hashtable row) {
            String dateStart = (String) row.get("DateStart");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                return format.parse(dateStart).getTime();
            } catch (ParseException pe) {
                ThrowableExtension.printStackTrace(pe);
                return 0;
            }
        }

        /**
         * Turns TimeStart into milliseconds since midnight. For example, "02:30 PM" gives
         * HOUR_OF_DAY 14 and minute 30, so 14 × 3,600,000 + 30 × 60,000 = 52,200,000. A missing or
         * unparsable time gives -1, so such rows sort before timed rows on the same day.
         */
        private long startTimeOf(final Hashtable row) {
            String timeStart = (String) row.get("TimeStart");
            SimpleDateFormat format = new SimpleDateFormat("hh:mm aa");
            if (timeStart != null) {
                long hourMillis;
                long minuteMillis;
                try {
                    Calendar cal = Calendar.getInstance();
                    // Only the hour and minute fields of the parsed Calendar are kept, so the date
                    // the parser fills in has no effect on the result.
                    cal.setTime(format.parse(timeStart));
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    hourMillis = TimeUnit.HOURS.toMillis(hour);
                    minuteMillis = TimeUnit.MINUTES.toMillis(minute);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    return -1;
                }
                return hourMillis + minuteMillis;
            }
            return -1;
        }

        /**
         * Orders first by the combined date-and-weekday value. Start times are compared only when
         * that value is equal.
         */
        public int compareItems(final Hashtable r1, final Hashtable r2) {
            long v1 = sortValueOf(r1);
            long v2 = sortValueOf(r2);
            int compare = v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
            if (compare == 0) {
                long t1 = startTimeOf(r1);
                long t2 = startTimeOf(r2);
                compare = t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
            }
            return compare;
        }

        /**
         * Adding the 0–7 day index moves the value by only a few milliseconds, so it never
         * overrides a real date difference. For example, rows sharing start date D with "MON" and
         * "WED" give D+1 and D+3, so the Monday row sorts first.
         */
        long sortValueOf(final Hashtable row) {
            return startDateOf(row) + dayIndexOf(row);
        }

        @Override
        public int compare(Object item1, Object item2) {
            return compareItems((Hashtable)item1, (Hashtable)item2);
        }
    }

    /**
     * Sort meeting rows by start date and time, moved to the first flagged weekday
     */
    public static class MeetingDayComparator implements Comparator {
        /**
         * startDate may be a JSON-style date string, detected by the text "Date", or a plain
         * number of epoch milliseconds. Anything else, and a missing value, gives 0.
         */
        private long startDateOf(final Hashtable row) {
            String startDate = (String) row.get("startDate");
            if (startDate != null) {
                if (startDate.contains("Date")) {
                    return parseJsonDate(startDate);
                }
                try {
                    return Long.parseLong(startDate);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    return 0;
                }
            }
            return 0;
        }

        /**
         * Works like ClassScheduleComparator.startTimeOf, but the pattern has no space before the
         * AM/PM marker. For example, "09:15AM" gives 9 × 3,600,000 + 15 × 60,000 = 33,300,000. A
         * missing or bad value gives -1.
         */
        private long startTimeOf(final Hashtable row) {
            String startTime = (String) row.get("startTime");
            SimpleDateFormat format = new SimpleDateFormat("hh:mmaa");
            if (startTime != null) {
                long hourMillis;
                long minuteMillis;
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(format.parse(startTime));
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    hourMillis = TimeUnit.HOURS.toMillis(hour);
                    minuteMillis = TimeUnit.MINUTES.toMillis(minute);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    return -1;
                }
                return hourMillis + minuteMillis;
            }
            return -1;
        }

        // Calendar.DAY_OF_WEEK value of the first weekday flagged "Y", Sunday if none
        private int dayOfWeekOf(final Hashtable row) {
            if (row.get("sunday").equals("Y")) {
                return 1;
            }
            if (row.get("monday").equals("Y")) {
                return 2;
            }
            if (row.get("tuesday").equals("Y")) {
                return 3;
            }
            if (row.get("wednesday").equals("Y")) {
                return 4;
            }
            if (row.get("thursday").equals("Y")) {
                return 5;
            }
            if (row.get("friday").equals("Y")) {
                return 6;
            }
            return row.get("saturday").equals("Y") ? 7 : 1;
        }

        /**
         * Orders rows by the single instant built in sortValueOf, earliest first. There is no
         * secondary key, so equal instants compare as 0.
         */
        public int compareItems(final Hashtable r1, final Hashtable r2) {
            long v1 = sortValueOf(r1);
            long v2 = sortValueOf(r2);
            return v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
        }

        /**
         * Adds the time of day to the start date, then moves the result to the first flagged
         * weekday. Each row therefore sorts by the weekday and time of its earliest meeting, not
         * by its raw start date.
         */
        long sortValueOf(final Hashtable row) {
            long startDate = startDateOf(row);
            long startTime = startTimeOf(row);
            Calendar cal = Calendar.getInstance();
            // Setting Sunday as the first day of the week makes the weekday change below stay
            // within the Sunday-to-Saturday week that holds the start instant.
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.setTimeInMillis(startDate + startTime);
            // Replacing DAY_OF_WEEK keeps the hour and minute. For example, a start that falls on
            // a Wednesday with only "monday" flagged moves back two days to that week's Monday.
            cal.set(Calendar.DAY_OF_WEEK, dayOfWeekOf(row));
            return cal.getTimeInMillis();
        }

        @Override
        public int compare(Object item1, Object item2) {
            return compareItems((Hashtable)item1, (Hashtable)item2);
        }
    }

    /**
     * Sort by first name, last name
     */
    public static class FullNameComparator implements Comparator {
	  /**
	   * Null first or last names become "0000" so the concatenation below never holds the text
	   * "null".
	   */
	  public int compareItems(final ClassRoster.RosterEntry r1, final ClassRoster.RosterEntry r2) {

		  String r1fn = (r1.getFirstName() == null) ? "0000" : r1.getFirstName();
		  String r1ln = (r1.getLastName() == null) ? "0000" : r1.getLastName();

		  String r2fn = (r2.getFirstName() == null) ? "0000" : r2.getFirstName();
		  String r2ln = (r2.getLastName() == null) ? "0000" : r2.getLastName();

		  // The first and last names are joined with no separator and compared case-sensitively.
		  // For example, "AnnLee" sorts before "AnnaBell" because 'L' precedes 'a' in character
		  // order, and any uppercase letter sorts before any lowercase one.
		  return (r1fn + r1ln).compareTo(r2fn + r2ln);
	  }
	  
	  @Override
	  public int compare(Object item1, Object item2) {
	    return compareItems((ClassRoster.RosterEntry)item1, (ClassRoster.RosterEntry)item2);
	  }
    }

	/**
	  * Sort by due date (or modified date) descending, then by name
	  */
	  public static class DueDateComparator implements Comparator {
	    /**
	     * Uses the due date, or the modified date when the due date is blank, as each record's
	     * date. The three cases below cover both records dated, neither dated, and exactly one
	     * dated.
	     */
	    public int compareItems(final JsonRecord r1, final JsonRecord r2) {
		  String dd1 = getDueDate(r1);
		  
		  if (CommonUtils.isBlank(dd1)) {
			  dd1 = getModifiedDate(r1);
		  }
		  
		  String dd2 = getDueDate(r2);
		  
		  if (CommonUtils.isBlank(dd2)) {
			  dd2 = getModifiedDate(r2);
		  }

		  // check for dates
		  if (!CommonUtils.isBlank(dd1) && !CommonUtils.isBlank(dd2)) {
		    // Both dates are parsed only in this branch, where neither is blank. The later date
		    // sorts first, giving a descending order.
		    long dl1 = DateParser.parseMillis(dd1);
		    long dl2 = DateParser.parseMillis(dd2);
      
		    int dueDateComp = (dl1 == dl2) ? 0
		      : (dl1 > dl2) ? -1 : 1;
      
		    if (dueDateComp != 0) {
		      return dueDateComp;
		    }
		    
		    // Equal dates fall back to the name field. A null name becomes "0000", which sorts
		    // ahead of names that begin with a letter.
		    String name1 = r1.getString("name");
		    if (name1 == null) {
		      name1 = "0000";
		    }
		    String name2 = r2.getString("name");
		    if (name2 == null) {
		      name2 = "0000";
		    }
      
		    return name1.compareToIgnoreCase(name2);
      
		    // check for no date - sort by name
		  } else if (CommonUtils.isBlank(dd1) && CommonUtils.isBlank(dd2)) {
            // This branch uses isBlank rather than a null check, so empty names also become
            // "0000".
            String name1 = r1.getString("name");
       
            if (CommonUtils.isBlank(name1)) {
              name1 = "0000";
            }
        
            String name2 = r2.getString("name");
       
            if (CommonUtils.isBlank(name2)) {
              name2 = "0000";
            }
        
            return name1.compareToIgnoreCase(name2);
 
		  // sort date before no date
		  } else {
		    // Exactly one record has a date here, and it sorts first. For example, if dd1 is blank
		    // and dd2 is set, 1 is returned and r2 comes first.
		    return (CommonUtils.isBlank(dd1))
		      ? 1 : -1;
		  }
	    }
	    
	    @Override
	    public int compare(Object item1, Object item2) {
	      return compareItems((JsonRecord)item1, (JsonRecord)item2);
	    }
	  }


	  /**
	   * Sort by due, modified or created date descending, then by section title
	   */
	   public static class SectionTitleComparator implements Comparator {
	     /**
	      * Works like DueDateComparator, but the date falls back from due date to modified date to
	      * created date, and ties are broken by SectionTitle instead of name.
	      */
	     public int compareItems(final JsonRecord r1, final JsonRecord r2) {
	       String dd1 = getDueDate(r1);
	       
               if (CommonUtils.isBlank(dd1)) {
                 dd1 = getModifiedDate(r1);
                 
                 if (CommonUtils.isBlank(dd1)) {
                   dd1 = getCreatedDate(r1);
                 }
               }
		 
               String dd2 = getDueDate(r2);
		 
               if (CommonUtils.isBlank(dd2)) {
                 dd2 = getModifiedDate(r2);
                 
                 if (CommonUtils.isBlank(dd2)) {
                   dd2 = getCreatedDate(r2);
                 }
               }
              
	       // check for dates
               if (!CommonUtils.isBlank(dd1) && !CommonUtils.isBlank(dd2)) {
	         // A string that DateParser cannot read is compared by whatever value it returns.
	         // Unlike AssignmentComparator, no substitution is made here.
	         long dl1 = DateParser.parseMillis(dd1);
                 long dl2 = DateParser.parseMillis(dd2);

		 int dueDateComp = (dl1 == dl2) ? 0
			                    : (dl1 > dl2) ? -1 : 1;

                if (dueDateComp != 0) {
                  return dueDateComp;
                }
                
                String name1 = r1.getString("SectionTitle");
                if (name1 == null) {
                  name1 = "0000";
                }
                String name2 = r2.getString("SectionTitle");
                if (name2 == null) {
                  name2 = "0000";
                }

                return name1.compareToIgnoreCase(name2);
	        
                // check for no date - sort by name
                 } else if (CommonUtils.isBlank(dd1) && CommonUtils.isBlank(dd2)) {
                   // Neither record has any of the three dates, so the order rests only on the
                   // section titles, with blank titles treated as "0000".
                   String name1 = r1.getString("SectionTitle");
       
                   if (CommonUtils.isBlank(name1)) {
                     name1 = "0000";
                   }
        
                   String name2 = r2.getString("SectionTitle");
       
                   if (CommonUtils.isBlank(name2)) {
                     name2 = "0000";
                   }
        
                   return name1.compareToIgnoreCase(name2);
 
                 // sort date before no date
                   } else {
                     // A record with any of the three dates sorts ahead of one with none.
                     return (CommonUtils.isBlank(dd1))
		      ? 1 : -1;
		  }	        
             }
	     
	     @Override
	     public int compare(Object item1, Object item2) {
	       return compareItems((JsonRecord)item1, (JsonRecord)item2);
	     }
             
	   }
	  
	         /**
	          * Sort by due, modified or created date descending
	          */
	          public static class AssignmentComparator implements Comparator {
	            /**
	             * Uses the same due, modified, created fallback as SectionTitleComparator. The
	             * fact that getDueDate accepts an Assignment shows it is a JsonRecord. Ties are
	             * broken by the assignment title.
	             */
	            public int compareItems(final Assignments.Assignment r1, final Assignments.Assignment r2) {
	              String dd1 = getDueDate(r1);
	              
	                if (CommonUtils.isBlank(dd1)) {
	                  dd1 = getModifiedDate(r1);
	                  
	                  if (CommonUtils.isBlank(dd1)) {
	                    dd1 = getCreatedDate(r1);
	                  }
	                }
		      
	                String dd2 = getDueDate(r2);
		      
	                if (CommonUtils.isBlank(dd2)) {
	                  dd2 = getModifiedDate(r2);
	                  
	                  if (CommonUtils.isBlank(dd2)) {
	                    dd2 = getCreatedDate(r2);
	                  }
	                }

	        // check for dates
		if (!CommonUtils.isBlank(dd1) && !CommonUtils.isBlank(dd2)) {
	          long dl1 = DateParser.parseMillis(dd1);
		  // A date that parses to 0 takes the value of now, fixed when the class loads. It then
		  // ranks as of that moment, ahead of older assignments and behind later ones.
		  if (dl1 == 0) {
		    dl1 = now;
                  }
		  
                  long dl2 = DateParser.parseMillis(dd2);
		  if (dl2 == 0) {
		    dl2 = now;
                  }
                 
		  int dueDateComp = (dl1 == dl2) ? 0
				      : (dl1 > dl2) ? -1 : 1;

                  if (dueDateComp != 0) {
                    return dueDateComp;
                  }
                
		    // The tiebreak compares the records' titles.
		    String name1 = r1.getTitle();
		    if (name1 == null) {
		      name1 = "0000";
		    }
		    String name2 = r2.getTitle();
		    if (name2 == null) {
		      name2 = "0000";
		    }
      
		    return name1.compareToIgnoreCase(name2);	        
                 // check for no date
                 } else if (CommonUtils.isBlank(dd1) && CommonUtils.isBlank(dd2)) {
                   // This branch is reached only when all three dates are blank on both records.
                   String name1 = r1.getTitle();
       
                   if (CommonUtils.isBlank(name1)) {
                     name1 = "0000";
                   }
        
                   String name2 = r2.getTitle();
       
                   if (CommonUtils.isBlank(name2)) {
                     name2 = "0000";
                   }
        
                   return name1.compareToIgnoreCase(name2);
 
                 // sort date before no date
                 } else {
                   // An assignment with a date string sorts before one without, even when that
                   // string parsed to 0 elsewhere.
                   return (CommonUtils.isBlank(dd1))
		      ? 1 : -1;
		 }
	     }
	      
	     @Override
	     public int compare(Object item1, Object item2) {
	       return compareItems((Assignments.Assignment)item1, (Assignments.Assignment)item2);
	     }
	    }
	          
   /**
    * Sort labels alphabetical
    */
    public static class LabelComparator implements Comparator {
      /**
       * Compares career descriptions case-insensitively, with a null description treated as "0000"
       * so it sorts ahead of alphabetic text.
       */
      public int compareItems(final AcademicCareerList.AcademicCareer i1, final AcademicCareerList.AcademicCareer i2) {
	String desc1 = i1.getDescription() == null
			    ? "0000" : i1.getDescription();
	String desc2 = i2.getDescription() == null
				? "0000" : i2.getDescription();
                        
	return desc1.compareToIgnoreCase(desc2);
      }
	  
      @Override
      public int compare(Object item1, Object item2) {
        return compareItems((AcademicCareerList.AcademicCareer)item1, (AcademicCareerList.AcademicCareer)item2);
      }
    }

    /**
     * Sort terms by begin date ascending, or by term number when neither has a date
     */
    public static class ScoreComparator implements Comparator {
      /**
       * Sorts terms with a begin date by that date, earliest first. Term numbers are used only
       * when both dates are 0.
       */
      public int compareItems(final Terms.Term i1, final Terms.Term i2) {
	long d1 = i1.getTermBeginDate();
	long d2 = i2.getTermBeginDate();
        
	// When just one date is 0, control goes to the date comparison below, where the undated term
	// counts as the earliest and sorts first.
	if ((d1 == 0) && (d2 == 0)) {
	  boolean intCompared = true;
          
	  String s1 = i1.getTermNo();
	  String s2 = i2.getTermNo();
          
	  try {
	    if (CommonUtils.isBlank(s1) || CommonUtils.isBlank(s2)) {
	      intCompared = false;
	    }
	    else
	    {
              // Numeric parsing makes "9" sort before "10", where a text comparison would give the
              // opposite.
              int n1 = Integer.parseInt(s1);
              int n2 = Integer.parseInt(s2);
              return (n2 > n1) ? -1 : 1;
            }
          }
          catch (Exception pie) {
	    // A blank or non-numeric term number leaves intCompared false, so the pair is treated as
	    // equal.
	    intCompared = false;
	  }

          // final fall back if not comparable ints
	  if (!intCompared) {
	    return 0;
	  }

          // compare by begin date
        } else {
          // Equal nonzero dates give 0.
          return (d2 > d1) ? -1 : (d1 == d2) ? 0 : 1;
        }
		
	// never gets here
	return 1;
      }
	  
      @Override
      public int compare(Object item1, Object item2) {
        return compareItems((Terms.Term)item1, (Terms.Term)item2);
      }
    }
  
   /**
     * Sort items by timestamp descending, then by content
     */
     public static class DateNameComparator implements Comparator {
       /**
        * Orders feed entries newest first by timestamp, then by content case-insensitively. Unlike
        * DescendingDateComparator, a zero timestamp is kept as 0, so undated entries sort last.
        */
       public int compareItems(final Feed.FeedEntry i1, final Feed.FeedEntry i2) {
	 long d1 = i1.getTimestamp();
	 long d2 = i2.getTimestamp();
		  
	 int dateCompare = (d1 == d2) ? 0 : (d1 > d2) ? -1 : 1;

         if (dateCompare != 0) {
           return dateCompare;
         }
                        
         String name1 = i1.getContent();
         if (name1 == null) {
           name1 = "0000";
         }
         String name2 = i2.getContent();
         if (name2 == null) {
           name2 = "0000";
         }
                
         return name1.compareToIgnoreCase(name2);
      }
	  
       @Override
       public int compare(Object item1, Object item2) {
         return compareItems((Feed.FeedEntry)item1, (Feed.FeedEntry)item2);
       }
     }
  
  
    	  
     /**
       * Sort items by latest of modified date or create date, most recent first
       */
       public static class LatestDateComparator implements Comparator {
         /**
          * Each discussion's sort date is the later of its modified and created times. For
          * example, modified 500 and created 300 gives 500, so a recently edited older thread can
          * rank above a newer one.
          */
         public int compareItems(final Discussions.Discussion i1, final Discussions.Discussion i2) {
           long l1 = (i1.getModified() > i1.getCreated()) ? i1.getModified() : i1.getCreated();
	   long l2 = (i2.getModified() > i2.getCreated()) ? i2.getModified() : i2.getCreated();
          
           int dateCompare = (l1 == l2) ? 0
                            : (l1 > l2) ? -1 : 1;
         
           if (dateCompare != 0) {
             return dateCompare;
             }
	   	  
	   // Ties on the sort date are broken by title, case-insensitively.
	   String name1 = i1.getTitle();
	   if (name1 == null) {
	     name1 = "0000";
           }
	   String name2 = i2.getTitle();
	   if (name2 == null) {
	     name2 = "0000";
	   }
		  
	   return name1.compareToIgnoreCase(name2);
         }
	  
         @Override
         public int compare(Object item1, Object item2) {
           return compareItems((Discussions.Discussion)item1, (Discussions.Discussion)item2);
         }
       }
  

        	  

   /**
        * Sort courses by course name asc, then section id asc
        */
        public static class SortKeyComparator implements Comparator {
          /**
           * Compares course names case-insensitively, treating a null name as "0000". Section ids
           * are compared only when the names match.
           */
          public int compareItems(final Courses.CourseEntry i1, final Courses.CourseEntry i2) {
		String name1 = i1.getCourseName() == null
	                ? "0000" : i1.getCourseName();
		String name2 = i2.getCourseName() == null
			? "0000" : i2.getCourseName();
		    
		int courseCompare = name1.compareToIgnoreCase(name2);
                
		if (courseCompare != 0) {
		  return courseCompare;
		}
		              
		String section1 = i1.getSectionId() == null
		           ? "0000" : i1.getSectionId();
		String section2 =  i2.getSectionId() == null
		        ? "0000" : i2.getSectionId();
	
		return section1.compareToIgnoreCase(section2);
          }
		  
          @Override
          public int compare(Object item1, Object item2) {
            return compareItems((Courses.CourseEntry)item1, (Courses.CourseEntry)item2);
          }
        }
  

  
   /**
     * Sort labels alphabetical
     */
     public static class TextComparator implements Comparator {
       /**
        * Compares subject descriptions case-insensitively, with a null description treated as
        * "0000".
        */
       public int compareItems(final Subjects.SubjectEntry i1, final Subjects.SubjectEntry i2) {
	 String desc1 = i1.getSubjectDescr() == null
			    ? "0000" : i1.getSubjectDescr();
	 String desc2 = i2.getSubjectDescr() == null
			      ? "0000" : i2.getSubjectDescr();
                        
	 return desc1.compareToIgnoreCase(desc2);
       }
	  
       @Override
       public int compare(Object item1, Object item2) {
         return compareItems((Subjects.SubjectEntry)item1, (Subjects.SubjectEntry)item2);
       }
     }
  
   /**
     * Sort labels alphabetical
     */
     public static class CampusComparator implements Comparator {
       /**
        * Compares campus descriptions case-insensitively, with a null description treated as
        * "0000".
        */
       public int compareItems(final CampusList.Campus i1, final CampusList.Campus i2) {
	 String desc1 = i1.getCampusDescr() == null
			  ? "0000" : i1.getCampusDescr();
	 String desc2 = i2.getCampusDescr() == null
			   ? "0000" : i2.getCampusDescr();
                
         return desc1.compareToIgnoreCase(desc2);
       }
	  
       @Override
       public int compare(Object item1, Object item2) {
         return compareItems((CampusList.Campus)item1, (CampusList.Campus)item2);
       }
     }

   /**
    * Sort by name
    */
    public static class KeyComparator implements Comparator {
      /**
       * Compares vCard names case-insensitively. A null name becomes "0000", so it sorts before
       * names that start with a letter.
       */
      public int compareItems(final VCard.VCardEntry name1, final VCard.VCardEntry name2) {
	String n1 = name1.getName() == null ? "0000" : name1.getName();
	String n2 = name2.getName() == null ? "0000" : name2.getName();
      
	return n1.compareToIgnoreCase(n2);
      }
	  
      @Override
      public int compare(Object item1, Object item2) {
        return compareItems((VCard.VCardEntry)item1, (VCard.VCardEntry)item2);
      }
    }

    /**
     * Sort by name; equal names never compare as equal
     */
    public static class KeyOrderComparator implements Comparator {
      /**
       * Performs the same name comparison as KeyComparator, but a tie is reported as -1. Which of
       * two equal-named entries comes first can therefore depend on the order in which the sort
       * passes them.
       */
      public int compareItems(final VCard.VCardEntry i1, final VCard.VCardEntry i2) {
	String name1 = i1.getName() == null
		   ? "0000" : i1.getName();
	String name2 = i2.getName() == null
		   ? "0000" : i2.getName();
      
        int nameCompare = name1.compareToIgnoreCase(name2);

        // A tie returns -1 in both argument orders, so the result is not symmetric for equal
        // names.
        return (nameCompare == 0) ? -1 : nameCompare;
      }
	  
      @Override
      public int compare(Object item1, Object item2) {
        return compareItems((VCard.VCardEntry)item1, (VCard.VCardEntry)item2);
      }
    }


   /**
     * Sort directory entries by display name
     */
     public static class DisplayNameComparator implements Comparator {
        /**
         * Picks the first non-blank value from displayName, FullName and the preferred name. If
         * all three are blank, it builds "first last", with "0000" standing in for a null part.
         */
        private String displayNameOf(final DirectoryResults.DirectoryEntry e) {
          String displayName = e.getString("displayName");
          if (CommonUtils.isBlank(displayName)) {
            displayName = e.getString("FullName");
            if (CommonUtils.isBlank(displayName)) {
              displayName = e.getPreferredName();
              if (CommonUtils.isBlank(displayName)) {
		String firstName = e.getFirstName();
                String lastName = e.getLastName();
                // For example, a null first name and the last name "Lee" give "0000 Lee".
                displayName = (firstName == null
		             ? "0000" : firstName)
			      + " " + (lastName == null
			       ? "0000" : lastName);
              }
            }
          }
          return displayName;
        }
 
        /**
         * The display name is worked out again on every comparison, so a sort of n entries repeats
         * the fallback chain about n log n times.
         */
        public int compareItems(final DirectoryResults.DirectoryEntry e1, final DirectoryResults.DirectoryEntry e2) {
          return displayNameOf(e1).compareToIgnoreCase(displayNameOf(e2));
        }
     	  
        @Override
        public int compare(Object item1, Object item2) {
          return compareItems((DirectoryResults.DirectoryEntry)item1, (DirectoryResults.DirectoryEntry)item2);
        }
     }

    /**
     * Sort by position ascending
     */
     public static class RankComparator implements Comparator {
       /**
        * Orders directory items by position ascending. Equal positions compare as 0.
        */
       public int compareItems(final DirectoryItem i1, final DirectoryItem i2) {
	 return (i1.getPosition() == i2.getPosition())
	   ? 0 : (i1.getPosition() > i2.getPosition()) ? 1 : -1;
      }
	  
       @Override
       public int compare(Object item1, Object item2) {
         return compareItems((DirectoryItem)item1, (DirectoryItem)item2);
       }
     }


    /**
        * Sort terms by start time ascending, then by sort index
        */
        public static class CourseTileComparator implements Comparator {
          /**
           * Compares the startMillis and sortIndex fields directly, earlier start first. sortIndex
           * breaks ties between terms that start at the same instant, smaller index first.
           */
          public int compareItems(final CoursesScreen.CampusTerm c1, final CoursesScreen.CampusTerm c2) {
            if (c1.startMillis == c2.startMillis) {
              if (c1.sortIndex == c2.sortIndex) {
                return 0;
              }
              return (c1.sortIndex > c2.sortIndex) ? 1 : -1;
            }
            return (c1.startMillis > c2.startMillis) ? 1 : -1;
          }
		  
          @Override
          public int compare(Object item1, Object item2) {
            return compareItems((CoursesScreen.CampusTerm)item1, (CoursesScreen.CampusTerm)item2);
          }
        }

	/**
	    * Sort by request code ascending
	    */
	    public static class IndexComparator implements Comparator {
	      /**
	       * Integer.compare gives the ascending request-code order with no subtraction, so large
	       * or negative codes cannot overflow.
	       */
	      public int compareItems(final LaunchConfig a1, final LaunchConfig a2) {
		return Integer.compare(a1.requestCode, a2.requestCode);
	      }
		  
	      @Override
	      public int compare(Object item1, Object item2) {
	        return compareItems((LaunchConfig)item1, (LaunchConfig)item2);
	      }
	    }

	/**
	    * Sort by request code ascending
	    */
	    public static class ReverseIndexComparator implements Comparator {
	      /**
	       * The explicit comparisons give the same ascending order as IndexComparator.
	       */
	      public int compareItems(final LaunchConfig a1, final LaunchConfig a2) {
		return (a1.requestCode == a2.requestCode)
		  ? 0 : (a1.requestCode > a2.requestCode) ? 1 : -1;
	      }
		  
	      @Override
	      public int compare(Object item1, Object item2) {
	        return compareItems((LaunchConfig)item1, (LaunchConfig)item2);
	      }
	    }
          

    /**
	* Sort items by date descending
	*/
	public static class DescendingDateComparator implements Comparator {
	 /**
	  * A zero timestamp is replaced by now, so an undated entry ranks as of class load time, ahead
	  * of older entries. Ties are broken by content, case-insensitively.
	  */
	 public int compareItems(final Feed.FeedEntry i1, final Feed.FeedEntry i2) {
        long d1 = i1.getTimestamp();

	 if (d1 == 0) {
	   d1 = now;
         }
		    
         long d2 = i2.getTimestamp();

         if (d2 == 0) {
           d2 = now;
         }
		    
	 int dateCompare = (d1 == d2) ? 0
			 : (d1 > d2) ? -1 : 1;

	 if (dateCompare != 0) {
	   return dateCompare;
	 }
                        
         String name1 = i1.getContent();
         if (name1 == null) {
           name1 = "0000";
         }
                
         String name2 = i2.getContent();
         if (name2 == null) {
           name2 = "0000";
         }
                
          return name1.compareToIgnoreCase(name2);

	 }
		  
	 @Override
	 public int compare(Object item1, Object item2) {
	   return compareItems((Feed.FeedEntry)item1, (Feed.FeedEntry)item2);
	 }
	}

    /**
        * Sort items by date ascending
        */
      public static class AscendingDateComparator implements Comparator {
	 /**
	  * Mirrors DescendingDateComparator with the date order reversed, so the oldest entry comes
	  * first. A zero timestamp still becomes now, which places undated entries after all earlier
	  * ones.
	  */
	 public int compareItems(final Feed.FeedEntry i1, final Feed.FeedEntry i2) {
           long d1 = i1.getTimestamp();

           if (d1 == 0) {
             d1 = now;
           }
		    
	   long d2 = i2.getTimestamp();

	   if (d2 == 0) {
	     d2 = now;
           }
		    
           // Ties on the date still fall back to content in ascending case-insensitive order.
           int dateCompare = (d1 == d2) ? 0
			    : (d1 > d2) ? 1 : -1;

	    if (dateCompare != 0) {
	      return dateCompare;
             }
                        
            String name1 = i1.getContent();
            if (name1 == null) {
              name1 = "0000";
            }
                
            String name2 = i2.getContent();
            if (name2 == null) {
              name2 = "0000";
            }
                
            return name1.compareToIgnoreCase(name2);
	 }
		  
	 @Override
	 public int compare(Object item1, Object item2) {
	   return compareItems((Feed.FeedEntry)item1, (Feed.FeedEntry)item2);
	 }
      }
  
      	/**
	  * Sort feed items by date descending, then by label
	  */
	  public static class FeedItemComparator implements Comparator {
	    /**
	     * Orders FeedItems newest first, with zero timestamps taking the value of now as in
	     * DescendingDateComparator. Ties are broken by label, case-insensitively.
	     */
	    public int compareItems(final FeedItem a1, final FeedItem a2) {
	      long d1 = a1.getTimestamp();
	      if (d1 == 0) {
	        d1 = now;
	      }

	    long d2 = a2.getTimestamp();
	    if (d2 == 0) {
	      d2 = now;
	    }  
	    int compareDate = (d1 == d2) ? 0
	               : (d1 > d2) ? -1 : 1;

	    if (compareDate != 0) {
	      return compareDate;
	    }
        
	    String name1 = a1.getLabel();
	    if (name1 == null) {
	      name1 = "0000";
	    }
	    String name2 = a2.getLabel();
	    if (name2 == null) {
	      name2 = "0000";
	    }
	        
	    return name1.compareToIgnoreCase(name2);
	  }
	      
	  @Override
	  public int compare(Object item1, Object item2) {
	    return compareItems((FeedItem)item1, (FeedItem)item2);
          }
	}

      /**
	* Sort calendar entries by start ascending, entries with an end before those without, then by summary
	*/
	public static class TimestampComparator implements Comparator {
	  public int compareItems(final CalendarEntries.CalendarEntry a1, final CalendarEntries.CalendarEntry a2) {
	    return compareRecords(a1, a2);
          }
	      
	  /**
	   * Compares start times ascending. For equal starts, an entry with an end time comes before
	   * one whose end is 0. When both or neither have an end, summaries decide the order.
	   */
	  private int compareRecords(final CalendarEntries.CalendarEntry a1, final CalendarEntries.CalendarEntry a2) {
	    long d1 = a1.getStart();
	    long d2 = a2.getStart();

	    // The sign of the difference decides the order, so equal starts give 0 and lead to the
	    // tie-breaks below.
	    int compareDate = (d1 - d2) > 0 ? 1
			    : (d1 - d2) < 0 ? -1 : 0;

	    if (compareDate == 0) {
	      int compareTime = 0;
		          
	      boolean ne1 = a1.getEnd() == 0;
	      boolean ne2 = a2.getEnd() == 0;
		          
	      // ne1 and ne2 are true when the end is 0. For example, if a1 has no end and a2 has one,
	      // the result is 1, so a2 comes first.
	      compareTime = ne1 == ne2 ? 0
			    : (ne1 && !ne2) ? 1 : -1;
	      compareDate = compareTime;

	      if (compareTime == 0) {
	        String name1 = a1.getSummary();
	        if (name1 == null) {
	          name1 = "0000";
	        }
	        String name2 = a2.getSummary();
	        if (name2 == null) {
	          name2 = "0000";
	        }
	        compareDate = name1.compareToIgnoreCase(name2);
	        return compareDate;
	      }
	    }

	    return compareDate;
	  }
	      
	  @Override
	  public int compare(Object item1, Object item2) {
	    return compareItems((CalendarEntries.CalendarEntry)item1, (CalendarEntries.CalendarEntry)item2);
	  }
	}
  
          	  /**
	   * Sort messages by date, newest first
        	   */
        	  public static class MessageDateComparator implements Comparator {
        	    /**
        	     * The arguments are swapped when the dates are read, so the ascending comparison
        	     * below puts the larger datetime, the newest message, first.
        	     */
        	    public int compareItems(final EmailMessage e1, final EmailMessage e2) {
        	      final long d1 = e2.getDatetime();
        	      final long d2 = e1.getDatetime();
          
        	      return d1 < d2 ? -1 : d1 == d2 ? 0 : 1;
        	    }
        	    
        	    @Override
        	    public int compare(Object item1, Object item2) {
        	      return compareItems((EmailMessage)item1, (EmailMessage)item2);
        	    }
        	  }
          	  

  	  /**
	    * Sort alerts by date descending
	    */
	    public static class StartDateComparator implements Comparator {
	      /**
	       * Each notification's date is its updated time, or its parsed StartDate when the updated
	       * time is 0. Undated notifications go last, dated ones are ordered newest first, and
	       * equal dates are ordered by description.
	       */
	      public int compareItems(final NotificationList.Notification a1, final NotificationList.Notification a2) {

		    Long d1 = a1.getUpdatedTime();
		    // The boxed Long is unboxed for this comparison.
		    if (d1 == 0L) {
		      d1 = DateParser.parseMillis(a1.getString("StartDate"));
                    }
                    
                    Long d2 = a2.getUpdatedTime();
		    if (d2 == 0L) {
		      d2 = DateParser.parseMillis(a2.getString("StartDate"));
		    }

		    // When only one date is 0, the dated notification wins. Two undated notifications
		    // compare as equal, with no description tie-break.
		    if (d1 == 0L && d2 == 0L) {
		      return 0;
                    } else if (d1 == 0L) {
		      return 1;
		    } else if (d2 == 0L) {
		      return -1;
		    }

		    // The arguments are reversed here, so the later date sorts first.
		    int compareDate = d2.compareTo(d1);

		    if (compareDate == 0) {
		      String name1 = a1.getDescription();
		      if (name1 == null) {
		        name1 = "0000";
		      } else {
		        // Descriptions are lowercased with the default locale and then compared with
		        // compareTo, rather than with compareToIgnoreCase.
		        name1 = name1.toLowerCase();
		      }
		      String name2 = a2.getDescription();
		      if (name2 == null) {
		        name2 = "0000";
		      } else {
		        name2 = name2.toLowerCase();
		      }
		        
		      compareDate = name1.compareTo(name2);
		    }
		        
		    return compareDate;
		  }
		      
		  @Override
		  public int compare(Object item1, Object item2) {
		    return compareItems((NotificationList.Notification)item1, (NotificationList.Notification)item2);
		  }
		}

	 /**
	   * Compares section keys by the term start date of their first course entry,
	   * earliest first, then by key. Keys without entries sort first.
	   */
	  public static class SectionTermComparator implements Comparator {
		/**
		 * The keys name lists in MenuCache, and only the first course entry of each list is read.
		 * Null keys, then keys whose list is missing or empty, are placed first. Otherwise the
		 * earlier SectionTermStartDate wins, and equal dates fall back to the keys themselves,
		 * case-insensitively.
		 */
		public int compareSections(final String lhs, final String rhs) {
		  if (lhs == null) { return -1; }
		  if (rhs == null) { return 1; }

		  // check lhs
		  List<Courses.CourseEntry> lhsList = MenuCache.getEntries(lhs);
		  // The lhs checks run before rhs is looked up. When lhs has no entry, -1 is returned even
		  // if rhs has none either.
		  Courses.CourseEntry lhsEntity = (lhsList != null && !lhsList.isEmpty()) ? lhsList.get(0) : null;
                
                  if (lhsEntity == null) { return -1; }

		  // compare with rhs
		  List<Courses.CourseEntry> rhsList = MenuCache.getEntries(rhs);
		  Courses.CourseEntry rhsEntity = (rhsList != null && !rhsList.isEmpty()) ? rhsList.get(0) : null;

            	  if (rhsEntity == null) { return 1; }

		  // The difference is reduced to its sign below rather than cast to int, so large gaps in
		  // milliseconds cannot wrap into the wrong sign.
		  long comp = DateParser.parseMillis(lhsEntity.getString("SectionTermStartDate")) - DateParser.parseMillis(rhsEntity.getString("SectionTermStartDate"));

		  // convert comparison
		  if (comp > 0) { return 1; }
		  if (comp < 0) { return -1; }
		  return lhs.compareToIgnoreCase(rhs);
                }
                
		@Override
		public int compare(Object item1, Object item2) {
		  return compareSections((String)item1, (String)item2);
                }
	  }	

	  /**
	 * Sort term codes by term begin date ascending, then by code
	 */
	public static class TermComparator implements Comparator {
	  /**
	   * Each code is looked up in the shared PushNotificationStateStore.termsByNumber map, and the
	   * terms' TermBeginDate values are compared, earliest first.
	   */
	  public int compareTerms(final String termCode1, final String termCode2) {

	   // Both codes must be present in termsByNumber. A missing code gives a null term, and the
	   // next call throws.
	   Terms.Term term1 = PushNotificationStateStore.termsByNumber.get(termCode1);
	   Terms.Term term2 = PushNotificationStateStore.termsByNumber.get(termCode2);

	   long d1 = DateParser.parseMillis(term1.getString("TermBeginDate"));
	   long d2 = DateParser.parseMillis(term2.getString("TermBeginDate"));

                    
	   // Equal begin dates, including two that both parse to the same fallback value, are
	   // separated by the term codes compared case-insensitively.
	   int compare = (d1 == d2) ? 0 : (d1 < d2) ? -1 : 1;

	   // backup compare
	     if (compare == 0) {
	       compare = termCode1.compareToIgnoreCase(termCode2);
	     }

	     return compare;

	  }

	  @Override
	  public int compare(Object item1, Object item2) {
	    return compareTerms((String)item1, (String)item2);
	  }
	}

}
