/*
 * Exposes the class sections held in a JSON record. getClasses maps each "ClassList" element to a
 * ClassEntry, whose getters return its fields as strings. Each entry can also rewrap itself as a
 * meetings, instructors or requirements view.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class Classes extends JsonRecord {
  public Classes(JsonRecord json) {
    super(json);
  }

  public static Classes wrap(Payload p) {
    if (p instanceof JsonRecord) {
      return new Classes((JsonRecord)p);
    }
    return null;
  }

  public ClassEntry[] getClasses() {
    // The empty default means that missing data or a missing "ClassList" gives zero entries rather
    // than null.
    ClassEntry[] result = new ClassEntry[0];

    if (getData() != null)
    {
      Object[] found = getArray("ClassList");
      if (found != null) {
        result = new ClassEntry[found.length];
        for (int i = 0; i < found.length; i++) {
          result[i] = new ClassEntry((Hashtable)(found[i]));
        }
      }
    }
    return result;
  }

  public static class ClassEntry extends JsonRecord {

    public ClassEntry(Hashtable entry) {
      super(entry);
    }

    public String getInstitution() {
      return getString("institution");
    }
    public String getTermNo() {
      return getString("termNo");
    }

    public String getClassNo() {
      return getString("classNo");
    }

    public String getCourseId() {
      return getString("courseId");
    }

    public String getClassSection() {
      return getString("classSection");
    }

    public String getClassTitle() {
      return getString("classTitle");
    }

    public String getClassType() {
      return getString("classType");
    }

    /**
     * Caps and totals come back as strings, so callers must parse them before comparing them, for
     * example enrollmentTotal against enrollmentCap.
     */
    public String getEnrollmentCap() {
      return getString("enrollmentCap");
    }

    public String getWaitListCap() {
      return getString("waitListCap");
    }

    public String getEnrollmentTotal() {
      return getString("enrollmentTotal");
    }

    public String getWaitListTotal() {
      return getString("waitListTotal");
    }

    public String getClassStatus() {
      return getString("classStatus");
    }

    /**
     * Each getter wraps this same entry, so the data must come from this entry's own keys.
     */
    public ClassMeetings getMeetings() {
      return ClassMeetings.wrap(this);
    }

    public ClassInstructors getClassInstructors() {
      return ClassInstructors.wrap(this);
    }

    /**
     * ClassEntry is itself a JsonRecord, so ClassRequirements.wrap always returns a non-null view.
     * That view's getRequirements reads this entry's "classRequirement" array.
     */
    public ClassRequirements getRequirementInfo() {
      return ClassRequirements.wrap(this);
    }

  }
}
