/*
 * Reuses the InstructorList type for class-level instructor data kept under its own array key.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class ClassInstructors extends InstructorList {
    public ClassInstructors(final JsonRecord data) {
        super(data);
    }
    
    public static ClassInstructors wrap(Payload data) {
        return (data instanceof JsonRecord) ? 
                new ClassInstructors((JsonRecord)data) : 
                    null;
    }
    
    /**
     * Reads "classInstructor" and builds one Instructor per element, returning an empty array when
     * the data or the array is missing.
     */
    @Override
    public Instructor[] getInstructors() {
        Instructor[] items = new Instructor[0];
        if (getData() != null) {
            Object[] data = getArray("classInstructor");
            if (data != null) {
                items = new Instructor[data.length];
                for (int index = 0; index < data.length; index++) {
                    items[index] = new Instructor((Hashtable)data[index]);
                }
            }
        }
        return items;
    }
}
