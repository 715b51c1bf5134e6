/*
 * Turns iCalendar text into CalendarEntry objects and returns them wrapped in a Payload. parse
 * reads the whole stream and sets a time window of AppConfig.rangeDays days on either side of
 * today. parseContent unfolds the text, splits it into lines and feeds each line to parseLine, a
 * small state machine over NONE, VCALENDAR, VEVENT and VTIMEZONE. At END:VEVENT the entry is
 * finished: the end is derived from any DURATION, recurrences are expanded into copies, the entry
 * is matched against events of the ICalendar given to setCalendar, and entries inside the window
 * are collected. The working state lives in fields that parse sets up at the start and clears
 * again before it returns.
 */
package com.ralrazo.ical;

import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.property.DateStart;
import biweekly.property.Description;
import biweekly.property.Summary;
import biweekly.util.ICalDate;

import com.campus.app.AppConfig;
import com.c.a.courses.CalendarEntries;
import com.c.a.courses.Payload;
import com.c.a.util.CommonUtils;
import com.c.a.util.LongList;
import com.c.a.util.ObjectList;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

public class IcsParser {

	// parser states
	private static final int NONE      = 0;
	/**
	 * Values for state; BEGIN:VALARM sets NONE, so alarm properties are skipped until END:VALARM
	 * restores VEVENT.
	 */
	private static final int VCALENDAR = 1;
	private static final int VEVENT    = 2;
	private static final int VTIMEZONE = 3;

	/**
	 * Zone given to every new entry, used for DTSTART and DTEND lines without a TZID, and for
	 * recurrence expansion.
	 */
	private static TimeZone gmtZone = TimeZone.getTimeZone("GMT");

	private Calendar workCalendar;
	/**
	 * Bounds of the accepted start window in epoch milliseconds, set in parse.
	 */
	private long     maxTime;
	private long     minTime;
	private ObjectList entryCollector;

	/**
	 * Optional already-parsed model, used only to attach a matching VEvent to each collected
	 * entry.
	 */
	private ICalendar calendar;

	private int	  state = 0;  // out of vevent parsing
	private Date scratchDate;
	private RecurrenceRule recurrenceExpander;

	private CalendarEntries.CalendarEntry currentEvent;
	/**
	 * True after a SUMMARY or DESCRIPTION line, so that following lines without a property name
	 * are appended to that value.
	 */
	private boolean inFoldedValue = false;
	private String lastPropertyName;
	private String lineSeparator;

	/**
	 * Pulls an end that falls exactly on GMT midnight back by one minute, so that an entry
	 * spanning several days ends on its last day. Example: start at day 1 00:00 and end at day 3
	 * 00:00 gives an end of day 2 23:59. Needs scratchDate, so it only works while parse is
	 * running.
	 */
	private void adjustAllDayEnd(){
		if(currentEvent == null) return;

		long start = currentEvent.getStart();
		long end   = currentEvent.getEnd();
		// Zero means the value has not been set yet.
		if(end == 0L || start == 0L) return;

		Calendar cal = Calendar.getInstance(gmtZone);
		scratchDate.setTime(end);
		cal.setTime(scratchDate);

		// 86400000 ms is one day; the check is strict, so a one-day entry ending at the next
		// midnight keeps its end.
		if(end - start > 86400000L 
			&& cal.get(Calendar.HOUR_OF_DAY) == 0
			&& cal.get(Calendar.MINUTE) == 0
			&& cal.get(Calendar.SECOND) == 0){

			scratchDate.setTime(end - 60000L);
			currentEvent.setLong("DTEND", scratchDate.getTime());

		}
	}

