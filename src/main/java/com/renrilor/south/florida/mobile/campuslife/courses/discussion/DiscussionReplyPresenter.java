package com.renrilor.south.florida.mobile.campuslife.courses.discussion;

/**
 * Simple presenter for replies on discussions.
 */
public interface DiscussionReplyPresenter {

    /**
     * Does nothing while no view is attached.
     */
    void postReply();

    void setReplyText(String text);

    void attachView(DiscussionReplyView view);

    void detachView();
}
