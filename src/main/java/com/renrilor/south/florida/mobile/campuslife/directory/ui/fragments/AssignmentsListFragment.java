package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import com.c.a.courses.Assignments;
import com.c.a.courses.Payload;
import com.c.a.util.CommonUtils;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.DateParser;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.AssignmentsAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.lists.CalendarLoader;
import com.renrilor.south.florida.mobile.campuslife.lists.DateBucketLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

/**
 * Lists the assignments of one section, filtered by due date with the saved courses filter, and
 * forwards the chosen assignment to the phone or tablet host (tab type 3).
 */
public class AssignmentsListFragment extends DateFilteredListFragment<Assignments.Assignment> {

    /** The section's assignments per date filter (see CalendarLoader.matchesDateFilter), by section id. */
    private static final Map<String, ArrayList<Assignments.Assignment>>[] filterBuckets = newFilterBuckets();

    public AssignmentsListFragment() {
        super(filterBuckets, 3);
    }

    public static AssignmentsListFragment newInstance(String url, boolean isPrivate, boolean reload, String sectionId) {
        return withArguments(new AssignmentsListFragment(), url, isPrivate, reload, sectionId);
    }

    @Override
    protected CheckableListAdapter createAdapter() {
        return new AssignmentsAdapter(getContext(), this);
    }

    @Override
    protected CalendarLoader createLoader() {
        return new AssignmentsLoader(this);
    }

    @Override
    protected Comparator getComparator() {
        return new SortUtils.AssignmentComparator();
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.msg_no_assignments;
    }

    @Override
    protected void setSelectedItem(Assignments.Assignment item) {
        PushNotificationStateStore.assignmentToShow = item;
    }

    @Override
    protected Assignments.Assignment getSelectedItem() {
        return PushNotificationStateStore.assignmentToShow;
    }

    @Override
    public String getReadUnreadType() {
        return Analytics.ASSIGNMENTS;
    }

    private static String getDueDate(Assignments.Assignment assignment) {
        String dueDate = assignment.getString("DueDate");
        if (dueDate == null) {
            dueDate = assignment.getString("dueDate");
        }
        return dueDate;
    }

    /**
     * Loads a section's assignments ("/assignments") and files them per date filter by due date.
     */
    private static class AssignmentsLoader extends DateBucketLoader<Assignments.Assignment> {

        AssignmentsLoader(LoaderCallback callback) {
            super(callback);
        }

        @Override
        protected Map<String, ArrayList<Assignments.Assignment>>[] buckets() {
            return filterBuckets;
        }

        @Override
        protected Object[] store(String sectionId, Payload model) {
            Assignments assignments = Assignments.wrap(model);
            if (assignments == null) {
                return null;
            }
            Assignments.Assignment[] entries = assignments.getAssignments();
            if (entries == null) {
                entries = new Assignments.Assignment[0];
            }
            return file(sectionId, entries);
        }

        @Override
        protected long timeOf(Assignments.Assignment entry) {
            String dueDate = getDueDate(entry);
            return CommonUtils.isBlank(dueDate) ? 0 : DateParser.parseDate(dueDate);
        }
    }
}
