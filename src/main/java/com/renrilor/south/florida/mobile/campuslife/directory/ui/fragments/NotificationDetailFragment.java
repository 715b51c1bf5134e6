/*
 * Shows the details of one queued notification and the actions that can be taken on it.
 * onViewCreated wires either the floating menu coordinator or the separate delete and mark buttons
 * to the presenter. onActivityCreated builds the navigator and action builder that
 * loadNotification needs, then calls it. loadNotification picks the item at
 * PushNotificationStateStore.pendingCount from an ActionQueue snapshot, marks it read, and fills
 * the date, title, course, HTML body and footer actions. Whether the host should show its action
 * area is posted as a FeedActivity.VisibilityEvent on the EventBus while loading, in onStart and
 * onStop, and on return events; the fragment registers on the bus in onStart and unregisters in
 * onDestroy.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.campus.app.core.DateParser;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.BaseMvpFragment;
import com.renrilor.south.florida.mobile.campuslife.common.CalendarEventHelper;
import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.FeedActivity;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedActionEvent;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.ActionLabelLookup;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedActionBuilder;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedItemFilter;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedItemNavigator;
import com.renrilor.south.florida.mobile.campuslife.feedview.ui.DubLabFeedActionsCoordinator;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationDetailPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsView;
import com.renrilor.south.florida.mobile.campuslife.notifications.details.CommonNotificationDetailPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.details.TabletNotificationDetailPresenter;
import com.renrilor.south.florida.mobile.campuslife.services.FirebaseMessageService;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;

import java.net.URLDecoder;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Implements NotificationsView so the presenter can call back into it to add menu items, change
 * icons and refresh the badge.
 */
public class NotificationDetailFragment extends BaseMvpFragment implements View.OnClickListener, NotificationsView {
    private TextView detailView;
    private TextView dateView;
    private TextView subtitleView;
    private DubLabFabButtonCoordinator fabMenuCoordinator;
    private FeedItemNavigator feedNavigator;
    private FeedActionBuilder actionRouter;
    /**
     * Static, so it is computed once when the class loads and keeps that midnight value;
     * loadNotification uses it only when the notification has neither an updated time nor a
     * parsable StartDate.
     */
    private static long defaultDate = CommonUtils.utcMidnightMillis();
    private DubLabFeedActionsCoordinator actionsCoordinator;
    /**
     * Footer actions built for the shown notification; left null for an "n" or "em" notification
     * without a link, and read again in onStart to recompute hasNoActions.
     */
    private List<FeedActionEvent> actionItems;
    /**
     * Kept so that onStart and both return-event handlers can repost the same visibility that
     * loadNotification last posted.
     */
    private boolean hasNoActions;
    public final String layoutName = "SidebarLayout";
    /**
     * Overwritten from PushNotificationStateStore.pendingCount on each loadNotification call.
     */
    private int selectedIndex = 0;
    /**
     * Created in the constructor so it already exists when createPresenter passes it to the
     * presenter; updateBadge also uses it.
     */
    private FeedItemFilter feedHelper;


    public NotificationDetailFragment() {
        feedHelper = new FeedItemFilter(Main.getAppContext());
    }

    /**
     * An array copy of the queue, so later queue changes show up only after the next snapshot in
     * onActivityCreated, loadNotification or onResume.
     */
    private NotificationList.Notification[] notifications;

    /**
     * The argument is stored unchanged in the event's visible field; callers pass hasNoActions, or
     * true when stopping or before dispatching an action.
     */
    public static void postRefreshEvent(final boolean hide) {
        EventBus.getDefault().post(new FeedActivity.VisibilityEvent() {{visible = hide;}});
    }


    /**
     * Builds the displayed text from the notification's title, not its description. An empty
     * Whitelist strips every tag but keeps the text, so "<b>Hi</b> there" becomes "Hi there"; a
     * null or blank result becomes "". Html.fromHtml then decodes any entities that are left.
     */
    private Spanned buildDescription(NotificationList.Notification n) {
        String title = n.getTitle();
        String description = title == null ? null : Jsoup.clean(title, new Whitelist());
        if (CommonUtils.isBlank(description)) {
            description = "";
        }

        // Line breaks are removed without inserting a space, so "a\r\nb" becomes "ab".
        description = description.replaceAll("\\r\\n|\\r|\\n", "");
        return Html.fromHtml(description);
    }

