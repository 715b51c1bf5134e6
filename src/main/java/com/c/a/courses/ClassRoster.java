/*
 * Reads a class roster from a JSON record. getRoster turns each element of "ClassRosterList" into
 * a RosterEntry, and each entry's getters read the name, user name and faculty fields from that
 * element's own table.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class ClassRoster extends JsonRecord {
  public ClassRoster(JsonRecord json) {
    super(json);
  }

  public static ClassRoster wrap (Payload p) {
    if (p instanceof JsonRecord) {
      return new ClassRoster((JsonRecord)p);
    }
    return null;
  }

  public RosterEntry[] getRoster() {
    // The empty default means that missing data or a missing list yields zero entries rather than
    // null.
    RosterEntry[] result = new RosterEntry[0];

    if (getData() != null)
    {
      Object[] found = getArray("ClassRosterList");
      if (found != null) {
        result = new RosterEntry[found.length];
        for (int i = 0; i < found.length; i++) {
          // Each list element must be a Hashtable for this cast to succeed.
          result[i] = new RosterEntry((Hashtable)(found[i]));
        }
      }
    }
    return result;
  }

  public static class RosterEntry extends JsonRecord {

    public RosterEntry(Hashtable entry) {
      super(entry);
    }

    public String getFirstName() {
      return getString("FirstName");
    }

    public String getLastName() {
      return getString("LastName");
    }

    public String getUserName() {
      return getString("UserName");
    }

    public boolean isFaculty() {
      return isTrue("IsFaculty");
    }
  }
}
