/*
 * Reads a "Grades" array from a JSON-derived record and wraps each element as a Grade that exposes
 * course, grade and average grade strings.
 */
package com.c.a.courses;

import java.util.Hashtable;

import com.campus.app.AppConfig;

public class GradeList extends JsonRecord	{	
	public GradeList(JsonRecord record) {
		super(record);
	}

	public static GradeList wrap(Payload data)	{
		if(data instanceof JsonRecord)	{
			return new GradeList((JsonRecord)data);
		}else	{
			return null;
		}
	}
	
	public static class Grade extends JsonRecord	{
		public Grade() {
			super(new Hashtable());
		}
		
		public Grade(Hashtable entryData) {
			super(entryData);
		}
		
		public String getCourse()	{
			// The course key comes from AppConfig.COURSE_KEY, while the other fields use literal
			// keys.
			return getString(AppConfig.COURSE_KEY);
		}

		public String getGrade()	{
			return getString("grade");
		}
		
		public String getAverageGrade()	{
			return getString("averagegrade");
		}
	}
	
	public Grade[] getGrades()	{
		// A zero-length array is returned when the data or the "Grades" array is missing;
		// non-Hashtable elements throw ClassCastException.
		Grade[] result = new Grade[0];
		if(getData() != null)	{
			Object[] prodArr = getArray("Grades");
			if(prodArr != null)	{
				result = new Grade[prodArr.length];
				for(int i = 0; i< prodArr.length; i++)	{
					result[i] = new Grade((Hashtable)prodArr[i]);
				}
			}
		}		
		return result;	
	}
}
