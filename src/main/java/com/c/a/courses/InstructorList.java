/*
 * Exposes the "Instructors" list of a wrapped record as Instructor views, one per element table,
 * and returns an empty array when the list is absent; each element is cast to Hashtable.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class InstructorList extends JsonRecord {

	public InstructorList(JsonRecord data) {
		super(data);
	}

	public static class Instructor extends JsonRecord {

		public Instructor() {
			super(new Hashtable());
		}
		
		public Instructor(Hashtable data) {
			super(data);
		}
	}

	public Instructor[] getInstructors() {
		Instructor[] instructors = new Instructor[0];
		Hashtable data = getData();
		if (data != null) {
			Object[] peeps = getArray("Instructors");
			if (peeps != null) {
				instructors = new Instructor[peeps.length];
				for (int i = 0; i < peeps.length; i++) {
					instructors[i] = new Instructor((Hashtable)peeps[i]);
				}
			}
		}
		return instructors;
	}
}
