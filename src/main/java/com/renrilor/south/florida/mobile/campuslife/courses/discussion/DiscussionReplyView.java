/*
 * Lets the reply presenter set the title and show progress, errors and success.
 */
package com.renrilor.south.florida.mobile.campuslife.courses.discussion;

public interface DiscussionReplyView {
    void onPostSuccess();

    void showError(String error);

    void showProgress();

    void setTitle(String title);

    void hideProgress();
}
