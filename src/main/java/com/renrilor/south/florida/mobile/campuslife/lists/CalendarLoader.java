package com.renrilor.south.florida.mobile.campuslife.lists;

import android.os.AsyncTask;

import com.campus.app.AppConfig;
import com.campus.app.core.AppContext;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Payload;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.common.util.DayBounds;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

/**
 * Loads one course section's items (from a url) in the background, files them into the shared
 * per-section buckets, and tells a LoaderCallback. A section already filed is served from the
 * buckets unless a reload is forced.
 *
 * cancel() holds back results (the screen stopped); release() lets them through again and hands
 * over a result that arrived meanwhile.
 */
public abstract class CalendarLoader {

    /**
     * Told about one section load; source is the url that was loaded.
     */
    public interface LoaderCallback {

        void showProgress(String source);

        void hideProgress(String source);

        /** The section's items were filed. */
        void onItemsLoaded(String source, Object[] items);

        /** The load failed; items is null. */
        void onItemsUpdated(String source, Object[] items);

        void onProgress(Object... values);
    }

    private LoaderCallback callback;
    private LoadTask task;
    private final HeldResults results = new HeldResults();

    protected CalendarLoader(LoaderCallback callback) {
        this.callback = callback;
    }

    /**
     * The items filed for sectionId, or null when the section has not been loaded.
     */
    protected abstract Object[] getCached(String sectionId);

    /**
     * Files the loaded model for sectionId and returns the section's items; null when the model
     * cannot be read.
     */
    protected abstract Object[] store(String sectionId, Payload model);

    /**
     * A blank url does nothing: no progress is shown and no callback is made.
     */
    public void load(String url, String sectionId, boolean forceReload, boolean isPrivate) {
        if (CommonUtils.isBlank(url)) {
            return;
        }
        // A cancelled AsyncTask does not run onPostExecute, so the earlier load's result is never
        // delivered.
        if (task != null) {
            task.cancel(true);
        }
        callback.showProgress(url);

        // A forced reload skips the buckets and always fetches.
        Object[] cached = forceReload ? null : getCached(sectionId);
        if (cached != null) {
            // Cached items go through the same held delivery as fetched ones, so hideProgress
            // still follows.
            deliver(url, cached, true);
            return;
        }
        task = new LoadTask(url, sectionId, isPrivate);
        // The thread pool lets loads run in parallel instead of queueing on AsyncTask's default
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancel() {
        results.hold();
    }

    public void release() {
        results.release();
    }

    /**
     * loaded chooses onItemsLoaded or onItemsUpdated; hideProgress follows either one.
     */
    private void deliver(final String url, final Object[] items, final boolean loaded) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (loaded) {
                    callback.onItemsLoaded(url, items);
                } else {
                    callback.onItemsUpdated(url, items);
                }
                callback.hideProgress(url);
            }
        };
        // While results are held, the run waits until release().
        results.post(run);
    }

    /**
     * The date filters of the course lists, by index: 0 all, 1 before today, 2 today, 3 tomorrow,
     * 4 this week, 5 next week, 6 later than next week, 7 this month, 8 next month, 9 after next
     * month. A dated item can match several; an undated one (time 0 or less) only index 0.
     */
    protected static boolean matchesDateFilter(int index, long time) {
        if (index == 0) {
            return true;
        }
        if (time <= 0) {
            return false;
        }
        switch (index) {
            case 1:
                return time < DayBounds.startOfDay();
            case 2:
                return DayBounds.isToday(time);
            case 3:
                return DayBounds.isTomorrow(time);
            case 4:
                return DayBounds.isThisWeek(time);
            case 5:
                return DayBounds.isNextWeek(time);
            case 6:
                return DayBounds.isLaterThanNextWeek(time);
            case 7:
                return DayBounds.isThisMonth(time);
            case 8:
                return DayBounds.isNextMonth(time);
            case 9:
                return DayBounds.isAfterNextMonth(time);
            default:
                return false;
        }
    }

    private class LoadTask extends ProgressTask<Object, Object, Object> {
        private final String url;
        private final String sectionId;
        private final boolean isPrivate;

        LoadTask(String url, String sectionId, boolean isPrivate) {
            this.url = url;
            this.sectionId = sectionId;
            this.isPrivate = isPrivate;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Private urls carry the shared credentials; the url is trimmed either way.
            Request request = isPrivate
                    ? new Request(url.trim(), AuthCredentials.getInstance())
                    : new Request(url.trim());
            // This fetch allows three times AppConfig.timeout.
            Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);
            if (response == null) {
                reportProgress("error");
                return null;
            }
            if (response.isError()) {
                // A 401 logs the user out, and the load then fails like any other error.
                if (response.getStatusCode() == 401) {
                    CommonUtil.logoutIfAuthenticated(AppContext.appContext);
                }
                reportProgress("error");
                return null;
            }
            // store runs on this background thread, so filing into the buckets happens off the
            // main thread.
            return store(sectionId, response.getModel());
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            callback.onProgress(values);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cleared before delivery so a later load() does not try to cancel a finished task.
            task = null;
            // A null result, from a fetch error or an unreadable model, goes out as a failure
            // through onItemsUpdated.
            deliver(url, (Object[]) result, result != null);
        }
    }
}