	private void parseLine(String line){
		if(line == null) return;
		// A leading LF can remain when the text mixes CRLF and LF line endings.
		if(line.startsWith("\n")){
			line = line.substring(1);
		}

		// Folding continues only inside an event.
		if(state != 2){
			inFoldedValue = false;
		}

		// Block markers are tested before any event property, so a BEGIN or END line is never
		// stored as a property.
		if(line.startsWith("BEGIN:VCALENDAR")){
			state = VCALENDAR;
		}else if(line.startsWith("BEGIN:VTIMEZONE")){
			state = VTIMEZONE;
		}else if(line.startsWith("END:VTIMEZONE")){
			state = VCALENDAR;
		}else if(line.startsWith("END:VCALENDAR")
			|| line.startsWith("BEGIN:VTIMESTAMP")
			|| line.startsWith("END:VTIMESTAMP")
			|| line.startsWith("BEGIN:VALARM")){

			// skip alarm and timestamp blocks
			state = NONE;
		}else if(line.startsWith("END:VALARM")){
			state = VEVENT;
		}else if(state == VCALENDAR){

			// At calendar level only BEGIN:VEVENT has an effect; any other line is ignored.
			if(line.startsWith("BEGIN:VEVENT")){

				// start a new event
				state = VEVENT;
				currentEvent = new CalendarEntries.CalendarEntry();
				currentEvent.setString("TIMEZONE",gmtZone.getID());
			}
		}else{

			// Lines inside VTIMEZONE, or while in NONE, are dropped here.
			if(state != VEVENT) return; // not in event data..

			if(!inFoldedValue){
				lastPropertyName = null;
			}

			// parseDuration returns seconds; the entry stores milliseconds.
			if(line.startsWith("DURATION")){
				inFoldedValue = false;
				long duration = parseDuration(line);
				currentEvent.setLong("DURATION",duration*1000L);
			}else if(line.startsWith("URL")){
				inFoldedValue = false;
				int idx = line.indexOf(":");

				if(idx == -1) return;

				String val = line.substring(idx+1);
				val = val.trim();
				currentEvent.setString("URL",val);
			}else if(line.startsWith("LOCATION")){
				inFoldedValue = false;
				int idx = line.indexOf(":");

				if(idx == -1) return;

				String val = line.substring(idx+1);
				val = val.trim();
				if(val.length() > 0){
					currentEvent.setString("LOCATION",val);
				}
			}else if(line.startsWith("X-ALT-DESC")){
				// ignored
				inFoldedValue = false;
			}else if(line.startsWith("ORGANIZER")){
				inFoldedValue = false;
				// Takes the text after the last "mailto:", in any case; adding 7 skips the prefix
				// itself.
				int idx = line.toLowerCase().lastIndexOf("mailto:");

				if(idx <= -1) return;

				currentEvent.setString("Organizer",line.substring(idx + 7));
			}else if(line.startsWith("X-MS-OLK-SENDER")){

				inFoldedValue = false;
				int idx = line.toLowerCase().lastIndexOf("mailto:");
				
				if(idx <= -1) return;

				currentEvent.setString("Sender",line.substring(idx + 7));
			}else if(line.startsWith("DTEND")){
				inFoldedValue = false;

				// timezone id of the property line, if any
				String _tzid = TimeZones.parseTzid(line);
				// if not present use timezone set in calendar parser
				if(_tzid == null){ 
					_tzid = gmtZone.getID();
				}

				long dt = CommonUtils.parseIsoDate(line,_tzid);
				currentEvent.setLong("DTEND",dt);
				// If DTEND comes before DTSTART, the start is still 0 here and nothing is
				// adjusted.
				adjustAllDayEnd();
			}else if(line.startsWith("DTSTART")){
				inFoldedValue = false;
				String _tzid = TimeZones.parseTzid(line);
				// if not present use timezone set in calendar parser
				if(_tzid == null){
					_tzid = gmtZone.getID();
				}

				long dt = CommonUtils.parseIsoDate(line,_tzid);
				currentEvent.setLong("DTSTART",dt);
			}else if(line.startsWith("END:VEVENT")){
				inFoldedValue = false;

				// with a start and a duration the end is 
				// recomputed as start + duration
				if(currentEvent.getStart() != 0L && currentEvent.getDuration() > 0){
					currentEvent.setLong("DTEND",computeEndDate().getTime());
					adjustAllDayEnd();
				}

				// expand the recurrence rule and set the dates
				if(currentEvent.getRrule() != null){

					long dtstart = currentEvent.getStart();
					workCalendar.setTimeInMillis(currentEvent.getStart());

					// keep the time of day of dtstart
					int h = workCalendar.get(Calendar.HOUR_OF_DAY);
					int m = workCalendar.get(Calendar.MINUTE);
					int s = workCalendar.get(Calendar.SECOND);

					// A series whose first start lies after the window is not expanded.
					if(dtstart < maxTime){

						LongList l = recurrenceExpander.computeDates(
							currentEvent.getRrule(),
							gmtZone.getID(),
							dtstart,
							minTime,
							maxTime
						);

						if(l != null){
							long[] dates = l.toArray();
							for(int i=0;i<dates.length;i++){

								// move to the recurrence date
								workCalendar.setTimeInMillis(dates[i]);

								// normalize hour
								workCalendar.set(Calendar.HOUR_OF_DAY,h);
								workCalendar.set(Calendar.MINUTE,m);
								workCalendar.set(Calendar.SECOND,s);

								// get normalized date
								long dt = workCalendar.getTime().getTime();
								// Each occurrence keeps the master's length; this value is used
								// only when the entry has an end.
								long end = dt + (currentEvent.getEnd() - currentEvent.getStart());
								CalendarEntries.CalendarEntry evt;

								// The first expanded date moves the master entry itself, and later
								// dates become copies of it.
								if(i == 0){
									if(currentEvent.getEnd() > 0){
										currentEvent.setLong("DTEND",end);
									}else if(currentEvent.getEnd() == 0 && currentEvent.getDuration() > 0){
										// end date = start + duration
										long _end = dt + currentEvent.getDuration();
										currentEvent.setLong("DTEND",_end);
									}
									currentEvent.setLong("DTSTART",dt);
								}else{

									// create copy of event and set date
									evt = CalendarEntries.CalendarEntry.copy(currentEvent);
									evt.setLong("DTSTART",dt);

									if(evt.getEnd() > 0){
										evt.setLong("DTEND",end);
									}else if(evt.getEnd() == 0 && evt.getDuration() > 0){
										// end date = start + duration
										long _end = dt + evt.getDuration();
										evt.setLong("DTEND",_end);
									}

									// check start range and end date
									long now = System.currentTimeMillis();
									// A copy is kept only if it starts inside the window and has
									// no end or has not ended yet; the master below checks only
									// its start.
									if(evt.getStart() >= minTime && evt.getStart() <= maxTime && 
										(evt.getEnd() == 0L || (evt.getEnd() > 0L && evt.getEnd() >= now))){

										entryCollector.add(evt);
									}
								}
							}
						}
					}
				}

				if(currentEvent.getStart() >= minTime && currentEvent.getStart() <= maxTime){
					if(calendar != null){
						VEvent evt;
						// Events match on equal start, equal summary and equal description, where
						// two blank descriptions also count as equal; each match calls setTable
						// again.
						for(Iterator<VEvent> i = calendar.getEvents().iterator(); i.hasNext();){
							evt = i.next();

							String desc0 = currentEvent.getDescription();
							long dst0    = currentEvent.getStart();
							String sum0  = currentEvent.getSummary();

							String desc1 = null;
							long dst1 = 0L;
							String sum1 = null;

							Description desc = evt.getDescription();
							desc1 = desc == null ? null : desc.getValue();

							DateStart dst = evt.getDateStart();
							ICalDate val = dst == null?null:dst.getValue();
							dst1 = val == null ? 0L: val.getTime();

							Summary sum = evt.getSummary();
							sum1 = sum == null ? null : sum.getValue();

							boolean descEq = false;
							if(CommonUtils.isBlank(desc0) 
								&& CommonUtils.isBlank(desc1)){
								descEq = true;
							}

							if(!descEq){
								if(desc0 != null && desc0.equals(desc1)){
										descEq = true;
								}
							}

							if(dst0 == dst1 && descEq 
								&& sum0 != null && sum0.equals(sum1)){

								Hashtable<String,VEvent> table = new Hashtable<String,VEvent>(1);
								table.put("VEvent",evt);
								currentEvent.setTable("VEvent",table);
							}
						}
					}
					entryCollector.add(currentEvent);
				}

				// Back to calendar-level parsing.
				state = VCALENDAR; // back to calendar level parsing
			}else if(line.startsWith("EXDATE")){ // recurrence exclude date
				inFoldedValue = false;
				// EXDATE is stored with the rule lines so the expansion can see it.
				currentEvent.addRuleLine(line);
			}else if(line.startsWith("PRIORITY")){
				inFoldedValue = false;

				int idx = line.indexOf(":");
				if(idx == -1) return;
				String val = line.substring(idx+1);
				val = val.trim();
				if(val.length() > 0){
					currentEvent.setString("PRIORITY",val);
				}

			}else if(line.startsWith("EXRULE") 
				|| line.startsWith("RDATE")
				|| line.startsWith("RRULE")){

				inFoldedValue = false;
				currentEvent.addRuleLine(line);
			}else if(line.startsWith("TZID")){
				// ignored
				inFoldedValue = false;
			}else{
				// Every other line becomes a generic property or a continuation of a folded value.
				parseProperty(line);
			}
		}
	}

