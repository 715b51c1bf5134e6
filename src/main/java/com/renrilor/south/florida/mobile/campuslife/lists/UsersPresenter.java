/*
 * Turns a course section's roster into directory entries and files three lists under the section
 * id: everyone, faculty and students. getCached reads back only the full list, and store builds
 * and files all three from a fetched payload; both hand results over as Object arrays.
 */
package com.renrilor.south.florida.mobile.campuslife.lists;

import com.c.a.courses.ClassRoster;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.Payload;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;

import java.util.ArrayList;

/**
 * Loads a course section's roster into PushNotificationStateStore.rosterBySection (everyone),
 * facultyBySection and studentsBySection, as directory entries.
 */
public class UsersPresenter extends CalendarLoader {

    public UsersPresenter(LoaderCallback callback) {
        super(callback);
    }

    @Override
    protected Object[] getCached(String sectionId) {
        ArrayList<DirectoryResults.DirectoryEntry> all = PushNotificationStateStore.rosterBySection.get(sectionId);
        return (all == null) ? null : all.toArray();
    }

    @Override
    protected Object[] store(String sectionId, Payload model) {
        ClassRoster roster = ClassRoster.wrap(model);
        // A payload that ClassRoster.wrap cannot read gives null and leaves the three maps
        // untouched.
        if (roster == null) {
            return null;
        }
        ArrayList<DirectoryResults.DirectoryEntry> everyone = new ArrayList<DirectoryResults.DirectoryEntry>();
        ArrayList<DirectoryResults.DirectoryEntry> faculty = new ArrayList<DirectoryResults.DirectoryEntry>();
        ArrayList<DirectoryResults.DirectoryEntry> students = new ArrayList<DirectoryResults.DirectoryEntry>();
        for (ClassRoster.RosterEntry member : roster.getRoster()) {
            // Each member becomes one DirectoryEntry, and that same instance goes into everyone
            // and into exactly one of faculty or students.
            DirectoryResults.DirectoryEntry entry = new DirectoryResults.DirectoryEntry(member.getData());
            everyone.add(entry);
            if (member.isFaculty()) {
                faculty.add(entry);
            } else {
                students.add(entry);
            }
        }
        // Each put replaces the section's earlier list, so an empty roster files three empty
        // lists.
        PushNotificationStateStore.rosterBySection.put(sectionId, everyone);
        PushNotificationStateStore.facultyBySection.put(sectionId, faculty);
        PushNotificationStateStore.studentsBySection.put(sectionId, students);
        return everyone.toArray();
    }
}
