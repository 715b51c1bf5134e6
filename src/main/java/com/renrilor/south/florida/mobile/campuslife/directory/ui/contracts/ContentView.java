/*
 * Contract for a view that takes a course listener, shows a selected notification with its read
 * status, and reports messages and the end of progress.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts;

import com.c.a.courses.Courses;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;

public interface ContentView {

    void setListener(Courses.CourseEntry listener);

    void onItemSelected(NotificationList.Notification announcement, Integer readStatus);

    void showMessage(String message);

    void hideProgress();

}