	/**
	 * Unfolds first, then splits lines on a separator found again at each line start, so CRLF and
	 * LF can be mixed. A last line without a terminator is parsed inside the loop; text with no
	 * separator at all yields no lines.
	 */
	private void parseContent(StringBuffer content){

		if(content == null) return;

		content = CommonUtils.unfoldHeaders(content);
		String copy = content.toString();
		lineSeparator = setLineSeparator(copy);
		int linePos = 0;
		int nextIdx = copy.indexOf(lineSeparator);
		String line = null;

		while(nextIdx != -1){
			line = copy.substring(linePos,nextIdx);
			parseLine(line);
			linePos = nextIdx + lineSeparator.length();
			// The separator is chosen again from the start of the next line.
			lineSeparator = setLineSeparator(copy,linePos);
			nextIdx = copy.indexOf(lineSeparator,linePos);

			if(nextIdx == -1 && content.length() > linePos){
				line = copy.substring(linePos,content.length());
				parseLine(line);
				break;
			}
		}
	}

	/**
	 * While folding, a line is treated as a new property when the text before its colon has fewer
	 * than 15 characters, all uppercase, '-' or ';'. Example: "LOCATION" ends the fold, while
	 * "Note" continues it.
	 */
	private boolean isContinuation(String line,int valuePos){
		boolean isCont = inFoldedValue;
		if(isCont){
			String propName = line.substring(0,valuePos);
			// if looks like next property
			if(propName.length() < 15 && isAllUpperCaseName(propName)){
				isCont = false;
			}
		}

		return isCont;
	}

