package com.renrilor.south.florida.mobile.campuslife.lists;

import com.c.a.courses.CalendarEntries;

import java.util.ArrayList;

/**
 * Callbacks of MembersPresenter.
 */
public final class MembersCallback {

    private MembersCallback() {
    }

    /**
     * Told about one calendar load; url is the calendar that was loaded. onComplete follows
     * onSuccess or onFailure.
     */
    public interface MembersListener {

        /**
         * MembersPresenter calls this synchronously from load, before the task starts.
         */
        void onStart(String url);

        /**
         * values are passed on from CalendarTask unchanged; in MembersPresenter any progress call
         * marks the load as failed.
         */
        void onProgress(Object... values);

        /** data: the calendar's upcoming events. */
        void onSuccess(String url, ArrayList<CalendarEntries.CalendarEntry> data);

        /** data: whatever was filed for the calendar before, possibly null. */
        void onFailure(String url, ArrayList<CalendarEntries.CalendarEntry> data);

        void onComplete(String url);
    }
}
