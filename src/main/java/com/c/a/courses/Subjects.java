/*
 * Reads subject codes and descriptions from a JSON record. getSubjects maps each "SubjectList"
 * element to a SubjectEntry, and returns an empty array when the data or the list is absent.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class Subjects extends JsonRecord {
  public Subjects(JsonRecord json) {
    super(json);
  }

  public static Subjects wrap(Payload p) {
    if (p instanceof JsonRecord) {
      return new Subjects((JsonRecord)p);
    }
    return null;
  }

  public SubjectEntry[] getSubjects() {
    SubjectEntry[] result = new SubjectEntry[0];

    if (getData() != null)
    {
      Object[] found = getArray("SubjectList");
      if (found != null) {
        result = new SubjectEntry[found.length];
        for (int i = 0; i < found.length; i++) {
          // Each list element must be a Hashtable for this cast to succeed.
          result[i] = new SubjectEntry((Hashtable)(found[i]));
        }
      }
    }
    return result;
  }

  public static class SubjectEntry extends JsonRecord {

    /**
     * Backs the entry with an empty table, so both getters read missing keys until entries are
     * added.
     */
    public SubjectEntry() {super(new Hashtable());}

    public SubjectEntry(Hashtable entry) {
      super(entry);
    }

    public String getSubject() {
      return getString("Subject");
    }

    public String getSubjectDescr() {
      return getString("SubjectDescr");
    }
  }
}