	/**
	 * Returns seconds. Digits after ":P" are collected until a letter, which scales them. Example:
	 * ":PT1H30M" gives T with no digits (ignored), then 1H = 3600 and 30M = 1800, for a total of
	 * 5400.
	 */
	private long parseDuration(String text){
		long dur = 0L;

		int idx = 0;
		int val = 0;

		if(text == null)return dur;

		idx = text.indexOf(":P");

		// The test idx > 0 requires text before ":P".
		if(idx > 0){
			text = text.substring(idx+2);
			String token = "";
			char c;
			for(int i=0;i<text.length();i++){
				c = text.charAt(i);
				if(Character.isDigit(c)){
					token += text.charAt(i);
				}else{
					val = 0;
					try{
						val = Integer.parseInt(token);
					}catch(NumberFormatException e){}

					if(val > 0){
						if(c == 'W'){
							// 60 * 60 * 24 * 7
							val *= 604800; 
							dur += val;
						}else if(c == 'D'){
							// 60 * 60 * 24
							val *= 86400;
							dur += val;
						}else if(c == 'H'){
							// 60 * 60
							val *= 3600;
							dur += val;
						}else if(c == 'M'){
							// 60
							val *= 60;
							dur += val;
						}else if(c == 'S'){
							dur += val;
						}
					}
					token = ""; // reset
				}
			}
		}

		return dur;
	}

	/**
	 * Returns null when there is no start; the caller checks the start first.
	 */
	private Date computeEndDate(){
		long start;
		if(currentEvent == null || (start = currentEvent.getStart()) == 0L){
			return null;
		}else{
			return new Date(start + currentEvent.getDuration());
		}
	}

