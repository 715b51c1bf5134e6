/*
 * Wraps a parsed JSON record that holds an "AcadCareers" list and exposes each list element as an
 * AcademicCareer view over that element's own table. getCareers builds a fresh array of wrappers
 * on each call, and each AcademicCareer reads only its code and description.
 */
package com.c.a.courses;

import java.util.Hashtable;

@SuppressWarnings("unused")
public class AcademicCareerList extends JsonRecord {
	
	public AcademicCareerList(JsonRecord data) {
		super(data);
	}

	/**
	 * Returns null for any payload that is not a JsonRecord, including null; otherwise the new
	 * wrapper shares the payload's table rather than copying it.
	 */
	public static AcademicCareerList wrap(Payload payload) {
		AcademicCareerList wrapped = null;
		if (payload instanceof JsonRecord) {
			wrapped = new AcademicCareerList((JsonRecord)payload);
		}
		return wrapped;
	}
	
	public static class AcademicCareer extends JsonRecord {

		public AcademicCareer() {
			super(new Hashtable());
		}

		public AcademicCareer(Hashtable data) {
			super(data);
		}
		
		public String getCode() {
			return getString("Code");
		}
		
		public String getDescription(){
			return getString("Descr");
		}
	}
	
	public AcademicCareer[] getCareers() {
		AcademicCareer[] careers = new AcademicCareer[0];
		Hashtable data = getData();
		if (data != null) {
			Object[] academicCareers = getArray("AcadCareers");
			if (academicCareers != null) {
				careers = new AcademicCareer[academicCareers.length];
				for (int i = 0; i < academicCareers.length; i++) {
					careers[i] = new AcademicCareer((Hashtable)academicCareers[i]);
				}
			}
		}
		return careers;
	}
}
