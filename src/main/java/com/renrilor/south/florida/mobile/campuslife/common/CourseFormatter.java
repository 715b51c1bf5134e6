/*
 * Turns course and enrollment records into short display strings and places them in grid and table
 * layouts, driven by field definitions read from raw properties files. The load methods parse a
 * properties file into ListField entries grouped by row position and store them in the static maps
 * of PushNotificationStateStore. The find methods return those maps only once they are filled, so
 * a load must come before a find. For each ListField, formatCourseAttribute uses the scope to
 * choose between computed fields (sent through formatCourseField to the schedule, days, times,
 * instructor and requirement formatters) and stored or nested record values. The strings then go
 * to the addEnrollmentGrid* or addTableRow* methods, which inflate one view per value; date
 * patterns, length limits and the measured screen width are static state shared by every call.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayout;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.c.a.courses.ClassInstructors;
import com.c.a.courses.ClassMeetings;
import com.c.a.courses.ClassRequirements;
import com.c.a.courses.Classes;
import com.c.a.courses.Courses;
import com.c.a.courses.EnrollmentList;
import com.c.a.courses.InstructorList;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.SectionMeetings;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.CourseTitles;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Holds only static members, so every setting below applies to the whole process: a properties
 * file loaded for one list also changes date formatting for all other lists.
 */
public class CourseFormatter {
	
	// Configuration and data about the requirements and formatting for the lists  
	private static String inputDateFormat = "yyyy-MM-dd";
	/**
	 * Pattern used to print every formatted date. Any loaded file with use_output_date_format
	 * replaces it, and the last file loaded wins.
	 */
	private static String outputDateFormat = "MM/dd/yyyy";
	/**
	 * Character limit for composed schedule or day text on phones. Longer text makes the
	 * formatters fall back to a shorter form.
	 */
	private static int shortMaxLength = 35;
	/**
	 * Limit used in place of shortMaxLength when TabletHelper reports a tablet, but only in the
	 * course-entry schedule and day formatters.
	 */
	private static int longMaxLength = 50;
	/**
	 * Zero means the display has not been measured yet. The grid pair methods fill both width
	 * fields on first use and reuse them afterwards.
	 */
	private static int screenWidthDp = 0;
	private static int screenWidthPx = 0;
	
	/**
	 * Produces the display text for one ListField of a course entry, or null. Scopes pd and spd
	 * name a computed field handled by formatCourseField. Scopes std and spstd name a stored
	 * field, read directly or along a '--' path. Any other scope yields null. Any exception,
	 * including a date string that fails to parse, is printed and leaves the value null.
	 */
	public static String formatCourseAttribute(Context context, Courses.CourseEntry entry, ListField lf, boolean copyTitle) {
		String value = null;
		
		try {
			if ( lf.scope.equalsIgnoreCase("pd") || lf.scope.equalsIgnoreCase("spd") ) {
				// Check for a specialized category of course/class/section details
				String attributeTitle = null;
				// The title is passed on only when requested; formatCourseField then prefixes it
				// to a non-blank result as 'title: value'.
				if ( copyTitle )
					attributeTitle = lf.title;
				// The sequence string selects which section meeting the computed formatter
				// inspects.
				value = formatCourseField(context, entry, lf.fieldName, attributeTitle, lf.sequence);
			}
			else if ( lf.scope.equalsIgnoreCase("std") || lf.scope.equalsIgnoreCase("spstd")) {
				
				String fieldName = lf.fieldName;
				
				if ( !CommonUtils.isBlank(fieldName)) {
					// nested field path, separated by '--'
					if ( fieldName.contains("--") ) {
						// A name made only of separators splits to an empty array, and split drops
						// a trailing empty part, so 'a--' gives one part and ends below with no
						// value.
						String[] array = fieldName.split("--");
						if ( array != null && array.length > 0 ) {
							
							// parse the sequence
							int seq = 0;
							// The same index picks the array element at every level of the path. A
							// blank or unparsable sequence selects the first element.
							if ( !CommonUtils.isBlank(lf.sequence)) {
								try {
									seq = Integer.parseInt(lf.sequence.trim());
								}
								catch( Exception nfe) {
									//not parsable
									ThrowableExtension.printStackTrace(nfe);
									seq = 0;
								}
							}

							// Walks every segment except the last, replacing rec with the nested
							// record that segment names. Example: 'meetings--days' with sequence 1
							// takes element 1 of the meetings array, if that element is a
							// Hashtable, and then reads days from it.
							JsonRecord rec = new JsonRecord(entry);
							for ( int p = 0; p < (array.length-1); p++ ) {
								if ( rec == null ) break;
								Object[] arr = rec.getArray(array[p]);
								// This branch runs only when the segment is an array long enough
								// to hold index seq. Otherwise the segment is read as a single
								// object in the else branch.
								if ( arr != null && arr.length > 0 && arr.length > seq ) {
									// Try class casts to find cleaner nested data
									if ( arr[seq] instanceof Hashtable ) {
										rec = new JsonRecord((Hashtable)arr[seq]);
										continue;
									}
									else if ( arr[seq] instanceof JsonRecord ) {
										rec = new JsonRecord((JsonRecord)arr[seq]);
										continue;
									}
									else if ( arr[seq] instanceof ObjectList) {
										// An ObjectList element does not move the walk, so the
										// next segment is looked up in the same record.
										Object[] oarr = ((ObjectList)arr[seq]).toArray();
										// nested lists keep the current record
										if ( oarr != null && oarr.length > 0) {
											boolean nestedTable = oarr[0] instanceof Hashtable;
										}
										continue;
									}
									// collect leaf node
									rec = new JsonRecord(arr[seq].toString());
								}
								else {
									// no usable array entry, try the plain object
									Object temp = rec.parseData(array[p]);
									// A segment that resolves to nothing is skipped, and the next
									// segment is looked up in the current record.
									if ( temp == null ) continue;
									if ( temp instanceof Hashtable ) {
										rec = new JsonRecord((Hashtable)temp);
										continue;
									}
									else if ( temp instanceof JsonRecord ) {
										rec = new JsonRecord((JsonRecord)temp);
										continue;
									}
									else if ( temp instanceof ObjectList) {
										Object[] oarr = ((ObjectList)temp).toArray();
										// nested lists keep the current record
										if ( oarr != null && oarr.length > 0) {
											boolean nestedTable = oarr[0] instanceof Hashtable;
										}
										continue;
									}
									// collect leaf
									rec = new JsonRecord(temp.toString());
								}
							}
							
							// The last segment names the leaf value. A path with only one part
							// never reaches this read.
							if ( rec != null && array.length > 1 ) {
								Object target = rec.getString(array[array.length - 1]);
								if ( !CommonUtils.isBlank((String)target) ) {
									// Date fields are normalized: the entry's own millisecond
									// value, keyed by the full path, is preferred; otherwise the
									// text is parsed with inputDateFormat. Either way the result
									// is printed with outputDateFormat.
									if ( lf.type.equalsIgnoreCase("date")) {
										// parse dates
										long mtime = entry.getDateMillis(fieldName);
										if ( mtime <= 0l ) {
											mtime = new SimpleDateFormat(CourseFormatter.inputDateFormat).parse((String)target).getTime();
											if ( mtime == 0 ) mtime = CommonUtils.utcMidnightMillis();
											value = CourseFormatter.formatDate(CourseFormatter.outputDateFormat, 
												mtime);
										}
										else {
											if ( mtime == 0 ) mtime = CommonUtils.utcMidnightMillis();
											value = CourseFormatter.formatDate(CourseFormatter.outputDateFormat, 
												mtime);
										}
									}
									else {
										value = (String)target;
									}
								}
							}
						}
					}
					else {
						// Get the specified CourseEntry property. Assumes it is a string.
						String ovalue = entry.getString(fieldName);
						// Without a '--' separator the name is read straight from the entry, and a
						// blank value leaves the result null.
						if ( !CommonUtils.isBlank(ovalue)) {
							if ( !lf.type.equalsIgnoreCase("date")) {
								value = ovalue;
							}
							else {
								// for dates, we have to format them for consistency
								long mtime = entry.getDateMillis(fieldName);
								// A non-positive millisecond value from the entry means there is
								// no usable date, so the string itself is parsed with
								// inputDateFormat.
								if ( mtime <= 0l ) {
									mtime = new SimpleDateFormat(CourseFormatter.inputDateFormat).parse((String)ovalue).getTime();
									if ( mtime == 0 ) mtime = CommonUtils.utcMidnightMillis();
									value = CourseFormatter.formatDate(CourseFormatter.outputDateFormat, 
										mtime);
								}
								else {
									if ( mtime == 0 ) mtime = CommonUtils.utcMidnightMillis();
									value = CourseFormatter.formatDate(CourseFormatter.outputDateFormat, 
										mtime);
								}
							}
						}
					}
				}
				
				// The title prefix is added only to a non-blank value. In the pd branch
				// formatCourseField has already added it from attributeTitle.
				if ( copyTitle && !CommonUtils.isBlank(value)) {
					if ( !CommonUtils.isBlank( lf.title ) ) {
						value = lf.title.trim() + ": " + value;
					}
				}
			}
		}
		catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}	
		
