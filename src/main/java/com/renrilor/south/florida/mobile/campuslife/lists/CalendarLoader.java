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
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

import java.util.Calendar;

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
    private boolean held;
    private Runnable pending;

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

    public void load(String url, String sectionId, boolean forceReload, boolean isPrivate) {
        if (CommonUtils.isBlank(url)) {
            return;
        }
        if (task != null) {
            task.cancel(true);
        }
        callback.showProgress(url);

        Object[] cached = forceReload ? null : getCached(sectionId);
        if (cached != null) {
            deliver(url, cached, true);
            return;
        }
        task = new LoadTask(url, sectionId, isPrivate);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancel() {
        held = true;
    }

    public void release() {
        held = false;
        if (pending != null) {
            Runnable run = pending;
            pending = null;
            run.run();
        }
    }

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
        if (held) {
            pending = run;
        } else {
            run.run();
        }
    }

    /**
     * Midnight today, in the device's zone.
     */
    protected static long startOfToday() {
        return dayStart(0);
    }

    private static long dayStart(int days) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTimeInMillis();
    }

    private static long weekStart(int weeks) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dayStart(0));
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.add(Calendar.WEEK_OF_YEAR, weeks);
        return cal.getTimeInMillis();
    }

    private static long monthStart(int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dayStart(0));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, months);
        return cal.getTimeInMillis();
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
                return time < startOfToday();
            case 2:
                return time >= dayStart(0) && time < dayStart(1);
            case 3:
                return time >= dayStart(1) && time < dayStart(2);
            case 4:
                return time >= weekStart(0) && time < weekStart(1);
            case 5:
                return time >= weekStart(1) && time < weekStart(2);
            case 6:
                return time >= weekStart(2);
            case 7:
                return time >= monthStart(0) && time < monthStart(1);
            case 8:
                return time >= monthStart(1) && time < monthStart(2);
            case 9:
                return time >= monthStart(2);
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
            Request request = isPrivate
                    ? new Request(url.trim(), AuthCredentials.getInstance())
                    : new Request(url.trim());
            Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);
            if (response == null) {
                reportProgress("error");
                return null;
            }
            if (response.isError()) {
                if (response.getStatusCode() == 401) {
                    CommonUtil.logoutIfAuthenticated(AppContext.appContext);
                }
                reportProgress("error");
                return null;
            }
            return store(sectionId, response.getModel());
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            callback.onProgress(values);
        }

        @Override
        protected void onPostExecute(Object result) {
            task = null;
            deliver(url, (Object[]) result, result != null);
        }
    }
}
