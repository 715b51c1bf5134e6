package com.renrilor.south.florida.mobile.campuslife.lists;

import android.content.Context;
import android.os.AsyncTask;

import com.c.a.courses.CalendarEntries;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.tasks.CalendarTask;

import java.util.ArrayList;

/**
 * Loads one events calendar with CalendarTask (which files it into the calendar event lists of
 * PushNotificationStateStore) and tells a MembersListener. cancel() holds back results (the screen
 * stopped); release() lets them through again and hands over one that arrived meanwhile.
 */
public class MembersPresenter {

    private MembersCallback.MembersListener listener;
    private final HeldResults results = new HeldResults();

    public MembersPresenter(MembersCallback.MembersListener listener) {
        this.listener = listener;
    }

    public void load(Context context, final String url, boolean forceRefresh, boolean isPrivate) {
        // onStart fires at once, before the task runs.
        listener.onStart(url);
        new CalendarTask(url, forceRefresh, isPrivate) {
            // Set by any progress report and still set when onPostExecute runs.
            private boolean failed;

            @Override
            protected void onProgressUpdate(Object... values) {
                // CalendarTask reports progress only when a load fails
                failed = true;
                listener.onProgress(values);
            }

            @Override
            protected void onPostExecute(Object result) {
                deliver(url, failed);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void deliver(final String url, final boolean failed) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Read when the run executes, not when the task finishes, so a held result
                // delivers whatever the store holds at release.
                ArrayList<CalendarEntries.CalendarEntry> data = PushNotificationStateStore.upcomingEventsByUrl.get(url);
                if (failed) {
                    // Even on failure the listener gets what is stored for the url, which may be
                    // earlier data or null.
                    listener.onFailure(url, data);
                } else {
                    listener.onSuccess(url, data);
                }
                listener.onComplete(url);
            }
        };
        results.post(run);
    }

    public void cancel() {
        results.hold();
    }

    public void release() {
        results.release();
    }
}