    /**
     * Acts only on the layout that has the separate delete button: both buttons are hidden and the
     * mark icon goes back to the unread image, so every load starts from that state until
     * showActionButtons reveals them.
     */
    private void configureMarkButton(View v) {
        if (hasActionButtons()) {
            v.findViewById(R.id.delete).setVisibility(View.GONE);
            v.findViewById(R.id.mark).setVisibility(View.GONE);
            FloatingActionButton markButton = ((FloatingActionButton) v.findViewById(R.id.mark));
            markButton.setImageResource(R.drawable.icon_markunread);
        }
    }

    /**
     * Shows the badge when feedHelper reports a missing mapping for the notification; does nothing
     * once the view is gone.
     */
    private void updateBadge(NotificationList.Notification n) {

        final View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.badge).setVisibility(feedHelper.isMissingMapping(n) ? View.VISIBLE : View.GONE);
    }

    /**
     * The subscriber below answers a ReturnEvent by reposting the visibility for the current
     * hasNoActions.
     */
    public static void postReturnEvent() {
        EventBus.getDefault().post(new ReturnEvent());
    }

    private void showActionButtons() {
        if (hasActionButtons()) {
            final View v = getView();
            if (v == null) {
                return;
            }
            v.findViewById(R.id.delete).setVisibility(View.VISIBLE);
            v.findViewById(R.id.mark).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The presence of the delete view tells apart the layout with separate buttons from the one
     * with a menu coordinator.
     */
    private boolean hasActionButtons() {
        final View v = getView();
        return v != null && v.findViewById(R.id.delete) != null;
    }

    /**
     * Runs before every load, so when the index turns out to be out of range the detail area stays
     * cleared and hidden.
     */
    private void resetDetails() {
        if (dateView != null) {
            dateView.setText("");
        }
        if (subtitleView != null) {
            subtitleView.setText("");
        }
        if (detailView != null) {
            detailView.setText("");
        }
        View view = getView();
        if (view != null) {
            getView().findViewById(R.id.notification_detail_footer_id).setVisibility(View.GONE);
            getView().findViewById(R.id.mainScrollLinearPanel).setVisibility(View.GONE);
            configureMarkButton(view);
        }
    }

    /**
     * Delegates to createDetailPresenter, which is protected and can be overridden.
     */
    @Override
    protected Presenter createPresenter(Context context) {
        return createDetailPresenter(context);
    }

    public void loadNotification() {
        // pendingCount is used directly as the index into the snapshot.
        selectedIndex = PushNotificationStateStore.pendingCount;
        notifications = ActionQueue.snapshot().toArray(new NotificationList.Notification[0]);
        resetDetails();
        boolean hasActions = true;
        // Requires 0 <= selectedIndex < length; for example, with 3 queued items and index 3
        // nothing is shown beyond the reset state.
        if (notifications.length > 0 && selectedIndex > -1 && notifications.length > selectedIndex) {
            showActionButtons();
            NotificationList.Notification n = notifications[selectedIndex];

            // Cancel the notification
            FirebaseMessageService.cancelNotification(n.getUniqueKey());

            // Both panels are revealed before filling; the footer may be hidden again just below.
            getView().findViewById(R.id.mainScrollLinearPanel).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.notification_detail_footer_id).setVisibility(View.VISIBLE);

            // "n" and "em" notifications get footer actions only when they carry a link; every
            // other action type always gets the built actions.
            if(n.getAction().equalsIgnoreCase("n") || n.getAction().equalsIgnoreCase("em")) {
                if (CommonUtils.isBlank(n.getLink())) {
                    getView().findViewById(R.id.notification_detail_footer_id).setVisibility(View.GONE);
                    actionItems = null;
                } else {
                    actionItems = actionRouter.buildActions(n);
                    actionsCoordinator.setupLayout(actionItems);
                    // A tapped action first posts true, then lets the navigator dispatch it; the
                    // navigator's resulting intent is what onReturnFromActions(ToggleState) checks
                    // later.
                    actionsCoordinator.setCallback(fa -> {
                        postRefreshEvent(true);
                        feedNavigator.dispatchItemClick(fa);
                    });
                }
            } else {
                actionItems = actionRouter.buildActions(n);
                actionsCoordinator.setupLayout(actionItems);
                actionsCoordinator.setCallback(fa -> {
                    postRefreshEvent(true);
                    feedNavigator.dispatchItemClick(fa);
                });
            }
            if (actionItems == null || actionItems.isEmpty()) {
                hasActions = false;
            }

            // Stored so that later lifecycle and return events can repost the same value.
            hasNoActions = !hasActions;
            postRefreshEvent(hasNoActions);

            String uniqueKey = n.getUniqueKey();
            // The item is marked read only when it has a non-blank unique key.
            if(!CommonUtils.isBlank(uniqueKey)) {
                PushNotificationStateStore.applyNotificationAction(getActivity(), Analytics.NOTIFICATION,
                        PushNotificationStateStore.NotificationAction.READ,
                        uniqueKey);
            }

            final String courseName = n.getCourseName();
            final String description = n.getDescriptionDetails();
            // Fallback chain: updated time, then the parsed StartDate, then defaultDate, each
            // tried only while the timestamp is still 0.
            long timestamp = n.getUpdatedTime();
            if (timestamp == 0) {
                timestamp = DateParser.toMillis(n.getString("StartDate"));
            }
            if (timestamp == 0) {
                timestamp = defaultDate;
            }

            // The relative time is written first into the view with the date id; dateView, found
            // through the activity with that same id, then receives the absolute "MMM dd, yyyy
            // hh:mm" text when it exists.
            String displayDate = ItemListTask.formatDate("MMM dd, yyyy hh:mm", timestamp);
            ((TextView) getView().findViewById(R.id.notification_detail_date_id)).setText(ItemListTask.formatRelativeTime(getActivity(), timestamp, System.currentTimeMillis()));

            if (dateView != null) {
                dateView.setText(displayDate);
            }

            if (detailView != null) {
                detailView.setText(buildDescription(n));
            }

            // The subtitle is set and made visible only for a non-blank course name.
            if (subtitleView != null && !CommonUtils.isBlank(courseName)) {
                subtitleView.setText(courseName);
                subtitleView.setVisibility(View.VISIBLE);
            }

            if (!CommonUtils.isBlank(description)) {
                getView().findViewById(R.id.notification_container_id).setVisibility(View.VISIBLE);
                // The body is URL-decoded first, so "a+b%20c" becomes "a b c"; if decoding throws,
                // the raw text is kept. It is then cleaned with the relaxed whitelist, wrapped in
                // black font and loaded with a null base URL.
                String url = description;
                try {
                    url = URLDecoder.decode(description);
                }
                catch (Exception e) {
                }
                url = Jsoup.clean(url, Whitelist.relaxed());
                url = "<font color=\"#000000\">" + url + "</font>";
                WebView webView = (WebView) getView().findViewById(R.id.notification_container_id);
                // Clears any child views in the WebView before the new content is loaded.
                webView.removeAllViews();
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
            } else {
                getView().findViewById(R.id.notification_container_id).setVisibility(View.GONE);
            }
            ((ScrollView)getView().findViewById(R.id.mainScrollPanel)).smoothScrollTo(0,0);
            // Runs after scrolling back to the top, so each new notification opens at its
            // beginning.
            updateBadge(n);
        }
    }

    public void shareNotification() {


    }
    /**
     * With a menu coordinator the item at index gets the icon; otherwise the standalone mark
     * button gets it, with the "read" accessibility text for the markread icon and the "unread"
     * text for any other icon.
     */
    @Override
    public void setFabIcon(final int index, final int icon) {
        if (fabMenuCoordinator != null) {
            fabMenuCoordinator.updateItemIcon(index, icon);
        } else {
            FloatingActionButton btn = (FloatingActionButton) getView().findViewById(R.id.mark);
            btn.setContentDescription(getString(icon == R.drawable.icon_markread ? R.string.accessibility_feed_details_read : R.string.accessibility_feed_details_unread));
            btn.setImageResource(icon);
        }
    }

    /**
     * The presenter's refresh only touches the badge; the rest of the detail is left as
     * loadNotification set it.
     */
    @Override
    public void showNotification(NotificationList.Notification notification) {
        updateBadge(notification); //updates the badge
    }

    /**
     * Tablets get the tablet presenter and other devices the common one; both receive this view,
     * the shared feedHelper, the context and the default EventBus.
     */
    protected NotificationDetailPresenter createDetailPresenter(Context context) {
        if (TabletHelper.isTablet(context)) {
            return new TabletNotificationDetailPresenter(this, this.feedHelper, context, EventBus.getDefault());
        }
        return new CommonNotificationDetailPresenter(this, this.feedHelper, context, EventBus.getDefault());
    }



    /**
     * Relies on fabMenuCoordinator, which is non-null only when the layout contains the menu
     * coordinator.
     */
    @Override
    public void addFabButton(final int index) {
        fabMenuCoordinator.addUnlabeledMenuItem(index);
    }

    /**
     * Only the share image id is handled; clicks from other views are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.importantno_detail_share_image_id:
                shareNotification();
                break;
        }
    }
    /**
     * Unlike resetDetails, this leaves the text in place and hides both buttons without first
     * checking that the layout has them.
     */
    public void hideDetailPanels() {
        View v = getView();
        if (v != null) {
            v.findViewById(R.id.mainScrollLinearPanel).setVisibility(View.GONE);
            v.findViewById(R.id.notification_detail_footer_id).setVisibility(View.GONE);
            ((FloatingActionButton) v.findViewById(R.id.mark)).setVisibility(View.GONE);
            ((FloatingActionButton) v.findViewById(R.id.delete)).setVisibility(View.GONE);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The navigator and action builder must exist before loadNotification runs, since it uses
        // both to build and dispatch footer actions.
        feedNavigator = new FeedItemNavigator((FragmentActivity) getActivity(), new CalendarEventHelper(((FragmentActivity) getActivity()))); //Init navigator
        // The text views are looked up through the activity rather than this fragment's view.
        detailView = (TextView) getActivity().findViewById(R.id.notification_detail_view_id);
        dateView = (TextView) getActivity().findViewById(R.id.notification_detail_date_id);
        subtitleView = (TextView) getActivity().findViewById(R.id.subtitle);
        actionRouter = new FeedActionBuilder(getActivity(), new ActionLabelLookup(getActivity()));


        notifications = ActionQueue.snapshot().toArray(new NotificationList.Notification[0]);

        loadNotification();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflated without a parent, so layout params from a container are not applied.
        View v = inflater.inflate(R.layout.fragment_notification_detail, null);
        return v;
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        // Pairs with the registration done in onStart.
        EventBusHelper.unregisterEventBus(this);
    }






    @Override
    public void onResume() {

        super.onResume();
        // Only the snapshot is refreshed; the displayed notification is not reloaded here.
        notifications = ActionQueue.snapshot().toArray(new NotificationList.Notification[0]);
    }


    /**
     * Reposts the visibility only when the intent last dispatched by the navigator has a "track"
     * extra equal, ignoring case, to the event's label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReturnFromActions(ToggleState event) {
        if (feedNavigator.getIntent() != null) {
            final String resultTrack = (feedNavigator.getIntent() == null ? null : feedNavigator.getIntent().getStringExtra("track"));
            if (resultTrack != null && resultTrack.equalsIgnoreCase(event.label)) {
                postRefreshEvent(hasNoActions);
            }
        }
    }



    /**
     * Unlike the ToggleState handler, this reposts with no condition.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReturnFromActions(NotificationDetailFragment.ReturnEvent event) {

            postRefreshEvent(hasNoActions);

    }



    /**
     * Registers on the bus, then recomputes hasNoActions from actionItems the same way
     * loadNotification does and posts it.
     */
    @Override
    public void onStart(){
        super.onStart();
        EventBusHelper.registerEventBus(this);
        boolean hasActions = true;
        if (actionItems == null || actionItems.isEmpty()) {
            hasActions = false;
        }
        hasNoActions = !hasActions;
        postRefreshEvent(hasNoActions);

    }

    @Override
    public void onStop(){
        super.onStop();
        // Posts true, the same value used when there are no actions or when leaving for an action.
        postRefreshEvent(true);

    }


    /**
     * The presenter is wired either through the menu coordinator or through the two buttons,
     * depending on which views the inflated layout contains.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fabMenuCoordinator = (DubLabFabButtonCoordinator) view.findViewById(R.id.feed_view_fab_menu_coordinator);
        actionsCoordinator = (DubLabFeedActionsCoordinator) view.findViewById(R.id.notification_detail_footer_id);


        if (fabMenuCoordinator != null) {
            fabMenuCoordinator.setMenuItemClickHandler((DubLabFabButtonCoordinator.OnMenuItemClickListener) presenter);
        } else {
            // The drawable ids passed here tell the presenter which button was pressed: trash for
            // delete, markread for mark.
            view.findViewById(R.id.delete).setOnClickListener((l) -> ((NotificationDetailPresenter) presenter).onItemClick((FloatingActionButton) l, R.drawable.trash));
            view.findViewById(R.id.mark).setOnClickListener((l) -> ((NotificationDetailPresenter) presenter).onItemClick((FloatingActionButton) l, R.drawable.icon_markread));

        }
        // Applies the theme tint to the count badge.
        ThemeTint.setCountBadge((TextView) view.findViewById(R.id.badge));
    }

    /**
     * Marker event with no fields; it is private, so other classes post it only through
     * postReturnEvent.
     */
    private static class ReturnEvent {
    }
}
