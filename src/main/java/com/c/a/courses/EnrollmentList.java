/*
 * Wraps enrollment records after reordering each enrollment's "classMeeting" list with
 * SortUtils.MeetingDayComparator, so later readers see meetings in that comparator's order.
 * parseEnrollments sorts in place on the caller's record and writes a new list holding the same
 * items back under "EnrollmentList". getEnrollments then turns each item into an Enrollment, whose
 * toCourseSection views it as ClassMeetings.
 */
package com.c.a.courses;

import java.util.Arrays;
import java.util.Hashtable;

import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;

public class EnrollmentList extends JsonRecord	{	
	public EnrollmentList(JsonRecord record) {
		super(record);
	}
	
	private static EnrollmentList parseEnrollments(JsonRecord record)	{
		try	{
			ObjectList enrollments = record.getList("EnrollmentList");
			ObjectList newList = new ObjectList();
			// Items are changed in place, so if a later item fails, for example a missing
			// "classMeeting" list throwing NullPointerException, earlier items stay sorted while
			// the record keeps its old list object.
			for(int i=0; i<enrollments.size(); i++)	{
				Hashtable item = (Hashtable) enrollments.get(i);
				ObjectList cm =(ObjectList)item.get("classMeeting");
				// Arrays.sort needs an array, so meetings are copied out, sorted and put back into
				// the same ObjectList, keeping that list object shared with the item.
				Hashtable[] cmHash = new Hashtable[cm.size()];
				for(int j=0; j<cmHash.length; j++)	{
					cmHash[j] = (Hashtable) cm.get(j);
				}
				SortUtils.MeetingDayComparator comparator = 
						new SortUtils.MeetingDayComparator();
                Arrays.sort(cmHash, comparator);
				cm.clear();
				for(int j=0; j<cmHash.length; j++)	{
					cm.add(cmHash[j]);
				}
				item.put("classMeeting", cm);
				newList.add(item);
			}
			record.setList("EnrollmentList", newList);
			return new EnrollmentList(record);
		}catch(Exception ex)	{
			// The error is only printed; control falls through to wrap the record as it stands.
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}		
		return new EnrollmentList(record);
	}

	public static EnrollmentList wrap(Payload data)	{
		if(data instanceof JsonRecord)	{
			return parseEnrollments((JsonRecord)data);
		}else	{
			return null;
		}
	}
	
	public static class Enrollment extends JsonRecord	{
		public Enrollment(Hashtable entryData) {
			super(entryData);
		}
		
		public String getInstitution()	{
			return getString("institution");
		}

		public String getTermNo()	{
			return getString("termNo");
		}
		
		public String getClassNo()	{
			return getString("classNo");
		}
		
		public String getCourseId()	{
			return getString("courseId");
		}
		
		public String getClassTitle()	{
			return getString("classTitle");
		}
		
		public String getEnrollmentCap()	{
			return getString("enrollmentCap");
		}
		
		public String getWaitListCap()	{
			return getString("waitListCap");
		}
		
		public String getEnrollmentTotal()	{
			return getString("enrollmentTotal");
		}
		
		public String getWaitListTotal()	{
			return getString("waitListTotal");
		}
		
		public ClassMeetings toCourseSection()	{
			return ClassMeetings.wrap(this);
		}
	}
	
	public Enrollment[] getEnrollments()	{
		Enrollment[] result = new Enrollment[0];
		if(getData() != null)	{
			Object[] prodArr = getArray("EnrollmentList");
			if(prodArr != null)	{
				result = new Enrollment[prodArr.length];
				for(int i = 0; i< prodArr.length; i++)	{
					result[i] = new Enrollment((Hashtable)prodArr[i]);
				}
			}
		}		
		return result;
	}
}