	/**
	 * Splits "NAME;PARAM=value:VALUE". Each parameter is stored as its own string on the entry,
	 * but only when it has at least two characters after '='.
	 */
	private void parseProperty(String line){

		if(line == null)return;

		int valuePos = line.indexOf(':');
		// A line ending in a colon is an empty property and also ends any fold.
		if(valuePos > 0 
			&& valuePos == line.length()-1){

			lastPropertyName = null;
			inFoldedValue = false;
			// empty prop.. ignored
			return;
		}

		// A value must have at least one character after the colon to be stored as a property.
		// Lines without a value fall through to the continuation branch below.
		if(valuePos > 0 
			&& valuePos < line.length()-1
			&& !isContinuation(line,valuePos)){
			
			String propName = line.substring(0,valuePos);
			String val = line.substring(valuePos+1);
			val = val.trim();

			int paramIdx = propName.indexOf(';');

			// parse property parameters
			if(paramIdx > 0){
				String[] parts = CommonUtils.splitOn(propName,';');
				propName = parts[0];
				for(int i=1;i<parts.length;i++){
					valuePos = parts[i].indexOf('=');

					if(valuePos > 0 
						&& valuePos < parts[i].length()-2){

						currentEvent.setString(
							parts[i].substring(0,valuePos),
							CommonUtils.unescape(
								parts[i].substring(valuePos+1)
							)
						);
					}
				}
			}

			// Only these two properties may continue on following lines.
			if(propName.equals("SUMMARY") 
				|| propName.equals("DESCRIPTION")){

				lastPropertyName = propName;
				inFoldedValue = true;
			}else{
				// folded value should be false with some exceptions set above..
				lastPropertyName = null; 
				inFoldedValue    = false;
			}

			currentEvent.setString(propName,CommonUtils.unescape(val));
		}else if(inFoldedValue && !CommonUtils.isBlank(lastPropertyName)){

			// folded value.. continue last value
			String lastFold = currentEvent.getString(lastPropertyName);
			
			if(!CommonUtils.isBlank(lastFold)){
				currentEvent.setString(
					lastPropertyName, 
					lastFold + CommonUtils.unescape(line.trim())
				);
			}
		}
	}

	private String setLineSeparator(String parsed){
		return setLineSeparator(parsed,0);
	}
	
	/**
	 * Returns CRLF when it occurs before the next LF from index; otherwise returns LF, which is
	 * also used when neither is found.
	 */
	private String setLineSeparator(String parsed,int index){
		int crlfPos = parsed.indexOf("\r\n",index);
		int lfPos = parsed.indexOf("\n",index);

		if(crlfPos >= 0 && (lfPos < 0 || crlfPos < lfPos)){
			return "\r\n";
		}
		
		// default
		return "\n";
	}

	/**
	 * Hyphen and semicolon are allowed, so names such as "X-WR-CALNAME" or "ATTENDEE;RSVP" pass.
	 */
	private static boolean isAllUpperCaseName(String name){
		for(int i=0;i<name.length();i++){
			if(!(Character.isUpperCase(name.charAt(i)))
				&& (name.charAt(i) != '-') 
				&&  name.charAt(i) != ';'){

				return false;
			}
		}
		return true;
	}

	/**
	 * When the stream is null or cannot be read, the payload holds an empty list; scratch fields
	 * are cleared in every case.
	 */
	public Payload parse(InputStream stream){

		StringBuffer data;
		if(stream != null && (data = CommonUtils.readAllToBuffer(stream)) != null){
			entryCollector = new ObjectList();
			workCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			scratchDate = new Date(0L);
			recurrenceExpander = new RecurrenceRule();

			long lookaheadDays = AppConfig.rangeDays;

			Calendar calendar = Calendar.getInstance();
			// Sets local midnight; HOUR together with AM_PM 0 selects hour zero.
			calendar.set(Calendar.HOUR,0);
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);
			calendar.set(Calendar.AM_PM,0);
			long today = calendar.getTimeInMillis();

			// Example with rangeDays 30: the window runs from the start of the day 31 days back to
			// 23:59:59.999 thirty days ahead.
			maxTime = (today + (lookaheadDays * 86400000L)) + 86399999L;
			minTime = (today - (lookaheadDays * 86400000L)) - 86399999L;

			parseContent(data);
		}

		Hashtable<String, Object> payloadData = new Hashtable<String, Object>();
		// Hashtable rejects null values, so fall back to an empty list
		payloadData.put("entries", entryCollector == null ? new ObjectList() : entryCollector);
		Payload payload = new CalendarEntries(payloadData);

		// Clearing the fields releases the work state until the next call.
		recurrenceExpander = null;
		scratchDate = null;
		workCalendar = null;
		entryCollector = null;

		return payload;
	}

	/**
	 * Takes effect only for calls to parse made afterwards.
	 */
	public void setCalendar(ICalendar calendar){
		this.calendar = calendar;
	}
}