		return value;
	}
	
	/**
	 * Builds 'method : days (pattern)' for the section meeting chosen by seq. It falls back to the
	 * instructional method alone when there are no days or the text is too long. It returns null
	 * when the entry has no meetings, when seq is at or past the meeting count, or when nothing is
	 * left to show.
	 */
	public static String formatEnrollmentSchedule(Context context, Courses.CourseEntry entry, String seq) {
		String shortValue = null;
		
		try {
			// Try for 1 section meeting time - the default
			String value = "", instructionMethod = null;
			SectionMeetings meetings = entry.getMeetings();
			if ( meetings != null ) {
				
				// parse the sequence
				int seqNumber = 0;
				// A blank or unparsable seq selects the first meeting.
				if(!CommonUtils.isBlank(seq)) {
					try {
						seqNumber = Integer.parseInt(seq.trim());
					}
					catch ( Exception ine) {
						ThrowableExtension.printStackTrace(ine);
						seqNumber = 0;
					}
				}
			
				SectionMeetings.SectionMeeting[] secMeetings = meetings.getSectionMeetings();
				// An index at or past the meeting count gives null instead of an out-of-range
				// access.
				if ( secMeetings != null && secMeetings.length > 0 && secMeetings.length > seqNumber ) {
					// keep instructional method for days if too many
					instructionMethod = secMeetings[seqNumber].getString("InstructionalMethod");
					// Both spellings of the instructional method key are tried, the capitalized
					// one first.
					if ( CommonUtils.isBlank(instructionMethod)) {
						instructionMethod = secMeetings[seqNumber].getString("instructionMethod");
					}
					value = secMeetings[seqNumber].getDays();
					String monthText =  formatPatternText(context, 
						secMeetings[seqNumber].getString("Pattern"));
					if ( !CommonUtils.isBlank(value ) ) {
						// perform replacements for PeopleSoft formated sections
						boolean useSingleletterDays = false;
						// The USE_SINGLELETTER_DAYS string resource turns on the single-letter
						// replacements, but only when it equals SL_ENABLE, ignoring case.
						String rpt = context.getString(R.string.USE_SINGLELETTER_DAYS);
						if ( !CommonUtils.isBlank(rpt) && rpt.equalsIgnoreCase("SL_ENABLE"))
							useSingleletterDays = true;
						// Each day code is replaced only where it occurs, in a fixed order from
						// Monday to Sunday. Each step works on the output of the step before, so a
						// later step can match text that an earlier replacement produced, and
						// reordering the checks can change the result.
						if ( value.indexOf(context.getString(R.string.peoplesoft_mon_string) ) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_mon_string), 
								context.getString(R.string.mon_string));
						if ( useSingleletterDays && value.indexOf("M") > -1 ) 
							value = 
								value.replace("M", 
								context.getString(R.string.mon_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_tue_string) ) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_tue_string), 
								context.getString(R.string.tue_string));
						if ( useSingleletterDays && value.indexOf("T") > -1 ) 
							value = 
								value.replace("T", 
								context.getString(R.string.tue_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_wed_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_wed_string), 
								context.getString(R.string.wed_string));
						if ( useSingleletterDays && value.indexOf("W") > -1 ) 
							value = 
								value.replace("W", 
								context.getString(R.string.wed_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_thu_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_thu_string), 
								context.getString(R.string.thu_string));
						if ( useSingleletterDays  && value.indexOf("R") > -1 ) 
							value = 
								value.replace("R", 
								context.getString(R.string.thu_string));
						// A second Thursday code from another string resource is mapped to the
						// same Thursday text.
						if ( value.indexOf(context.getString(R.string.banner_thu_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.banner_thu_string), 
								context.getString(R.string.thu_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_fri_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_fri_string), 
								context.getString(R.string.fri_string));
						if ( useSingleletterDays && value.indexOf("F") > -1 ) 
							value = 
								value.replace("F", 
								context.getString(R.string.fri_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_sat_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_sat_string), 
								context.getString(R.string.sat_string));
						if ( useSingleletterDays && value.indexOf("S") > -1 ) 
							value = 
								value.replace("S", 
								context.getString(R.string.sat_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_sun_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_sun_string), 
								context.getString(R.string.sun_string));							
					}
					// Only the weekly code inside the pattern text is mapped; the rest of the
					// pattern is kept unchanged.
					if ( !CommonUtils.isBlank(monthText) ) {
						monthText = monthText.replace(context.getString(R.string.peoplesoft_weekly_string), 
							context.getString(R.string.weekly_string));
					}
					// With no day text, the instructional method is shown alone, or null if that
					// is blank too.
					if ( CommonUtils.isBlank(value) ) {
						// no day info is available, simply use the instructional method if available
						if ( !CommonUtils.isBlank(instructionMethod) ) {
							return instructionMethod;
						}
						else
							return null;
					}
					else {
						// show truncated meeting days instead of generic text
						shortValue =  value.replaceAll(";", ", ");
						// Example: with method 'Lecture', a day value of 'A;B' after replacement
						// and pattern 'P', the text becomes 'Lecture : A, B (P)'. That is 18
						// characters, within both limits.
						if ( !CommonUtils.isBlank(instructionMethod) ) {
							shortValue = instructionMethod + " : " + shortValue;
						}
						if ( !CommonUtils.isBlank(monthText) ) {
							shortValue = shortValue + " (" + monthText + ")";
						}
						// tablets allow longer text
						int ml = shortMaxLength;
						// Tablets get the 50-character limit and phones get 35.
						if ( TabletHelper.isTablet(context) ) {
							ml = longMaxLength;
						}
						// Over the limit, the whole composite is dropped and only the
						// instructional method is returned, or null if there is none.
						if ( shortValue.length() > ml ) {
							// too long, return generic text instead
							return (CommonUtils.isBlank(instructionMethod) ? null : instructionMethod);
						}
					}
				}
				else {
					// no section meetings, return null
					return null;
				}
			}
			else {
				// no course section object, return null
				return null;
			}
			
			return shortValue;
		}
		catch( Exception rex) {
			// After an exception, the method returns whatever shortValue held at that point, which
			// is null unless the composite was already built.
			ThrowableExtension.printStackTrace(rex);
		}
		return shortValue;
	}
	
	/**
	 * Maps a computed field name, compared ignoring case, to its formatter for a course entry;
	 * unknown names give null. A non-blank result gets the 'title: ' prefix when a title is given.
	 */
	public static String formatCourseField(Context context, Courses.CourseEntry entry, String method, String title, String seq) {
		String value = null;
		try {
			// 'Parse' the input data and create some useful transforms
			if ( method.equalsIgnoreCase("methodclassDays")) {
				value = formatEnrollmentSchedule(context, entry, seq);
			}
			else if ( method.equalsIgnoreCase("classDays")) {
				value = formatClassDays(context, entry, seq);
			}
			else if ( method.equalsIgnoreCase("classTimes")) {
				// For a course entry, classTimes is answered from the section meeting's start and
				// end times.
				value = formatSectionCode(entry, seq);
			}
			else if ( method.equalsIgnoreCase("courseName")) {
				value = formatCourseName(entry);
			}
			else if(method.equalsIgnoreCase("instructors")){
				value = formatInstructors(entry);
			}
			
			// When no value was produced, the name subtitle yields the bare title instead, so a
			// subtitle row shows only its title text.
			if ( !CommonUtils.isBlank(value) ) {
				// Copy the title if specified
				if ( !CommonUtils.isBlank(title)) {
					value = title.trim() + ": " + value;
				}
			}
			else if ( method.equalsIgnoreCase("subtitle")) {
				// Show the title itself for a 'subtitle' field
				if ( !CommonUtils.isBlank(title)) 
					value = title;
			}
		}
		catch(Exception exc) {
			ThrowableExtension.printStackTrace(exc);
		}
		return value;
	}
	
	/**
	 * Enrollment counterpart of the course-entry formatCourseAttribute, with the same scope rules.
	 * Only the flat, single-name branch normalizes dates here.
	 */
	public static String formatCourseAttribute(Context context, EnrollmentList.Enrollment enrollment, ListField lf, boolean copyTitle) {
		String value = null;
		
		try {
			if ( lf.scope.equalsIgnoreCase("pd") || lf.scope.equalsIgnoreCase("spd") ) {
				// Check for a specialized category of course/class/section details
				String attributeTitle = null;
				if ( copyTitle ) 
					attributeTitle = lf.title;
				value = formatCourseField(context, enrollment, lf.fieldName, attributeTitle, lf.sequence);
			}
			else if ( lf.scope.equalsIgnoreCase("std") || lf.scope.equalsIgnoreCase("spstd") ) {
			
				String fieldName = lf.fieldName;
				if ( !CommonUtils.isBlank(fieldName)) {
					// nested field path, separated by '--'
					if ( fieldName.contains("--") ) {
						String[] array = fieldName.split("--");
						if ( array != null && array.length > 0 ) {
							
							// parse the sequence
							int seq = 0;
							if ( !CommonUtils.isBlank(lf.sequence)) {
								try {
									seq = Integer.parseInt(lf.sequence.trim());
								}
								catch( Exception nfe) {
									//not parsable
									ThrowableExtension.printStackTrace(nfe);
									seq = 0;
								}
							}

							// The enrollment is wrapped in a JsonRecord, and the path is walked
							// the same way as for course entries.
							JsonRecord rec = new JsonRecord(enrollment);
							for ( int p = 0; p < (array.length-1); p++ ) {
								if ( rec == null ) break;
								Object[] arr = rec.getArray(array[p]);
								if ( arr != null && arr.length > 0 && arr.length > seq ) {
									// Try class casts to find cleaner nested data
									if ( arr[seq] instanceof Hashtable ) {
										rec = new JsonRecord((Hashtable)arr[seq]);
										continue;
									}
									else if ( arr[seq] instanceof JsonRecord ) {
										rec = new JsonRecord((JsonRecord)arr[seq]);
										continue;
									}
									else if ( arr[seq] instanceof ObjectList) {
										Object[] oarr = ((ObjectList)arr[seq]).toArray();
										// nested lists keep the current record
										if ( oarr != null && oarr.length > 0) {
											boolean nestedTable = oarr[0] instanceof Hashtable;
										}
										continue;
									}
									// collect leaf node
									rec = new JsonRecord(arr[seq].toString());
								}
								else {
									// no usable array entry, try the plain object
									Object temp = rec.parseData(array[p]);
									if ( temp == null ) continue;
									if ( temp instanceof Hashtable ) {
										rec = new JsonRecord((Hashtable)temp);
										continue;
									}
									else if ( temp instanceof JsonRecord ) {
										rec = new JsonRecord((JsonRecord)temp);
										continue;
									}
									else if ( temp instanceof ObjectList) {
										Object[] oarr = ((ObjectList)temp).toArray();
										// nested lists keep the current record
										if ( oarr != null && oarr.length > 0) {
											boolean nestedTable = oarr[0] instanceof Hashtable;
										}
										continue;
									}
									// collect leaf
									rec = new JsonRecord(temp.toString());
								}
							}
							
							// Nested enrollment values are returned exactly as read, even when the
							// field type is date.
							if ( rec != null && array.length > 1 ) {
								String target = rec.getString(array[array.length - 1]);
								if ( !CommonUtils.isBlank((String)target) ) {
									value = (String)target;
								}
							}
						}
					}
					else {
						// Get the specified Enrollment property. Assumes it is a string.
						String ovalue = enrollment.getString(fieldName);
						if ( !CommonUtils.isBlank(ovalue)) {
							if ( !lf.type.equalsIgnoreCase("date")) {
								value = ovalue;
							}
							else {
								// for dates, we have to format them for consistency
								long mtime = enrollment.getDateMillis(fieldName);
								// Same date normalization as for course entries: the record's
								// millisecond value first, then parsing with inputDateFormat,
								// printed with outputDateFormat.
								if ( mtime <= 0l ) {
									mtime = new SimpleDateFormat(CourseFormatter.inputDateFormat).parse(ovalue).getTime();
									if ( mtime == 0 ) mtime = CommonUtils.utcMidnightMillis();
									value = CourseFormatter.formatDate(CourseFormatter.outputDateFormat, 
										mtime);
								}
								else {
									if ( mtime == 0 ) mtime = CommonUtils.utcMidnightMillis();
									value = CourseFormatter.formatDate(CourseFormatter.outputDateFormat, 
										mtime);
								}
							}
						}
					}
				}
				
				if ( copyTitle && !CommonUtils.isBlank(value)) {
					if ( !CommonUtils.isBlank( lf.title ) ) {
						value = lf.title.trim() + ": " + value;
					}
				}
			}
		}
		catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}	
		
		return value;
	}
	
	/**
	 * Enrollment counterpart of the course-entry schedule formatter. Days come from the Y flags of
	 * a class meeting through formatMeetingDays, and only the day codes from string resources are
	 * replaced. No single-letter mapping applies, and the limit is always shortMaxLength, even on
	 * tablets.
	 */
	public static String formatEnrollmentSchedule(Context context, EnrollmentList.Enrollment enrollment, String seq) {
		String shortValue = null;
		try {
			// Try for 1 section meeting time - the default
			String value = "", instructionMethod = null;
			
			// get class section meeting information
			ClassMeetings meetings = enrollment.toCourseSection();
			
			// toCourseSection supplies the class meetings; a null result gives null.
			if ( meetings != null ) {
				
				// parse the sequence
				int seqNumber = 0;
				if(!CommonUtils.isBlank(seq)) {
					try{
						seqNumber = Integer.parseInt(seq.trim());
					}
					catch ( Exception ine ) {
						ThrowableExtension.printStackTrace(ine);
						seqNumber = 0;
					}
				}
			
				ClassMeetings.ClassMeeting[] secMeetings = meetings.getClassMeetings();
				if ( secMeetings != null && secMeetings.length > 0 && secMeetings.length > seqNumber ) {
					// keep instructional method for days if too many
					instructionMethod = secMeetings[seqNumber].getString("InstructionalMethod");
					if ( CommonUtils.isBlank(instructionMethod)) {
						instructionMethod = secMeetings[seqNumber].getString("instructionMethod");
					}
					value = formatMeetingDays(secMeetings[seqNumber]);
					String monthText =  formatPatternText(context, 
						secMeetings[seqNumber].getString("Pattern"));
					if ( !CommonUtils.isBlank(value ) ) {
						// perform replacements for PeopleSoft formated sections
						if ( value.indexOf(context.getString(R.string.peoplesoft_mon_string) ) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_mon_string), 
								context.getString(R.string.mon_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_tue_string) ) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_tue_string), 
								context.getString(R.string.tue_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_wed_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_wed_string), 
								context.getString(R.string.wed_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_thu_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_thu_string), 
								context.getString(R.string.thu_string));
						if ( value.indexOf(context.getString(R.string.banner_thu_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.banner_thu_string), 
								context.getString(R.string.thu_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_fri_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_fri_string), 
								context.getString(R.string.fri_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_sat_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_sat_string), 
								context.getString(R.string.sat_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_sun_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_sun_string), 
								context.getString(R.string.sun_string));							
					}
					if ( !CommonUtils.isBlank(monthText) ) {
						monthText = monthText.replace(context.getString(R.string.peoplesoft_weekly_string), 
							context.getString(R.string.weekly_string));
					}
					if ( CommonUtils.isBlank(value) ) {
						// no day info is available, simply use the instructional method if available
						if ( !CommonUtils.isBlank(instructionMethod) ) {
							return instructionMethod;
						}
						return null;
					}
					else {
						// show truncated meeting days instead of generic text
						shortValue =  value.replaceAll(";", ", ");
						if ( !CommonUtils.isBlank(instructionMethod) ) {
							shortValue = instructionMethod + " : " + shortValue;
						}
						if ( !CommonUtils.isBlank(monthText) ) {
							shortValue = shortValue + " (" + monthText + ")";
						}
						// The phone limit applies on every device here. Over it, only the
						// instructional method or null is returned.
						if ( shortValue.length() > shortMaxLength ) {
							// too long, return generic text instead
							return (CommonUtils.isBlank(instructionMethod) ? null : instructionMethod);
						}
					}
				}
				else {
					// no section meetings, return null
					return null;
				}
			}
			else {
				// no course section object, return null
				return null;
			}
			
			return shortValue;
		}
		catch( Exception rex ){
			ThrowableExtension.printStackTrace(rex);
		}
		
		return shortValue;
	}
	
	/**
	 * Enrollment dispatch. Besides the shared schedule, days and times names, it handles
	 * instructor, waitListPos, hascoreq, instructors, classMeeting and classRequirements. Unlike
	 * the course version, it has no subtitle fallback.
	 */
	public static String formatCourseField(Context context, EnrollmentList.Enrollment enrollment, String method, String title, String seq) {
		String value = null;
		try {
			// 'Parse' the input data and create some useful transforms
			if ( method.equalsIgnoreCase("methodclassDays")) {
				value = formatEnrollmentSchedule(context, enrollment, seq);
			}
			else if ( method.equalsIgnoreCase("classDays")) {
				value = formatClassDays(context, enrollment, seq);
			}
			else if ( method.equalsIgnoreCase("classTimes")) {
				value = formatClassTimes(enrollment, seq);
			}
			else if ( method.equalsIgnoreCase("instructor")) {
				value = formatInstructor(enrollment);
			}
			else if ( method.equalsIgnoreCase("waitlistPos")) {
				value = formatWaitListPosition(enrollment);
			}
			else if ( method.equalsIgnoreCase("hascoreq")) {
				value = formatAutoEnroll(context, enrollment);
			}
			else if(method.equalsIgnoreCase("instructors")){
				value = formatInstructorList(context, enrollment);
			}
			else if(method.equalsIgnoreCase("classMeeting")){
				value = formatMeetingTimes(context, enrollment);
			}
			else if(method.equalsIgnoreCase("classRequirements")){
				value = formatRequirements(context, enrollment);
			}
			
			if ( !CommonUtils.isBlank(value) ) {
				// Copy the title if specified
				if ( !CommonUtils.isBlank(title)) {
					value = title.trim() + ": " + value;
				}
			}
		}
		catch(Exception exc) {
			ThrowableExtension.printStackTrace(exc);
		}
		return value;
	}
	
	/**
	 * Returns the meeting days as comma separated three letter abbreviations.
	 * @param cm
	 * @return
	 */
	public static String formatMeetingDays(ClassMeetings.ClassMeeting cm) {
		String days = "";
		
		String monday = cm.getString("monday");
		String tuesday = cm.getString("tuesday");
		String wednesday = cm.getString("wednesday");
		String thursday = cm.getString("thursday");
		String friday = cm.getString("friday");
		String saturday = cm.getString("saturday");
		String sunday = cm.getString("sunday");
		
		if ( monday.contains("Y") ) {
			days += "MON";
		}
		if ( tuesday.contains("Y")) {
			if ( days.length() > 1 ) {
				days += ", ";
			}
			days += "TUE";
		}
		if ( wednesday.contains("Y")) {
			if ( days.length() > 1 ) {
				days += ", ";
			}
			days += "WED";
		}
		if ( thursday.contains("Y")) {
			if ( days.length() > 1 ) {
				days += ", ";
			}
			days += "THU";
		}		
		if ( friday.contains("Y")) {
			if ( days.length() > 1 ) {
				days += ", ";
			}
			days += "FRI";
		}
		if ( saturday.contains("Y")) {
			if ( days.length() > 1 ) {
				days += ", ";
			}
			days += "SAT";
		}
		if ( sunday.contains("Y")) {
			if ( days.length() > 1 ) {
				days += ", ";
			}
			days += "SUN";
		}
		
		return days;
	}
	
	/**
	 * Builds the title text of a course.
	 * @param entry
	 * @return
	 */
	public static String formatCourseName(Courses.CourseEntry entry){
		return CourseTitles.getCourseTitle(entry);
	}
	
	/**
	 * Generates text for a courses' startime, endtime using section meeting data.
	 * @param entry - The course entry for an enrollment section.
	 * @param seq - A String containing the index of the class section meeting to inspect.
	 * @return
	 */
	public static String formatSectionCode(Courses.CourseEntry entry, String seq) {
		String value = null;
		try {
			// Try for a specified section meeting time 
			SectionMeetings meetings = entry.getMeetings();
			if ( meetings != null ) {
				
				// parse the sequence
				int seqNumber = 0;
				if(!CommonUtils.isBlank(seq)) {
					try {
						seqNumber = Integer.parseInt(seq.trim());
					}
					catch ( Exception ine ) {
						ThrowableExtension.printStackTrace(ine);
						seqNumber = 0;
					}
				}
				SectionMeetings.SectionMeeting[] secMeetings = meetings.getSectionMeetings();
				if ( secMeetings != null && secMeetings.length > 0 ) {
					// A seq at or past the meeting count leaves value null, and that null is
					// returned at the end.
					if ( secMeetings.length > seqNumber ) {
						// Example: start '10:00 AM' and end '11:15 AM' give '10:00AM-11:15AM' once
						// spaces are removed. With no start time, the end time is used alone.
						value = secMeetings[seqNumber].getTimeStart();
						if ( value == null )
							value = secMeetings[seqNumber].getTimeEnd();
						else
							value += "-" + secMeetings[seqNumber].getTimeEnd();
						if ( value == null ) return null;
						else 
							// remove any white space
							return value.replace(" ", "");
					}
				}
			}
		}
		catch( Exception rex ){

			ThrowableExtension.printStackTrace( rex );
		}
		
		return value;
	}
	
	/**
	 * Returns the yes string resource when any of three signals is set: a non-null
	 * classAutoEnrollList array, or hasAutoEnroll or hasRelatedEnrollClasses containing 'Y'.
	 * Otherwise, or after an exception, it returns null, and the layout helpers then add nothing
	 * for this field.
	 */
	public static String formatAutoEnroll(Context context, EnrollmentList.Enrollment enrollment) {
		try {
			// check top level
			Object[] hasAuto = enrollment.getArray("classAutoEnrollList");
			String hasData = enrollment.getString("hasAutoEnroll");
			String hasRelatedData = enrollment.getString("hasRelatedEnrollClasses");
			if ( hasAuto != null || (!CommonUtils.isBlank(hasData) && hasData.contains("Y")) ||
				(!CommonUtils.isBlank(hasRelatedData) && hasRelatedData.contains("Y"))) {
				// show 'Yes' for even 1 auto-enroll
				return context.getString(R.string.yes);
			}
		}
		catch(Exception exc) {
			ThrowableExtension.printStackTrace(exc);
		}
		return null;
	}
	
	/**
	 * Enrollment counterpart of formatSectionCode. It reads the startTime and endTime strings of
	 * the chosen class meeting and strips spaces, so '9:00 AM' and '9:50 AM' give '9:00AM-9:50AM'.
	 */
	public static String formatClassTimes(EnrollmentList.Enrollment enrollment, String seq) {
		String value = null;
		try {

			// Check for section meeting data
			ClassMeetings meetings = enrollment.toCourseSection();
			if ( meetings != null ) {
				
				// parse the sequence
				int seqNumber = 0;
				if(!CommonUtils.isBlank(seq)) {
					try {
						seqNumber = Integer.parseInt(seq.trim());
					}
					catch ( Exception ine ) {
						ThrowableExtension.printStackTrace(ine);
						seqNumber = 0;
					}
				}
			
				ClassMeetings.ClassMeeting[] secMeetings = meetings.getClassMeetings();
				if ( secMeetings != null && secMeetings.length > 0 ) {
					if ( secMeetings.length > seqNumber ) {
						value = secMeetings[seqNumber].getString("startTime");
						if ( value == null )
							value = secMeetings[seqNumber].getString("endTime");
						else
							value += "-" + secMeetings[seqNumber].getString("endTime");
						if ( value == null ) return null;
						else 
							return value.replace(" ", "");
					}
				}
			}
		}
		catch( Exception rex ){
			ThrowableExtension.printStackTrace(rex);
		}
		
		return value;
	}

	
	/**
	 * Prints mtime with android.text.format.DateFormat in the default time zone of the Calendar
	 * returned by Calendar.getInstance().
	 */
	public static String formatDate( String fmt, long mtime) {
		Calendar ecal = Calendar.getInstance();
		ecal.setTimeInMillis(mtime);
		return DateFormat.format(fmt, ecal).toString();
	}
	
	public static String defaultIfEmpty(String value, String defValue) {
		return ( CommonUtils.isBlank(value) ? defValue : value );
	}
	
	/**
	 * Reads a raw properties file by resource id. list_fields says how many list_field_N entries
	 * to read, and the optional date format keys overwrite the shared static patterns before
	 * anything else is checked. Only enrollment_list, enrollment_details and courses_list have a
	 * target map, and each map is filled only while it is still empty and the count is positive.
	 * Failures are printed rather than thrown.
	 */
	public static void loadListProperties(Context context, int id) {
		// load list properties from the raw properties file
		
		int fields =0;
		Resources resources = context.getResources();

		try {
			InputStream listProps = resources.openRawResource(id);
			Properties props = new Properties();
			props.load(listProps);
			String template = props.getProperty("list_fields");
			fields = 0;
			// A missing or non-numeric count becomes 0, which ends the load right after the date
			// formats are applied.
			if (!CommonUtils.isBlank(template)) {
				try{
					fields = Integer.parseInt(template);
				}
				catch( NumberFormatException exc) {
					//Badly formatted
					ThrowableExtension.printStackTrace(exc);
					fields = 0;
				}
			}
			
			// The date format overrides take effect even when the field map is already filled or
			// the id is not one of the three lists.
			String inputDateFormat = props.getProperty("use_input_date_format");
			if ( !CommonUtils.isBlank(inputDateFormat) ) {
				CourseFormatter.inputDateFormat = inputDateFormat;
			}

			String outputDateFormat = props.getProperty("use_output_date_format");
			if ( !CommonUtils.isBlank(outputDateFormat) ) {
				CourseFormatter.outputDateFormat = outputDateFormat;
			}

			//Initialize the map to store the fields
			Map<Integer, ArrayList<ListField>> notificationFieldMap = null;
			if ( id == R.raw.enrollment_list ) {
				// A non-empty map means the fields were already loaded, so a repeated call adds no
				// duplicates.
				if ( !(PushNotificationStateStore.enrollmentListFields.isEmpty()) ) return;
				if ( fields <= 0 ) return;
				notificationFieldMap = PushNotificationStateStore.enrollmentListFields;
			}

			else if ( id == R.raw.enrollment_details ) {
				if ( !(PushNotificationStateStore.enrollmentDetailsFields.isEmpty()) ) return;
				if ( fields <= 0 ) return;
				notificationFieldMap = PushNotificationStateStore.enrollmentDetailsFields;
			}
			
			else if ( id == R.raw.courses_list) {
				if ( !(PushNotificationStateStore.coursesListFields.isEmpty())) return;
				if ( fields <= 0) return;
				notificationFieldMap = PushNotificationStateStore.coursesListFields;
			}
			
			else {
				return;
			}
			
			//seed it with data
			parseListFields(props, fields, notificationFieldMap);
		}
		catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}
	}
	
	/**
	 * Adds one full-width cell: a TextView inflated from resid, with attrib_textview set to value,
	 * placed on row position - 1 and spanning two columns from column 0. A blank value adds
	 * nothing. Example: position 3 puts the cell on row 2, and a position of 0 or less falls back
	 * to row 1.
	 */
	public static void addEnrollmentGridCell(Context context, GridLayout lay, int resid, Courses.CourseEntry entry, 
		String value, ListField lf ) {
		try {
			if ( CommonUtils.isBlank(value)) {
				//return a single row element - nothing
				return;
			}
			
			//return the single TextView element - inflate it
			LayoutInflater inflater = LayoutInflater.from(context);
			TextView tv = (TextView)inflater.inflate(resid, null);
			if ( tv != null ) {
				((TextView)tv.findViewById(R.id.attrib_textview)).setText(value);
				GridLayout.Spec spec = GridLayout.spec(lf.position > 0 ? lf.position -1 : 1);
				GridLayout.Spec rspec = GridLayout.spec(0, 2);
				GridLayout.LayoutParams param = new GridLayout.LayoutParams(spec, rspec);
				lay.addView(tv, param);
			}
		}
		catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}
	}
	
	/**
	 * Adds up to two cells on the row of lf1, with value1 in column 0 and value2 in column 1; lf2
	 * is not read. Each cell's width is the usable screen width divided by the grid's column
	 * count, minus its left margin of 1 and right margin of 5 pixels.
	 */
	public static void addEnrollmentGridPair(Context context, GridLayout lay, int resid, Courses.CourseEntry entry, 
		String value1, String value2, ListField lf1, ListField lf2 ) {
			try {
				if ( CommonUtils.isBlank(value1) && CommonUtils.isBlank(value2)) {
					//return a single row element - nothing
					return;
				}
				
				// get the layout width - only do this once
				if ( screenWidthDp == 0 || screenWidthPx == 0 ) {
					DisplayMetrics dm = new DisplayMetrics();
				    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				    Display dis = wm.getDefaultDisplay(); 
					dis.getMetrics(dm);
					Resources res = context.getResources();
					DisplayMetrics metrics = res.getDisplayMetrics();
	      			screenWidthDp = (int)((float)dm.widthPixels / metrics.density); // convert to dp
					screenWidthPx = dm.widthPixels;
				}
				
				//return the single TextView element - inflate it
				LayoutInflater inflater = LayoutInflater.from(context);
				TextView tv = null;
				
				// put the first value into position 1
				if ( !CommonUtils.isBlank(value1) ) {
					tv = (TextView)inflater.inflate(resid, null);
					if ( tv != null ) {
						((TextView)tv.findViewById(R.id.attrib_textview)).setText(value1);
						GridLayout.Spec spec = GridLayout.spec(lf1.position > 0 ? lf1.position -1 : 1);
						GridLayout.Spec rspec = GridLayout.spec(0);
						GridLayout.LayoutParams param = new GridLayout.LayoutParams(spec, rspec);
						param.setMargins(1, 1, 5, 1);
						// Example: a 1080-pixel phone with two columns gives (1080 - 20) / 2 - 5 -
						// 1 = 524 pixels. A 1080-pixel tablet first takes 45 percent, which is
						// 486, giving (486 - 20) / 2 - 6 = 227.
						int nwp = screenWidthPx;
						if ( TabletHelper.isTablet(context) ) {
							nwp = new Double(screenWidthPx * 0.45).intValue();
						}
						nwp = nwp - 20;
						param.width = nwp/ lay.getColumnCount() - param.rightMargin - param.leftMargin;
						lay.addView(tv, param);
					}
				}
				// put the second value into position 2, on the row of the first field
				if ( !CommonUtils.isBlank(value2) ) {
					tv = (TextView)inflater.inflate(resid, null);
					if ( tv != null ) {
						((TextView)tv.findViewById(R.id.attrib_textview)).setText(value2);
						GridLayout.Spec spec = GridLayout.spec(lf1.position > 0 ? lf1.position -1 : 1);
						// Column 1 puts value2 to the right of value1 on the same row. If value1
						// is blank, column 0 stays empty.
						GridLayout.Spec rspec = GridLayout.spec(1);
						GridLayout.LayoutParams param = new GridLayout.LayoutParams(spec, rspec);
						param.setMargins(1, 1, 5, 1);
						int nwp = screenWidthPx;
						if ( TabletHelper.isTablet(context) ) {
							nwp = new Double(screenWidthPx * 0.45).intValue();
						}
						nwp = nwp - 20;
						param.width = nwp/ lay.getColumnCount() - param.rightMargin - param.leftMargin;
						lay.addView(tv, param);
					}
				}				
			}
			catch( Exception exc ) {
				ThrowableExtension.printStackTrace(exc);
			}
	}

	/**
	 * Same full-width cell as the course-entry version; the enrollment argument is not read.
	 */
	public static void addEnrollmentGridCell(Context context, GridLayout lay, int resid, EnrollmentList.Enrollment enrollment, 
		String value, ListField lf ) {
		try {
			if ( CommonUtils.isBlank(value)) {
				//return a single row element - nothing
				return;
			}
			
			//return the single TextView element - inflate it
			LayoutInflater inflater = LayoutInflater.from(context);
			TextView tv = (TextView)inflater.inflate(resid, null);
			if ( tv != null ) {
				((TextView)tv.findViewById(R.id.attrib_textview)).setText(value);
				GridLayout.Spec spec = GridLayout.spec(lf.position > 0 ? lf.position -1 : 1);
				GridLayout.Spec rspec = GridLayout.spec(0, 2);
				GridLayout.LayoutParams param = new GridLayout.LayoutParams(spec, rspec);

				lay.addView(tv, param);
			}
		}
		catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}
	}
	
	/**
	 * Enrollment version of the pair. On tablets the right margin shrinks to 3 pixels and only 28
	 * percent of the screen width is shared out. Example: a 1600-pixel tablet with two columns
	 * gives (448 - 20) / 2 - 3 - 1 = 210 pixels per cell.
	 */
	public static void addEnrollmentGridPair(Context context, GridLayout lay, int resid, EnrollmentList.Enrollment enrollment, 
		String value1, String value2, ListField lf1, ListField lf2 ) {
			try {
				if ( CommonUtils.isBlank(value1) && CommonUtils.isBlank(value2)) {
					//return a single row element - nothing
					return;
				}
				
				// get the layout width - only do this once
				if ( screenWidthDp == 0 || screenWidthPx == 0 ) {
					DisplayMetrics dm = new DisplayMetrics();
				    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				    Display dis = wm.getDefaultDisplay(); 
					dis.getMetrics(dm);
					Resources res = context.getResources();
					DisplayMetrics metrics = res.getDisplayMetrics();
	      			screenWidthDp = (int)((float)dm.widthPixels / metrics.density); // convert to dp
					screenWidthPx = dm.widthPixels;
				}
				
				//return the single TextView element - inflate it
				LayoutInflater inflater = LayoutInflater.from(context);
				TextView tv = null;
				
				// put the first value into position 1
				if ( !CommonUtils.isBlank(value1) ) {
					tv = (TextView)inflater.inflate(resid, null);
					if ( tv != null ) {
						((TextView)tv.findViewById(R.id.attrib_textview)).setText(value1);
						GridLayout.Spec spec = GridLayout.spec(lf1.position > 0 ? lf1.position -1 : 1);
						GridLayout.Spec rspec = GridLayout.spec(0);
						GridLayout.LayoutParams param = new GridLayout.LayoutParams(spec, rspec);
						param.setMargins(1, 1, 5, 1);
						int nwp = screenWidthPx;
						if ( TabletHelper.isTablet(context) ) {
							param.setMargins(1, 1, 3, 1);
							nwp = new Double(screenWidthPx * 0.28).intValue();
						}
						nwp = nwp - 20;
						param.width = nwp/ lay.getColumnCount() - param.rightMargin - param.leftMargin;
						lay.addView(tv, param);
					}
					
				}
				// put the second value into position 2, on the row of the first field
				if ( !CommonUtils.isBlank(value2) ) {
					tv = (TextView)inflater.inflate(resid, null);
					if ( tv != null ) {
						((TextView)tv.findViewById(R.id.attrib_textview)).setText(value2);
						GridLayout.Spec spec = GridLayout.spec(lf1.position > 0 ? lf1.position -1 : 1);
						GridLayout.Spec rspec = GridLayout.spec(1);
						GridLayout.LayoutParams param = new GridLayout.LayoutParams(spec, rspec);
						param.setMargins(1, 1, 5, 1);
						int nwp = screenWidthPx;
						if ( TabletHelper.isTablet(context) ) {
							param.setMargins(1, 1, 3, 1);
							nwp = new Double(screenWidthPx * 0.28).intValue();
						}
						nwp = nwp - 20;
						param.width = nwp/ lay.getColumnCount() - param.rightMargin - param.leftMargin;
						lay.addView(tv, param);
					}
				}				
			}
			catch( Exception exc ) {
				ThrowableExtension.printStackTrace(exc);
			}
	}
	
	/**
	 * Same as the enrollment pair, except that scaleFactor sets the tablet share of the screen
	 * width; phones still use the full width. Example: scaleFactor 0.5 on a 1200-pixel tablet with
	 * two columns gives (600 - 20) / 2 - 4 = 286 pixels.
	 */
	public static void addEnrollmentGridPairScaled(Context context, GridLayout lay, int resid, EnrollmentList.Enrollment enrollment, 
		String value1, String value2, ListField lf1, ListField lf2, double scaleFactor ) {
			try {
				if ( CommonUtils.isBlank(value1) && CommonUtils.isBlank(value2)) {
					//return a single row element - nothing
					return;
				}
				
				// get the layout width - only do this once
				if ( screenWidthDp == 0 || screenWidthPx == 0 ) {
					DisplayMetrics dm = new DisplayMetrics();
				    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				    Display dis = wm.getDefaultDisplay(); 
					dis.getMetrics(dm);
					Resources res = context.getResources();
					DisplayMetrics metrics = res.getDisplayMetrics();
	      			screenWidthDp = (int)((float)dm.widthPixels / metrics.density); // convert to dp
					screenWidthPx = dm.widthPixels;
				}
				
				//return the single TextView element - inflate it
				LayoutInflater inflater = LayoutInflater.from(context);
				TextView tv = null;
				
				// put the first value into position 1
				if ( !CommonUtils.isBlank(value1) ) {
					tv = (TextView)inflater.inflate(resid, null);
					if ( tv != null ) {
						((TextView)tv.findViewById(R.id.attrib_textview)).setText(value1);
						GridLayout.Spec spec = GridLayout.spec(lf1.position > 0 ? lf1.position -1 : 1);
						GridLayout.Spec rspec = GridLayout.spec(0);
						GridLayout.LayoutParams param = new GridLayout.LayoutParams(spec, rspec);
						param.setMargins(1, 1, 5, 1);
						int nwp = screenWidthPx;
						if ( TabletHelper.isTablet(context) ) {
							param.setMargins(1, 1, 3, 1);
							nwp = new Double(screenWidthPx * scaleFactor).intValue();
						}
						nwp = nwp - 20;
						param.width = nwp/ lay.getColumnCount() - param.rightMargin - param.leftMargin;
						lay.addView(tv, param);
					}
					
				}
				// put the second value into position 2, on the row of the first field
				if ( !CommonUtils.isBlank(value2) ) {
					tv = (TextView)inflater.inflate(resid, null);
					if ( tv != null ) {
						((TextView)tv.findViewById(R.id.attrib_textview)).setText(value2);
						GridLayout.Spec spec = GridLayout.spec(lf1.position > 0 ? lf1.position -1 : 1);
						GridLayout.Spec rspec = GridLayout.spec(1);
						GridLayout.LayoutParams param = new GridLayout.LayoutParams(spec, rspec);
						param.setMargins(1, 1, 5, 1);
						int nwp = screenWidthPx;
						if ( TabletHelper.isTablet(context) ) {
							param.setMargins(1, 1, 3, 1);
							nwp = new Double(screenWidthPx * scaleFactor).intValue();
						}
						nwp = nwp - 20;
						param.width = nwp/ lay.getColumnCount() - param.rightMargin - param.leftMargin;
						lay.addView(tv, param);
					}
				}				
			}
			catch( Exception exc ) {
				ThrowableExtension.printStackTrace(exc);
			}
	}

	/**
	 * Appends a TableRow inflated from resid, with value in attrib_a. For the spaced scopes spd
	 * and spstd, an empty row from the same layout is added first for vertical spacing. A blank
	 * value adds no rows at all, not even the spacer.
	 */
	public static void addTableRow(Context context, TableLayout tbl, int resid, EnrollmentList.Enrollment enrollment, 
		String value, ListField lf ) {
		try {
			if ( CommonUtils.isBlank(value)) {
				//return a single row element - nothing
				return;
			}
			
			//return the single TextView element - inflate it
			LayoutInflater inflater = LayoutInflater.from(context);
			
			// add the empty spacer row for spaced scopes
			if ( lf.scope.equalsIgnoreCase("spd") || lf.scope.equalsIgnoreCase("spstd") ) {
				TableRow trow = (TableRow)inflater.inflate(resid, null);
				if ( trow != null ) {
					((TextView)trow.findViewById(R.id.attrib_a)).setText("");
					tbl.addView(trow);
				}
			}
						
			TableRow row = (TableRow)inflater.inflate(resid, null);
			if ( row != null ) {
				// add the text values
				if ( !CommonUtils.isBlank(value)) {
					((TextView)row.findViewById(R.id.attrib_a)).setText(value);
				}
				
				tbl.addView(row);
			}

		}
		catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}
	}
	
	/**
	 * Appends one row with value1 in attrib_a and value2 in attrib_b, preceded by the empty spacer
	 * row when either field has a spaced scope. When only one value is present, only its column is
	 * set, and the other column keeps the text from the inflated layout.
	 */
	public static void addTableRowPair(Context context, TableLayout tbl, int resid, EnrollmentList.Enrollment enrollment, 
		String value1, String value2, ListField lf1, ListField lf2 ) {
		try {
			if ( CommonUtils.isBlank(value1) && CommonUtils.isBlank(value2)) {
				//return a single row element - nothing
				return;
			}
			
			//return the single TextView element - inflate it
			LayoutInflater inflater = LayoutInflater.from(context);
			
			// add the empty spacer row for spaced scopes
			if ( lf1.scope.equalsIgnoreCase("spd") || lf1.scope.equalsIgnoreCase("spstd") ||
				lf2.scope.equalsIgnoreCase("spd") || lf2.scope.equalsIgnoreCase("spstd") ) {
				TableRow trow = (TableRow)inflater.inflate(resid, null);
				if ( trow != null ) {
					((TextView)trow.findViewById(R.id.attrib_a)).setText("");
					tbl.addView(trow);
				}
			}
						
			TableRow row = (TableRow)inflater.inflate(resid, null);
			if ( row != null ) {
				// add the text values
				if ( !CommonUtils.isBlank(value1) && !CommonUtils.isBlank(value2 ) ) {
					((TextView)row.findViewById(R.id.attrib_a)).setText(value1);
					((TextView)row.findViewById(R.id.attrib_b)).setText(value2);
				}
				else if ( !CommonUtils.isBlank(value1)) {
					((TextView)row.findViewById(R.id.attrib_a)).setText(value1);
				}
				else if ( !CommonUtils.isBlank(value2)) {
					((TextView)row.findViewById(R.id.attrib_b)).setText(value2);
				}
				
				tbl.addView(row);
			}

		}
		catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}
	}

	/**
	 * Name-based loader that covers more lists than loadListProperties. The resource is looked up
	 * as raw/sname in the app package, falling back to enrollment_list when absent, but the target
	 * map is still chosen by sname. So an unknown name with no resource reads enrollment_list only
	 * for its date formats and then stops. courses_list is not handled here and is filled only
	 * through loadListProperties.
	 */
	public static void loadListPropertiesByName(Context context, String sname) {
		// load list properties from a raw properties file

		int fields =0;
		
		try {
			Resources resources = context.getResources();
			int resid = resources.getIdentifier("raw/" + sname, null, context.getPackageName());
			if ( resid == 0 ) {
				// fallback
				resid = resources.getIdentifier("raw/" + "enrollment_list", null, context.getPackageName());
			}
			// getIdentifier returns 0 when even the fallback resource is missing, and then nothing
			// is read.
			if ( resid > 0 ) {
				InputStream listProps = resources.openRawResource(resid);
				Properties props = new Properties();
				props.load(listProps);
				String template = props.getProperty("list_fields");
				fields = 0;
				if (!CommonUtils.isBlank(template)) {
					try{
						fields = Integer.parseInt(template);
					}
					catch( NumberFormatException exc) {
						//Badly formatted
						ThrowableExtension.printStackTrace(exc);
						fields = 0;
					}
				}
				
				String inputDateFormat = props.getProperty("use_input_date_format");
				if ( !CommonUtils.isBlank(inputDateFormat) ) {
					CourseFormatter.inputDateFormat = inputDateFormat;
				}

				String outputDateFormat = props.getProperty("use_output_date_format");
				if ( !CommonUtils.isBlank(outputDateFormat) ) {
					CourseFormatter.outputDateFormat = outputDateFormat;
				}
				
				//Initialize the map to store the fields
				Map<Integer, ArrayList<ListField>> notificationFieldMap = null;
				if ( "enrollment_list".equalsIgnoreCase(sname) ) {
					if ( !(PushNotificationStateStore.enrollmentListFields.isEmpty()) ) return;
					if ( fields <= 0 ) return;
					notificationFieldMap = PushNotificationStateStore.enrollmentListFields;
				}
				else if ( "enrollment_sc_list".equalsIgnoreCase(sname) ) {
					if ( !(PushNotificationStateStore.enrollmentScListFields.isEmpty() )) return;
					if ( fields <= 0) return;
					notificationFieldMap = PushNotificationStateStore.enrollmentScListFields;
				}
				else if ( "enrollment_classes_list".equalsIgnoreCase(sname) ) {
					if ( !(PushNotificationStateStore.enrollmentClassesListFields.isEmpty() )) return;
					if ( fields <= 0) return;
					notificationFieldMap = PushNotificationStateStore.enrollmentClassesListFields;
				}
				else if ( "enrollment_coreq_list".equalsIgnoreCase(sname) ) {
					if ( !(PushNotificationStateStore.enrollmentCoreqListFields.isEmpty() )) return;
					if ( fields <= 0) return;
					notificationFieldMap = PushNotificationStateStore.enrollmentCoreqListFields;
				}
				else if ( "enrollment_details".equalsIgnoreCase(sname) ) {
					if ( !(PushNotificationStateStore.enrollmentDetailsFields.isEmpty() )) return;
					if ( fields <= 0) return;
					notificationFieldMap = PushNotificationStateStore.enrollmentDetailsFields;
				}
				else if ( "enrollment_swap_list".equalsIgnoreCase(sname) ) {
					if ( !(PushNotificationStateStore.enrollmentSwapListFields.isEmpty() )) return;
					if ( fields <= 0) return;
					notificationFieldMap = PushNotificationStateStore.enrollmentSwapListFields;
				}
				else if ( "enrollment_coreq".equalsIgnoreCase(sname) ) {
					if ( !(PushNotificationStateStore.enrollmentCoreqFields.isEmpty() )) return;
					if ( fields <= 0) return;
					notificationFieldMap = PushNotificationStateStore.enrollmentCoreqFields;
				}
				else {
					return;
				}
				
				// load the fields into the table
				parseListFields(props, fields, notificationFieldMap);
			}
		}
		catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}
	}
	
	/**
	 * Reads list_field_1 through list_field_<fields>, each of the form
	 * 'position||fieldName||title||type||scope[||sequence]', into the map keyed by position.
	 * Example: '2||name||||text||std' splits into five parts with an empty title, so title stays
	 * null and the field joins the list for row 2. Entries with fewer than five parts, or without
	 * a positive integer position, are skipped.
	 */
	public static void parseListFields(Properties props, int fields, Map<Integer, ArrayList<ListField>> map ) {
		for ( int i = 1; i <= fields; i++ ) {
			//		list_field_X=position||fieldName||title||type||scope[||sequence]
			// The position must be a positive integer
			try{
				String template = props.getProperty("list_field_" + i);
				if (!CommonUtils.isBlank(template)) {
						// The pipes are escaped because split takes a regular expression. split
						// also drops trailing empty parts, so an entry that ends with an empty
						// scope has fewer than five parts and is skipped.
						String[] array = template.split("\\|\\|");
						if ( array != null && array.length >= 5 ) {
							int pos = 0;
							try {
								pos = Integer.parseInt(array[0].trim());
							}
							catch(Exception exc) {
								ThrowableExtension.printStackTrace(exc);
								pos = 0;
							}
							if ( pos <= 0 ) {
								//no good that this field does not start with a number
								continue;
							}
							
							ListField lf = new ListField();
							lf.position = pos;
							lf.fieldName = array[1].trim();
							if ( !CommonUtils.isBlank(array[2]))
								lf.title = array[2].trim();
							lf.type = array[3].trim();
							lf.scope = array[4].trim();
							// The sequence part is optional; when it is absent, the field's
							// sequence stays null.
							if ( array.length > 5 ) {
								lf.sequence = array[5].trim();
							}
							
							// collect the field in its map
							ArrayList<ListField> lom;
							// position is parsed from the same text as pos, so it has the same
							// value.
							int position = 0;
							try {
								position = Integer.parseInt(array[0].trim());
							}
							catch(Exception exc) {
								ThrowableExtension.printStackTrace(exc);
								position = 0;
							}
							
							// At most two fields are kept per row, the most that the pair helpers
							// can place. A third entry with the same position is discarded.
							lom = map.get(position);
							if ( lom == null ) {
								lom = new ArrayList<ListField>();
							}
							
							// add it only up to 2 times
							if ( lom.size() < 2 )
								lom.add(lf);
							
							// push it back!
							map.put(position, lom);
						}						
					}
			}
			catch( Exception exc ) {
				ThrowableExtension.printStackTrace(exc);
				// An unexpected failure ends the loop, so the remaining list_field entries are not
				// read.
				break;
			}
		}
	}
	
	
	/**
	 * Formats the class days of a section meeting, using PeopleSoft day names.
	 * @param entry
	 * @return
	 */
	public static String formatClassDays(Context context, Courses.CourseEntry entry, String seq) {
		String shortValue = null;

		try {						
			// Try for a section meeting time - the default
			String value = "", instructionMethod = null;
			SectionMeetings meetings = entry.getMeetings();
			if ( meetings != null ) {
				
				// parse the sequence
				int seqNumber = 0;
				if(!CommonUtils.isBlank(seq)) {
					try {
						seqNumber = Integer.parseInt(seq.trim());
					}
					catch ( Exception ine ) {
						ThrowableExtension.printStackTrace(ine);
						seqNumber = 0;
					}
				}
				
				SectionMeetings.SectionMeeting[] secMeetings = meetings.getSectionMeetings();
				if ( secMeetings != null && secMeetings.length > 0 && secMeetings.length > seqNumber ) {
					// keep instructional method for days if too many
					instructionMethod = secMeetings[seqNumber].getString("InstructionalMethod");
					if ( CommonUtils.isBlank(instructionMethod)) {
						instructionMethod = secMeetings[seqNumber].getString("instructionMethod");
					}
					value = secMeetings[seqNumber].getDays();
					String monthText =  formatPatternText(context, 
						secMeetings[seqNumber].getString("Pattern"));
					if ( !CommonUtils.isBlank(value ) ) {
						// perform replacements for PeopleSoft formated sections
						boolean useSingleletterDays = false;
						// Same SL_ENABLE switch as in formatEnrollmentSchedule, turning on the
						// single-letter replacements.
						String rpt = context.getString(R.string.USE_SINGLELETTER_DAYS);
						if ( !CommonUtils.isBlank(rpt) && rpt.equalsIgnoreCase("SL_ENABLE"))
							useSingleletterDays = true;
						if ( value.indexOf(context.getString(R.string.peoplesoft_mon_string) ) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_mon_string), 
								context.getString(R.string.mon_string));
						if ( useSingleletterDays && value.indexOf("M") > -1 ) 
							value = 
								value.replace("M", 
								context.getString(R.string.mon_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_tue_string) ) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_tue_string), 
								context.getString(R.string.tue_string));
						if ( useSingleletterDays && value.indexOf("T") > -1 ) 
							value = 
								value.replace("T", 
								context.getString(R.string.tue_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_wed_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_wed_string), 
								context.getString(R.string.wed_string));
						if ( useSingleletterDays && value.indexOf("W") > -1 ) 
							value = 
								value.replace("W", 
								context.getString(R.string.wed_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_thu_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_thu_string), 
								context.getString(R.string.thu_string));
						if ( useSingleletterDays  && value.indexOf("R") > -1 ) 
							value = 
								value.replace("R", 
								context.getString(R.string.thu_string));
						if ( value.indexOf(context.getString(R.string.banner_thu_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.banner_thu_string), 
								context.getString(R.string.thu_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_fri_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_fri_string), 
								context.getString(R.string.fri_string));
						if ( useSingleletterDays && value.indexOf("F") > -1 ) 
							value = 
								value.replace("F", 
								context.getString(R.string.fri_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_sat_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_sat_string), 
								context.getString(R.string.sat_string));
						if ( useSingleletterDays && value.indexOf("S") > -1 ) 
							value = 
								value.replace("S", 
								context.getString(R.string.sat_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_sun_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_sun_string), 
								context.getString(R.string.sun_string));							
					}
					if ( !CommonUtils.isBlank(monthText) ) {
						monthText = monthText.replace(context.getString(R.string.peoplesoft_weekly_string), 
							context.getString(R.string.weekly_string));
					}
					if ( CommonUtils.isBlank(value) ) {
						// no day info is available
						return null;
					}
					else {
						// days keeps the text without the method prefix, for use when the
						// composite is too long. Example: if 'method : A, B (P)' exceeds the
						// limit, 'A, B (P)' is returned.
						String days = value.replaceAll(";", ", ");
						shortValue = days;
						if ( !CommonUtils.isBlank(instructionMethod) ) {
							shortValue = instructionMethod + " : " + shortValue;
						}
						if ( !CommonUtils.isBlank(monthText) ) {
							shortValue = shortValue + " (" + monthText + ")";
						}
						// tablets allow longer text
						int ml = shortMaxLength;
						if ( TabletHelper.isTablet(context) ) {
							ml = longMaxLength;
						}
						if ( shortValue.length() > ml ) {
							// too long, drop the instructional method
							if ( CommonUtils.isBlank(monthText) ) 
								return days;
							return days + " (" + monthText + ")";
						}
						return null;
					}
				}
				else {
					// no section meetings, return null
					return null;
				}
			}
			else {
				// no course section object, return null
				return null;
			}
		}
		catch(Exception setex) {
			ThrowableExtension.printStackTrace(setex);
		}
		return shortValue;
	}
	
	/**
	 * Formats the class days of a class meeting, using PeopleSoft day names.
	 * @param enrollment
	 * @return
	 */
	public static String formatClassDays(Context context, EnrollmentList.Enrollment enrollment, String seq) {
		String shortValue = null;

		try {						
			// Try for a section meeting time - the default
			String value = "";
			// Class meetings come from toCourseSection, and days are built from the Y flags, so no
			// single-letter mapping applies and the limit is always shortMaxLength.
			ClassMeetings meetings = enrollment.toCourseSection();
			if ( meetings != null ) {
				
				// parse the sequence
				int seqNumber = 0;
				if(!CommonUtils.isBlank(seq)) {
					try {
						seqNumber = Integer.parseInt(seq.trim());
					}
					catch ( Exception ine ) {
						ThrowableExtension.printStackTrace(ine);
						seqNumber = 0;
					}
				}
			
				ClassMeetings.ClassMeeting[] secMeetings = meetings.getClassMeetings();
				if ( secMeetings != null && secMeetings.length > 0 && secMeetings.length > seqNumber ) {
					// keep instructional method for days if too many
					String instructionMethod = secMeetings[seqNumber].getString("InstructionalMethod");
					if ( CommonUtils.isBlank(instructionMethod)) {
						instructionMethod = secMeetings[seqNumber].getString("instructionMethod");
					}
					value = formatMeetingDays(secMeetings[seqNumber]);
					String monthText =  formatPatternText(context, 
						secMeetings[seqNumber].getString("Pattern"));
					if ( !CommonUtils.isBlank(value ) ) {
						// perform replacements for PeopleSoft formated sections
						if ( value.indexOf(context.getString(R.string.peoplesoft_mon_string) ) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_mon_string), 
								context.getString(R.string.mon_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_tue_string) ) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_tue_string), 
								context.getString(R.string.tue_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_wed_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_wed_string), 
								context.getString(R.string.wed_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_thu_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_thu_string), 
								context.getString(R.string.thu_string));
						if ( value.indexOf(context.getString(R.string.banner_thu_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.banner_thu_string), 
								context.getString(R.string.thu_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_fri_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_fri_string), 
								context.getString(R.string.fri_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_sat_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_sat_string), 
								context.getString(R.string.sat_string));
						if ( value.indexOf(context.getString(R.string.peoplesoft_sun_string)) > -1 ) 
							value = 
								value.replace(context.getString(R.string.peoplesoft_sun_string), 
								context.getString(R.string.sun_string));							
					}
					if ( !CommonUtils.isBlank(monthText) ) {
						monthText = monthText.replace(context.getString(R.string.peoplesoft_weekly_string), 
							context.getString(R.string.weekly_string));
					}
					if ( CommonUtils.isBlank(value) ) {
						// no day info is available
						return null;
					}
					else {
						String days = value.replaceAll(";", ", ");
						shortValue = days;
						if ( !CommonUtils.isBlank(instructionMethod) ) {
							shortValue = instructionMethod + " : " + shortValue;
						}
						if ( !CommonUtils.isBlank(monthText) ) {
							shortValue = shortValue + " (" + monthText + ")";
						}
						if ( shortValue.length() > shortMaxLength ) {
							// too long, drop the instructional method
							if ( !CommonUtils.isBlank(monthText) ) 
								return days + " (" + monthText + ")";
							return days;
						}
						return null;
					}
				}
				else {
					// no section meetings, return null
					return null;
				}
			}
			else {
				// no course section object, return null
				return null;
			}
		}
		catch(Exception setex) {
			ThrowableExtension.printStackTrace(setex);
		}
		return shortValue;
	}
	
	/**
	 * Joins every non-null requirementDescr, each followed by '||', so descriptions 'A' and 'B'
	 * give 'A||B||'. No text at all gives null. The class entry is built from the enrollment's raw
	 * data.
	 */
	public static String formatRequirements(Context context, EnrollmentList.Enrollment enrollment) {
		try {
		// check top level
			Classes.ClassEntry entry = new Classes.ClassEntry(enrollment.getData());
			
			if ( entry != null ) {
				ClassRequirements cr = entry.getRequirementInfo();
				if ( cr != null ) {
					ClassRequirements.ClassRequirement[] crs = cr.getRequirements();
					String value = "", text = ""; 
					for ( int i = 0; i < crs.length; i++ ) {
						text = crs[i].getString("requirementDescr");
						if ( text != null )
							value += text + "||";
					}
					
					if ( !CommonUtils.isBlank(value)) {
						return value;
					}
				}
			}
		}
		catch(Exception exc) {
			ThrowableExtension.printStackTrace(exc);
		}
		return null;
	}
	
	
	/**
	 * Returns the wait list position only when EnrollmentsTask.isWaitListOpen accepts the class
	 * built from the enrollment data, waitListCode parses to 1 and waitListPosition is positive.
	 * For example, code '1' and position '4' give '4'; every other case gives null.
	 */
	public static String formatWaitListPosition(EnrollmentList.Enrollment enrollment) {
		try {
			Classes.ClassEntry entry = new Classes.ClassEntry(enrollment.getData());

			if ( EnrollmentsTask.isWaitListOpen(entry)) {
				//check that this is a wait listed enrollment with non-zero position
				int code = CommonUtil.parseIntOrZero(enrollment.getString("waitListCode"));
				int pos = CommonUtil.parseIntOrZero(enrollment.getString("waitListPosition"));
				if ( code == 1 && pos > 0 ) {
					return Integer.toString(pos);
				}
			}
		}
		catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}
		return null;
	}
	
	/**
	 * One parsed list_field entry: the row position, a field name or '--' path, an optional title
	 * prefix, a type where 'date' turns on date normalization, a scope that chooses computed or
	 * stored lookup and spacing, and an optional meeting index kept as text.
	 */
	public static class ListField {
		
		public int position;
		public String fieldName;
		public String title; 
		public String type;
		public String scope;
		public String sequence;
		
		/**
		 * Lists all six fields, for printing a parsed definition.
		 */
		@Override
		public String toString() {
			//Properties string representation
			return "position:" + this.position + ", fieldname:" + this.fieldName + ", title:" +
				this.title + ", type:" + this.type + ", scope:" + this.scope+ ", sequence:"+this.sequence;
		}
		
	}
	
	/**
	 * Returns the shared map for one of the three ids only after loadListProperties has filled it.
	 * An empty map, or any other id, gives null, so callers must load first and must handle null.
	 */
	public static Map<Integer, ArrayList<ListField>> findListFields(Context context, int id) {
		
		if ( id == R.raw.enrollment_list ) {
			if ( !(PushNotificationStateStore.enrollmentListFields.isEmpty()) ) 
				return PushNotificationStateStore.enrollmentListFields;
		}

		else if ( id == R.raw.courses_list) {
			if ( !(PushNotificationStateStore.coursesListFields.isEmpty())) 
				return PushNotificationStateStore.coursesListFields;
		}
		
		else if ( id == R.raw.enrollment_details ) {
			if ( !(PushNotificationStateStore.enrollmentDetailsFields.isEmpty()) ) 
				return PushNotificationStateStore.enrollmentDetailsFields;
		}
		
		return null;
	}
	
	/**
	 * Name-based lookup over eight lists, each returned only when non-empty; unknown names give
	 * null.
	 */
	public static Map<Integer, ArrayList<ListField>> findListFieldsByName(Context context, String sname) {
		try {
			if ( "enrollment_list".equalsIgnoreCase(sname)) {
				if ( !(PushNotificationStateStore.enrollmentListFields.isEmpty()) ) 
					return PushNotificationStateStore.enrollmentListFields;
			}
			else if ( "courses_list".equalsIgnoreCase(sname) ) {
				if ( !(PushNotificationStateStore.coursesListFields.isEmpty() )) 
					return PushNotificationStateStore.coursesListFields;
			}
			else if ( "enrollment_sc_list".equalsIgnoreCase(sname) ) {
				if ( !(PushNotificationStateStore.enrollmentScListFields.isEmpty() )) 
					return PushNotificationStateStore.enrollmentScListFields;
			}
			else if ( "enrollment_classes_list".equalsIgnoreCase(sname) ) {
				if ( !(PushNotificationStateStore.enrollmentClassesListFields.isEmpty() )) 
					return PushNotificationStateStore.enrollmentClassesListFields;
			}
			else if ( "enrollment_coreq_list".equalsIgnoreCase(sname) ) {
				if ( !(PushNotificationStateStore.enrollmentCoreqListFields.isEmpty() )) 
					return PushNotificationStateStore.enrollmentCoreqListFields;
			}
			else if ( "enrollment_details".equalsIgnoreCase(sname) ) {
				if ( !(PushNotificationStateStore.enrollmentDetailsFields.isEmpty() )) 
					return PushNotificationStateStore.enrollmentDetailsFields;
			}
			else if ( "enrollment_swap_list".equalsIgnoreCase(sname) ) {
				if ( !(PushNotificationStateStore.enrollmentSwapListFields.isEmpty() )) 
					return PushNotificationStateStore.enrollmentSwapListFields;
			}
			else if ( "enrollment_coreq".equalsIgnoreCase(sname) ) {
				if ( !(PushNotificationStateStore.enrollmentCoreqFields.isEmpty() )) 
					return PushNotificationStateStore.enrollmentCoreqFields;
			}
		}
		catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}
		
		return null;
	}
	
	/**
	 * Builds one block per class meeting with days, start-end time, building name and 'Rm: ' room,
	 * each followed by '<br/>' and skipped when blank, and puts '<br/>' before the whole text.
	 * Example: Monday and Wednesday flags, times '9:00 AM' and '9:50 AM', building 'Hall' and room
	 * '101' give '<br/>MON, WED<br/>9:00AM-9:50AM<br/>Hall<br/>Rm: 101<br/>'. No meetings gives
	 * null.
	 */
	public static String formatMeetingTimes(Context context, EnrollmentList.Enrollment enrollment){
		String value = "";
		try {
			ClassMeetings meetings = enrollment.toCourseSection();
			String days = "";
			String times = "";
			String building = "";
			String room = "";
						if ( meetings != null ) {
							ClassMeetings.ClassMeeting[] cm = meetings.getClassMeetings();
							if ( cm != null ) {
								if ( cm.length > 0 ) {
									for ( int i = 0; i < cm.length; i++ ) {
										days = formatMeetingDays(cm[i]);
										times = cm[i].getString("startTime");
										if ( times == null )
											times = cm[i].getString("endTime");
										else
											times += "-" + cm[i].getString("endTime");
										if ( times == null ) times = null;
										else 
											times = times.replace(" ", "");
										building = cm[i].getString("buildingName");
										// The room label is added only when a room exists, so a
										// blank room drops its whole line.
										if(!CommonUtils.isBlank(cm[i].getString("room"))) {
											room = "Rm: " + cm[i].getString("room");
										} else room = null;
										if(!CommonUtils.isBlank(days))
											value += days + "<br/>";
										if(!CommonUtils.isBlank(times))
											value += times + "<br/>";
										if(!CommonUtils.isBlank(building))
											value += building + "<br/>";
										if(!CommonUtils.isBlank(room))
											value += room + "<br/>";
									}
								}
							}
						}
						if(!CommonUtils.isBlank(value)){
							return "<br/>" + value;
						}
		}catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}
		return null;
	}
	
	
	public static String formatPatternText(Context context, String value) {
		// blank patterns become empty text
		return defaultIfEmpty(value, "");
	}
	
	/**
	 * Generates text for an enrollments' class instructor data from sub-lists.
	 * @param enrollment - The enrollment whose class data is inspected.
	 * @return
	 */
	public static String formatInstructorList(Context context, EnrollmentList.Enrollment enrollment) {
		try {
			// check top level
			Classes.ClassEntry entry = new Classes.ClassEntry(enrollment.getData());
			
			if ( entry != null ) {
				ClassInstructors ci = entry.getClassInstructors();
				if ( ci != null ) {
					InstructorList.Instructor[] cis = ci.getInstructors();
					String value = "", text = ""; 
					// Each non-null instructorName is followed by '||', as in formatRequirements,
					// so names 'A' and 'B' give 'A||B||'.
					for ( int i = 0; i < cis.length; i++ ) {
						text = cis[i].getString("instructorName");
						if ( text != null )
							value += text + "||";
					}
					
					if ( !CommonUtils.isBlank(value)) {
						return value;
					}
				}
			}
		}
		catch(Exception exc) {
			ThrowableExtension.printStackTrace(exc);
		}
		return null;
	}
	
	/**
	 * Generates text for a courses instructor data.
	 * @param courseEntry - The course entry for a course.
	 * @return
	 */
	public static String formatInstructors(Courses.CourseEntry courseEntry){
		try {
			String momsList = "";
			
			// Instructors must be an ObjectList of Hashtables that hold a Name key. Any other
			// shape throws a ClassCastException, which is printed, and null is returned.
			ObjectList instructors = (ObjectList)courseEntry.get("Instructors");
			if(instructors != null && instructors.size() > 0){
				for(int i = 0; i < instructors.size(); i++){
					String instrName = (String)((Hashtable)instructors.get(i)).get("Name");
					if(!CommonUtils.isBlank(instrName)){
						momsList += instrName + "; ";
					}
				}
				
				if(!CommonUtils.isBlank(momsList)){
					// Drops the final '; ', so names 'A' and 'B' give 'A; B'.
					return momsList.substring(0, momsList.length() - 2);
				}
				
			}
		}
		catch( Exception exc ) {
			ThrowableExtension.printStackTrace(exc);
		}
		
		return null;
	}
	
	/**
	 * Uses only the first instructor of the enrollment's ClassInstructors wrapper. The '; ' added
	 * after the name is removed again, so the result is just the name, or null when the name is
	 * blank or there are no instructors.
	 */
	public static String formatInstructor(EnrollmentList.Enrollment enrollment) {
		try {
			// check top level
			ClassInstructors ci = ClassInstructors.wrap(enrollment);
			String value = "", text = ""; 
			if ( ci != null ) {
				InstructorList.Instructor[] cis = ci.getInstructors();
				if ( cis.length > 0 ) {
					if ( cis.length > 0 ) {
						text = (String)cis[0].get("instructorName");
						if ( !CommonUtils.isBlank(text) )
							value += text + "; ";
					}
					
					if ( !CommonUtils.isBlank(value)) {
						value = value.substring(0, value.length() - 2);
						return value;
					}
				}
			}
		}
		catch(Exception exc) {
			ThrowableExtension.printStackTrace(exc);
		}
		return null;
	}	
}
