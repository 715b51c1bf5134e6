package com.renrilor.south.florida.mobile.campuslife.lists;

import com.c.a.courses.GradeList;
import com.c.a.courses.Payload;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;

/**
 * Loads a course section's grades into PushNotificationStateStore.itemCache. pause() holds back
 * results while the screen is paused and resume() hands them over.
 */
public class AttendeesPresenter extends CalendarLoader {

    public AttendeesPresenter(LoaderCallback callback) {
        super(callback);
    }

    public void pause() {
        // The request keeps running. Only its result waits until resume.
        cancel();
    }

    public void resume() {
        release();
    }

    @Override
    protected Object[] getCached(String sectionId) {
        GradeList grades = PushNotificationStateStore.itemCache.get(sectionId);
        // A section missing from itemCache counts as not loaded, so load fetches it.
        return (grades == null) ? null : grades.getGrades();
    }

    @Override
    protected Object[] store(String sectionId, Payload model) {
        GradeList grades = GradeList.wrap(model);
        // An unreadable model leaves the cache unchanged. The null makes the load report failure
        // through onItemsUpdated.
        if (grades == null) {
            return null;
        }
        PushNotificationStateStore.itemCache.put(sectionId, grades);
        return grades.getGrades();
    }
}
