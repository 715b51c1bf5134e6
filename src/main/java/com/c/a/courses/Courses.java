/*
 * Builds a course list from a JSON record and puts each course's section meetings into the order
 * set by SortUtils.ClassScheduleComparator before any caller reads them. wrap sends JSON payloads
 * to parseCourses, which sorts each course's "SectionMeetings" list in place, writes the rebuilt
 * list back to "CourseList" and wraps the payload. getCourses then maps that list to CourseEntry
 * objects.
 */
package com.c.a.courses;

import java.util.Arrays;
import java.util.Hashtable;

import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class Courses extends JsonRecord {

    public Courses(JsonRecord json) {
        super(json);
    }

    /**
     * Returns null when the payload has no "CourseList". If sorting fails partway, the stack trace
     * is printed and the payload is wrapped as it stands: courses sorted before the failure keep
     * their new meeting order, but "CourseList" itself is not replaced.
     */
    private static Courses parseCourses(JsonRecord payload) {
        ObjectList items = payload.getList("CourseList");
        if (items != null) {
            try {
                ObjectList sortedList = new ObjectList();
                for(int i = 0; i < items.size(); i++){
                    Hashtable hashtable = (Hashtable)items.get(i);
                    // A course without "SectionMeetings" gives null here, so the size call below
                    // throws and control moves to the catch block.
                    ObjectList SectionMeetings = (ObjectList) hashtable.get("SectionMeetings");
                    // sort the section meetings
                    Hashtable[] ascendingOrder = new Hashtable[SectionMeetings.size()];

                    for(int j = 0; j < ascendingOrder.length; j++){
                        ascendingOrder[j] = (Hashtable)SectionMeetings.get(j);
                    }
                    // The sort runs on a copied array, and the results are then written back into
                    // the same ObjectList, so the table keeps its reference to that list. For
                    // example, meetings [B, A] become [A, B] inside that one list.
                    Arrays.sort(ascendingOrder, new SortUtils.ClassScheduleComparator());
                    SectionMeetings.clear();
                    for(Hashtable newOrder : ascendingOrder){
                        SectionMeetings.add(newOrder);
                    }

                    hashtable.put("SectionMeetings", SectionMeetings);
                    sortedList.add(hashtable);
                }
                // sortedList holds the same course tables in their original order. Only the
                // meetings inside each course were reordered.
                payload.setList("CourseList", sortedList);
                return new Courses(payload);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return new Courses(payload);
            }
        } else {
            return null;
        }
    }

    public static Courses wrap(Payload p) {
        if (p instanceof JsonRecord) {
            return parseCourses((JsonRecord)p);
        }
        return null;
    }

    public CourseEntry[] getCourses() {
        // The empty default means that missing data or a missing list gives zero courses rather
        // than null.
        CourseEntry[] result = new CourseEntry[0];

        if (getData() != null)
        {
            Object[] found = getArray("CourseList");
            if (found != null) {
                result = new CourseEntry[found.length];
                for (int i = 0; i < found.length; i++) {
                    result[i] = new CourseEntry((Hashtable)(found[i]));
                }
            }
        }
        return result;
    }

    public static class CourseEntry extends JsonRecord {

        public CourseEntry(Hashtable entry) {
            super(entry);
        }

        public String getDescription() {
            return getString("CourseDescription");
        }

        public String getCourseName() {
            return getString("CourseName");
        }

        public String getPath() {
            return getString("Path");
        }

        public String getSectionId() {
            return getString("SectionId");
        }

        public String getSectionTerm() {
            return getString("SectionTerm");
        }

        public String getSectionTermStartDate() {
            return getString("SectionTermStartDate");
        }

        public String getSectionTermDescription() {
            return getString("SectionTermDescription");
        }

        public String getSectionTitle() {
            return getString("SectionTitle");
        }
        public SectionMeetings getMeetings() {
            return SectionMeetings.wrap(this);
        }
    }
}
