/*
 * Holds the reply text for one discussion notification and posts it. postReply rejects blank text,
 * otherwise writes a JSON body into the shared PushNotificationStateStore.discussionPostBody and
 * runs PostReplyTask on a single-thread executor against a URL built from configuration and the
 * course id. The task reports back through a weak reference to the view: progress when it starts,
 * then success or an error message. attachView must come before postReply, which does nothing
 * while no view is attached; detachView drops the view and cancels the task.
 */
package com.renrilor.south.florida.mobile.campuslife.courses.discussion;

import android.content.Context;

import com.c.a.courses.Discussions;
import com.c.a.courses.JsonRecord;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedActionEvent;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simple presenter for replies on discussions.
 */
public class DiscussionReplyPresenterImpl implements DiscussionReplyPresenter {

    private static class PostReplyTask extends CourseListTask.PostSubmitTask {

        /**
         * A weak reference keeps a pending post from holding on to a dialog that has gone away;
         * results for a collected view are dropped.
         */
        private final WeakReference<DiscussionReplyView> viewRef;

        private PostReplyTask(Context appContext, String postUrl, DiscussionReplyView view) {
            // The base task gets an empty body; the request body is handed over through
            // PushNotificationStateStore.discussionPostBody before execution.
            super(appContext, postUrl, "", false);
            this.viewRef = new WeakReference<>(view);
        }

        protected void handleResult(Discussions result) {
            // A null result counts as failure and shows the generic post error. In both cases
            // progress is hidden first so the input is enabled again.
            if (result != null) {
                final DiscussionReplyView view = viewRef.get();
                if (view != null) {
                    view.hideProgress();
                    view.onPostSuccess();
                }
            } else {
                final DiscussionReplyView view = viewRef.get();
                if (view != null) {
                    view.hideProgress();
                    view.showError(context.getString(R.string.common_error_post_message_text));
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Discussions) o);
        }

        @Override
        protected void onPreExecute() {
            Object viewRef = this.viewRef.get();
            ((DiscussionReplyView) viewRef).showProgress();
        }
    }

    private FeedActionEvent discussionItem;
    /**
     * Starts empty, so Post before any typing shows the empty-message error.
     */
    private String replyText = "";
    private DiscussionReplyView view;
    /**
     * One worker thread, so posts from this presenter run one at a time in the order they were
     * submitted.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private Context context;
    private ProgressTask postTask;

    public DiscussionReplyPresenterImpl(FeedActionEvent discussionItem, Context context) {
        this.discussionItem = discussionItem;
        this.context = context;
    }

    private JsonRecord buildPostBody(NotificationList.Notification notification, String replyText) {
        // The body has four fields: the notification's title, thread id and message id, plus the
        // reply text.
        JsonRecord postBody = new JsonRecord(new Hashtable<>());
        postBody.setString("title", notification.getTitle());
        postBody.setString("body", replyText);
        postBody.setString("threadId", notification.getThreadId());
        postBody.setString("messageId", notification.getMessageId());
        return postBody;
    }

    private String buildPostUrl(NotificationList.Notification notification) {
        // Example: a configured url of "B" and a course id of 42 give "B/42/discussions2".
        return ModuleConfig.calendarSettings.getResource().getString("url") + "/" + notification.getCourseId() + "/discussions2";
    }

    @Override
    public void postReply() {
        if (view != null) {
            if (CommonUtils.isBlank(replyText)) {
                view.showError(context.getString(R.string.on_post_empty_message_text));
            } else {
                view.showProgress();
                // Written before the task is created and started, because the task reads the body
                // from this shared field and not from its own empty body argument.
                PushNotificationStateStore.discussionPostBody = buildPostBody(discussionItem.notification, replyText);
                // Kept so detachView can cancel the post if the view goes away.
                postTask = (ProgressTask) new PostReplyTask(context, buildPostUrl(discussionItem.notification), view).executeOnExecutor(executor);
            }
        }
    }

    @Override
    public void attachView(DiscussionReplyView view) {
        this.view = view;
        // The title is pushed as soon as the view attaches.
        view.setTitle(discussionItem.notification.getTitle());
    }

    @Override
    public void setReplyText(String text) {
        this.replyText = text;
    }

    @Override
    public void detachView() {
        this.view = null;
        // Null until the first post is started.
        if (postTask != null) {
            postTask.cancel(true);
        }
    }
}
