/*
 * Drives previous and next navigation through the notifications held in ActionQueue, using
 * PushNotificationStateStore.pendingCount as the shared current index. Button clicks and bus
 * events move that index within bounds. Each move then updates button visibility, reloads the
 * fragment and re-binds the label through NotificationTextBinder, which reads the same index. The
 * controller follows the activity lifecycle: it registers on the event bus at create, wires
 * listeners, icons and visibility at start, and unregisters at destroy.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.details;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.events.PreviousNotificationEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.NextNotificationEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.NotificationDetailFragment;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

import org.greenrobot.eventbus.Subscribe;

public class SelectionDetailsController implements LifecycleObserver, View.OnClickListener {

    private NotificationDetailFragment fragment;
    private final FragmentActivity activity;
    private final ImageView previousButton;
    private final ImageView nextButton;
    private final NotificationTextBinder presenter;

    /**
     * Controllers for the next and previous buttons in the details view. Uses the ActionQueue to move back and forth in the notification ids
     */
    public SelectionDetailsController(ImageView previousButton, ImageView nextButton, NotificationDetailFragment fragment, FragmentActivity activity, NotificationTextBinder presenter) {
        this.previousButton = previousButton;
        this.nextButton = nextButton;
        this.fragment = fragment;
        this.activity = activity;
        this.presenter = presenter;
        // Registering as an observer lets the annotated onCreate, setup and onDestroy methods run
        // with the activity's lifecycle events, so no caller needs to invoke them.
        this.activity.getLifecycle().addObserver(this);
    }

    /**
     * Hides next at the last index and previous at the first, and shows both in between. With 5
     * items, index 4 hides next, index 0 hides previous and shows next, and index 2 shows both.
     */
    private void updateButtons(int index) {
        // if this is the last index
        if (index == getCount() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
            previousButton.setVisibility(View.VISIBLE);
        }
        // on the first index
        else if (index == 0) {
            previousButton.setVisibility(View.INVISIBLE);
            // With at most one item, next keeps whatever visibility it already had.
            if (getCount() <= 1) {
                return;
            }
            nextButton.setVisibility(View.VISIBLE);
        }
        else {
            nextButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both drawables get the action bar overflow colour; SRC_ATOP paints it only where the icon
     * already has pixels, so the icon's shape is kept.
     */
    private void setupIcons() {
        Drawable prev = activity.getResources().getDrawable(R.drawable.icon_action_prev);
        Drawable next = activity.getResources().getDrawable(R.drawable.icon_action_next);
        prev.setColorFilter(Style.getActionbarOverflowColor(activity), PorterDuff.Mode.SRC_ATOP);
        next.setColorFilter(Style.getActionbarOverflowColor(activity), PorterDuff.Mode.SRC_ATOP);
        previousButton.setImageDrawable(prev);
        nextButton.setImageDrawable(next);
    }

    /**
     * Reads the same queue NotificationTextBinder indexes, so bounds checks here match what bind
     * can display.
     */
    public int getCount() {
        return ActionQueue.size();
    }

    public void hideButtons() {
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Advances only while the index is below the last position. With 3 items, index 1 becomes 2,
     * and at 2 the event is ignored. pendingCount is stored before bind runs because bind reads
     * it.
     */
    @Subscribe
    public void moveToNextNotification(NextNotificationEvent e) {
        int index = PushNotificationStateStore.pendingCount;
        if (index < getCount()-1) {
            index++;
            PushNotificationStateStore.pendingCount = index;
            updateButtons(index);
            fragment.loadNotification();
            // refresh the label for the new notification
            presenter.bind();
        }
    }

    /**
     * Steps back only when the index is above 0. At index 0 the event changes nothing, so the
     * index never goes negative through this path.
     */
    @Subscribe
    public void moveToPreviousNotification(PreviousNotificationEvent e) {
        int index = PushNotificationStateStore.pendingCount;
        if (index > 0) {
            index--;
            PushNotificationStateStore.pendingCount = index;
            updateButtons(index);
            fragment.loadNotification();
            // refresh the label for the new notification
            presenter.bind();
        }
    }

    /**
     * Clicks call the handlers directly with fresh event objects rather than posting to the bus,
     * so they work whether or not the controller is registered. Views are matched by id, and
     * clicks from any other id are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == previousButton.getId()) {
            moveToPreviousNotification(new PreviousNotificationEvent());
        } else if(view.getId() == nextButton.getId()) {
            moveToNextNotification(new NextNotificationEvent());
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        EventBusHelper.registerEventBus(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        EventBusHelper.unregisterEventBus(this);
    }

    /**
     * Runs on every start, so listeners, descriptions, icons, button visibility and the label are
     * reapplied from the current pendingCount each time the activity becomes visible again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void setup() {
        // set up listeners and visibility
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setContentDescription(activity.getString(R.string.accessibility_feed_details_next));
        previousButton.setContentDescription(activity.getString(R.string.accessibility_feed_details_previous));
        int index = PushNotificationStateStore.pendingCount;
        setupIcons();
        updateButtons(index);
        presenter.bind();
    }


}
