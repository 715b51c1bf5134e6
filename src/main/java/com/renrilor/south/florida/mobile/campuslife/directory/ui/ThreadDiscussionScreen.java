/*
 * Hosts ThreadDiscussionFragment in the list slot for the thread held in
 * PushNotificationStateStore.selectedThread, and finishes at once when there is none. Header
 * refreshes and NewThreadDiscussionCreatedEvent posts start a ThreadLoadTask, which shows progress
 * while fetching and then tells the fragment to rebuild from the shared store. A pending push flag
 * in that store triggers the same rebuild in onResume. Row taps from the fragment arrive through
 * onItemAction and open PostThreadDiscussionScreen, routed through the side bar activity when one
 * is registered. The screen registers with the event bus in onStart and unregisters in onDestroy.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Discussions;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.events.NewThreadDiscussionCreatedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.courses.CourseReplyDiscussionController;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;

import org.greenrobot.eventbus.Subscribe;

public class ThreadDiscussionScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener, ImageLoader, ActivityListener {

    private CourseReplyDiscussionController controller;
    private String title;
    private String sectionTerm;
    private String webUrl;
    private Discussions.Discussion thread;
    private boolean pending = false;

    /**
     * Ignores the option code: any non-null entity opens the reply screen with this screen's back
     * label, title, section term and web URL as extras. The entity itself is not put in the
     * intent. Failures while starting the screen are printed, not rethrown.
     */
    @Override
    public void onItemAction(final Object entity, int option) {
        if (entity == null) return;

        try {

            Intent intent = new Intent(ThreadDiscussionScreen.this, PostThreadDiscussionScreen.class);

            intent.putExtra("com.dub.app.banner_button_label", this.getString(R.string.back));
            intent.putExtra("com.dub.app.banner_title", title);
            intent.putExtra("com.dub.app.course.sectionterm", sectionTerm);
            intent.putExtra("com.dub.app.web_url", webUrl);


            // CLEAR_TOP together with SINGLE_TOP reuses an existing reply screen on the task stack
            // instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Goes through the startActivity override below, so the intent may be handed to the
            // side bar activity instead.
            startActivity(intent);

            Analytics.getInstance().logEvent(Analytics.THREAD_REPLY);

        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {


            case R.id.header_refresh_view_id:

                // While progress is showing, a second load is not started; the event handler below
                // applies the same guard.
                if (!isProgressShowing()) {
                    new ThreadLoadTask(this, webUrl, sectionTerm, thread.getThreadId(), true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }


                break;
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:

                // Cleared so the shared selection no longer points at this thread once the screen
                // closes.
                PushNotificationStateStore.selectedThread = null;

                finish();
                break;


        }
    }

    /**
     * Called when we want to initialize the module activity.
     *
     * @param savedInstanceState contains the saved state of the last run execution.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_thread_discussion);


        // The thread comes only from the shared store; without it, the screen closes before any
        // further setup.
        thread = PushNotificationStateStore.selectedThread;
        if (thread == null) {
            finish();
            return;
        }

        this.title = thread.getTitle();


        String backTitle = getIntent().getStringExtra("com.dub.app.banner_title");

        webUrl = getIntent().getStringExtra("com.dub.app.web_url");
        sectionTerm = getIntent().getStringExtra("com.dub.app.course.sectionterm");


        // The controller is bound to this thread id and to header_optional_view_id, and follows
        // this activity's lifecycle as an observer.
        controller = new CourseReplyDiscussionController(this, thread.getThreadId(), R.id.header_optional_view_id, true);
        getLifecycle().addObserver(controller);

        // The title falls back to the banner_title extra, then to an empty string.
        if (title == null) {
            title = (backTitle == null ? "" : backTitle);
        }


        setupActionHeader(title, "", this);

        setHeaderButtonsVisible(false, true, false);

    }

    @Override
    public void onDestroy() {
        EventBusHelper.unregisterEventBus(this);
        super.onDestroy();
    }

    @Override
    public void loadImage(String url, ImageView imageView) {

    }

    /**
     * Closes the screen when a dialog is dismissed, except in the compact layout.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        if (!shouldUseCompactLayout()) {
            finish();
        }
    }

    @Subscribe
    public void onNewThreadDiscussionCreated(NewThreadDiscussionCreatedEvent event) {
        if (!isProgressShowing()) {
            new ThreadLoadTask(this, webUrl, sectionTerm, thread.getThreadId(), true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();


        // Consumes a pending push flag once: the fragment rebuilds, then isPushEnabled is reset,
        // the session is marked valid and the stored post body is cleared.
        if (PushNotificationStateStore.isPushEnabled) {

            ThreadDiscussionFragment listFragment =
                    (ThreadDiscussionFragment)
                            getSupportFragmentManager().findFragmentById(R.id.list);

            if (listFragment != null) {
                listFragment.loadDiscussion(webUrl, sectionTerm, true, true);
            }

            PushNotificationStateStore.isPushEnabled = false;
            PushNotificationStateStore.isSessionValid = true;
            PushNotificationStateStore.discussionPostBody = null;


        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBusHelper.registerEventBus(this);
    }

    @Override
    public void setLoading(boolean loading) {

    }

    /**
     * Every launch from this screen, including onItemAction's, goes to the side bar activity's
     * handleNewIntent when one is registered, and through the normal path otherwise.
     */
    @Override
    public void startActivity(Intent intent) {

        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);

        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void onRefreshRequested() {

    }

    @Override
    public void onSelectionChanged(int position) {

    }

    @Override
    public void runPendingLogout() {

    }

    /**
     * The thread entry task responsible for loading the thread content.
     */
    private class ThreadLoadTask extends CourseListTask.ThreadFetchTask {

        private String sectionTerm;
        private ThreadDiscussionScreen screen;
        boolean reload;

        /**
         * Called to initialize the task setup.
         *
         * @param screen      is the parent activity assoicated with the task.
         * @param webUrl      is the web url of the request.
         * @param sectionTerm is the section term
         * @param threadId    is the thread identifier.
         * @param reload      is the reload option kept by this task.
         * @param useCache    is the option to determine if cache is used.
         */
        private ThreadLoadTask(ThreadDiscussionScreen screen, String webUrl, String sectionTerm, String threadId, boolean reload, boolean useCache) {
            // The superclass takes useCache before reload, the reverse of this constructor's
            // parameter order.
            super(screen, webUrl, sectionTerm, threadId, useCache, reload);
            this.screen = screen;
            this.sectionTerm = sectionTerm;
            this.reload = reload;


        }

        /**
         * @param discussions is the set of entries used when the thread completes.
         */
        protected void onThreadLoaded(Discussions discussions) {


            // A finishing screen skips the update, so a late result does not touch its fragment.
            if (screen.isFinishing()) return;
            screen.setProgressVisible(false);

            ThreadDiscussionFragment listFragment =
                    (ThreadDiscussionFragment)
                            ThreadDiscussionScreen.this.getSupportFragmentManager().findFragmentById(R.id.list);

            if (listFragment != null) {
                // The fragment rebuilds from PushNotificationStateStore.selectedThread; the loaded
                // Discussions object is not passed to it.
                listFragment.loadDiscussion(ThreadDiscussionScreen.this.webUrl, sectionTerm, true, true);
            }


        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs after the fetch completes; the result is cast to Discussions before it is
            // handed on.
            onThreadLoaded((Discussions) result);
        }

        @Override
        protected void onPreExecute() {
            // Progress becomes visible before the fetch begins.
            screen.setProgressVisible(true);

        }
    }
}
