/*
 * Shows one notification from the shared action queue, picked by the index held in
 * PushNotificationStateStore, with its action label as the header title. onCreate finds the views
 * and hands the prev/next buttons, the detail fragment and a title binder to a
 * SelectionDetailsController, which does the stepping between notifications. The screen registers
 * on the event bus so that deleting the last notification closes it the same way the back button
 * does. Back navigation posts a refresh event through NotificationDetailFragment. Activity
 * launches go to the side bar activity when PushNotificationStateStore holds one.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.events.LastNotificationDeletedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.PreviousNotificationEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.NextNotificationEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.accessibility.NotificationDetailAccessibility;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.NotificationDetailFragment;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.ActionLabelLookup;
import com.renrilor.south.florida.mobile.campuslife.notifications.details.NotificationTextBinder;
import com.renrilor.south.florida.mobile.campuslife.notifications.details.SelectionDetailsController;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;

import org.greenrobot.eventbus.Subscribe;

public class NotificationDetailScreen extends FragmentActivity
        implements View.OnClickListener {

    /**
     * Set by findNavigationButtons. Both buttons must be found before selectionController is
     * built, because its constructor takes them.
     */
    private ImageView previousButton;
    private ImageView nextButton;
    /**
     * Built in onCreate. onClick forwards next/previous clicks to it.
     */
    private SelectionDetailsController selectionController;

    /**
     * Built with the application context and used only by bindTitle. onCreate makes a second
     * lookup with the activity for the text binder.
     */
    private ActionLabelLookup formatter = new ActionLabelLookup(Main.getAppContext());

    public NotificationDetailAccessibility headerBinder;

    /**
     * Fill in the header with the action label of the current notification.
     * The header is left unchanged when there is no current notification.
     *
     * @param textView The defaulted title TextView
     */
    private void bindTitle(TextView textView) {
        // The lookup goes through currentNotification, so a stale index leaves the header as it is
        // rather than throwing.
        NotificationList.Notification notification = this.currentNotification();

        if (notification != null) {
            String actionText = formatter.getActionLabelText(notification.getAction());
            textView.setText(actionText);
        }
    }

    /**
     * Reads the shared index against the queue size. With 3 queued items, index 2 returns the
     * third item and index 3 returns null. The element taken from the snapshot is cast to a
     * notification.
     */
    private NotificationList.Notification currentNotification() {
        if (ActionQueue.size() > PushNotificationStateStore.notificationIndex) {
            return (NotificationList.Notification) ActionQueue.snapshot().get(PushNotificationStateStore.notificationIndex);
        } else {
            return null;
        }
    }

    /**
     * Each button is looked up by its action-bar id first and then by its header id, so the screen
     * works with layouts that use either set.
     */
    private void findNavigationButtons() {
        previousButton = (ImageView) findViewById(R.id.action_previous_notification);
        if (previousButton == null) {
            previousButton = (ImageView) findViewById(R.id.header_prev_view_id);
        }

        nextButton = (ImageView) findViewById(R.id.action_next_notification);
        if (nextButton == null) {
            nextButton = (ImageView) findViewById(R.id.header_next_view_id);
        }
    }

    /**
     * Must run after findNavigationButtons. Both arrows get the action bar overflow colour.
     */
    private void applyButtonStyles() {
        ThemeTint.setImageTintColor(previousButton, Style.getActionbarOverflowColor(this));
        ThemeTint.setImageTintColor(nextButton, Style.getActionbarOverflowColor(this));
    }

    /**
     * The navigation extra defaults to true, so the arrows stay visible unless a caller passes
     * false. On tablets the extra is ignored.
     */
    private void hideNavigationIfNeeded() {
        Intent intent = getIntent();

        if (!TabletHelper.isTablet(this)) {
            boolean allowNavigation = intent.getBooleanExtra("com.dub.app.vanilla.notification_detail_navigation", true);
            if (!allowNavigation) {
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The refresh event is posted after the activity begins finishing. It also fires for the
     * header back buttons and for the last-deletion event, because both call this method.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        NotificationDetailFragment.postRefreshEvent(true);
    }

    @Override
    public void onClick(View view) {
        // Three ids map to each action, covering the action bar, header and sidebar header
        // variants of the layout.
        switch (view.getId()) {
            case R.id.action_next_notification:
            case R.id.header_next_view_id:
            case R.id.sidebar_header_next_view_id:
                selectionController.moveToNextNotification(new NextNotificationEvent());
                break;

            case R.id.action_previous_notification:
            case R.id.header_prev_view_id:
            case R.id.sidebar_header_prev_view_id:
                selectionController.moveToPreviousNotification(new PreviousNotificationEvent());
                break;

            case R.id.action_header_navigation_id:
            case R.id.back_button:
            case R.id.header_button_left_id:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.screen_notification_detail);
        headerBinder = new NotificationDetailAccessibility(this);
        View headerView = findViewById(R.id.notification_detail_header_id);
        headerView.setBackground(BackgroundLayout.createStyledBackground(this, 1, 6));

        // The title id differs between layouts, so the second id is the fallback.
        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        if (headerTitle == null) {
            headerTitle = (TextView) findViewById(R.id.header_title_id);
        }

        // The sidebar's own left button is hidden when the layout has one, so it does not
        // duplicate the back button handled here.
        View sidebarLeftView = findViewById(R.id.sidebar_header_button_left_id);
        if (sidebarLeftView != null) {
            sidebarLeftView.setVisibility(View.GONE);
        }

        // The binder writes the header title when the controller moves to another notification.
        // bindTitle below sets the first title.
        NotificationTextBinder textBinder =
            new NotificationTextBinder(headerTitle, new ActionLabelLookup(this));

        findNavigationButtons();

        // The detail fragment comes from the layout by id and is shared with the controller, which
        // drives it on next and previous.
        selectionController = new SelectionDetailsController(previousButton,
                nextButton,
            (NotificationDetailFragment) this.getSupportFragmentManager()
                .findFragmentById(R.id.notification_detail),
                this,
            textBinder);
        ThemeTint.setTextTintColor(headerTitle, Style.getTextBannerColor(this));

        ImageView buttonBack = (ImageView) findViewById(R.id.back_button);
        ThemeTint.setImageTintColor(buttonBack, Style.getTextBannerColor(this));
        buttonBack.setOnClickListener(this);

        // The back button is hidden only when the intent carries key_no_back_button set to true. A
        // missing extra or a null intent leaves it visible.
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("key_no_back_button", false)) {
            buttonBack.setVisibility(View.GONE);
        } else {
            buttonBack.setVisibility(View.VISIBLE);
        }

        // The order matters. The buttons are tinted before hideNavigationIfNeeded may set them to
        // GONE.
        this.bindTitle(headerTitle);
        this.applyButtonStyles();
        this.hideNavigationIfNeeded();

        // Registration must come before the screen can receive LastNotificationDeletedEvent. It is balanced by the
        // unregister in onDestroy.
        EventBusHelper.registerEventBus(this);

        // Accessibility descriptions are set after visibility has been decided.
        headerBinder.describeBackButton(buttonBack);
        headerBinder.describeNextButton(nextButton);
        headerBinder.describePreviousButton(previousButton);
        headerBinder.describeFabButtons((DubLabFabButtonCoordinator) findViewById(R.id.feed_view_fab_menu_coordinator));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On tablets, when the intent marks this as a detail screen, the shared TabletHelper is
        // released as the activity goes away.
        if (TabletHelper.isTablet(this)) {
            Intent intent = getIntent();
            if (TabletHelper.isDetailScreen(intent)) {
                TabletHelper.getInstance().release();
            }

        }

        EventBusHelper.unregisterEventBus(this);
    }

    /**
     * Closing goes through onBackPressed, so the fragment refresh is posted here too.
     */
    @Subscribe
    public void onLastNotificationDeleted(LastNotificationDeletedEvent event) {
        onBackPressed();
    }

    @Override
    public void startActivity(Intent intent) {
        // Route the intent through the side bar activity when one is set
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
        } else {
            super.startActivity(intent);
        }
    }

}
