/*
 * Keeps per-module unread counts in static fields and shows them on badge views. A lazily made
 * singleton exists to subscribe to the event bus. A CountUpdateEvent recounts one module from its
 * source and posts a TitleHolder when the value changed, and a logout event zeroes counts.
 * getCount maps dashboard titles and analytics keys onto these fields, so badges show whatever the
 * last refresh stored.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.TextView;

import com.campus.app.core.AppContext;
import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedOutEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.TitleHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.email.store.MessagesUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NotificationCounter {

	/**
	 * Names the analytics module key whose count is to be recomputed.
	 */
	public static class CountUpdateEvent {
		public String moduleKey;

		public CountUpdateEvent(String moduleKey) {
			this.moduleKey = moduleKey;
		}
	}

	private static NotificationCounter instance;

	private static int emailCount = 0;
	private static int announcementCount = 0;
	private static int assignmentCount = 0;
	private static int gradeCount = 0;
	private static int discussionCount = 0;
	private static int webModule106Count = 0;
	private static int webModule107Count = 0;
	private static int notificationCount = 0;
	private static int chatCount = 0;

	private NotificationCounter() {
	}

	/**
	 * A "Dashboard ..." title and its matching Analytics key give the same count. Notifications
	 * include email, so 2 notifications and 3 emails show 5. Analytics.DASHBOARD sums
	 * announcements, assignments, grades and discussions, and "Dashboard" adds notifications on
	 * top. A null or unknown title gives 0.
	 */
	public static int getCount(String title) {
		if (title == null) {
			return 0;
		} else if ("Dashboard Assignments".equals(title)
				|| Analytics.ASSIGNMENTS.equals(title)) {
			return assignmentCount;

		} else if ("Dashboard Grades".equals(title)
				|| Analytics.GRADES.equals(title)) {
			return gradeCount;

		} else if ("Dashboard Discussions".equals(title)
				|| Analytics.DISCUSSIONS.equals(title)) {
			return discussionCount;

		} else if ("Dashboard Announcements".equals(title)
				|| Analytics.ANNOUNCEMENTS.equals(title)) {
			return announcementCount;

		} else if ("Dashboard Notifications".equals(title)
				|| Analytics.NOTIFICATIONS.equals(title)) {
			return notificationCount + emailCount;

		} else if (Analytics.DASHBOARD.equals(title)) {
			return getTotalCount();

		} else if ("Dashboard".equals(title)) {
			return getTotalCount() + notificationCount;

		} else if (Analytics.WEB_MODULE_107.equals(title)) {
			return webModule107Count;

		} else if (Analytics.WEB_MODULE_106.equals(title)) {
			return webModule106Count;

		} else if ("ChatModule".equals(title)) {
			// Chat is read live from ChatHelper, not from the chatCount field.
			return ChatHelper.getUnreadMessageCount();

		} else if (Analytics.EMAIL.equals(title)) {
			return emailCount;

		} else {
			return 0;
		}
	}

	public static NotificationCounter getInstance() {
		if (instance == null) {
			instance = new NotificationCounter();
		}

		return instance;
	}

	/**
	 * Zero or negative counts hide the badge. Positive counts show the number in the module badge
	 * text, background and shadow colours, so the badge needs a background drawable for the tint.
	 */
	private static void showBadgeCount(TextView badge, int count) {
		if (badge == null) {
			return;
		}

		if (count > 0) {
			badge.setText(String.format("%d", count));
			badge.setTextColor(Style.getModuleBadgeTextColor(badge.getContext()));
			badge.getBackground().setColorFilter(Style.getModuleBadgeBackgroundColor(badge.getContext()), PorterDuff.Mode.SRC_IN);
			badge.setShadowLayer(0.1f, 0.0f, 0.0f, Style.getTextModuleIconShadowColor(badge.getContext()));
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
	}

	/**
	 * A null badge or key leaves the badge untouched; otherwise the key is resolved through
	 * getCount.
	 */
	public static void setBadgeFromKey(TextView badge, String key) {
		if (badge == null) {
			return;
		}

		if (key == null) {
			return;
		}

		showBadgeCount(badge, getCount(key));
	}

	/**
	 * Leaves out notifications, email, web modules and chat.
	 */
	public static int getTotalCount() {
		return announcementCount + assignmentCount + gradeCount + discussionCount;
	}

	/**
	 * Recounts only the module named by the key. A key matching no branch leaves both counts at 0,
	 * so nothing is posted.
	 */
	private void refreshCount(String notificationKey) {
		if (notificationKey == null) {
			return;
		}

		int previousCount = 0;
		int currentCount = 0;

		if (Analytics.ANNOUNCEMENTS.equals(notificationKey)) {
			previousCount = announcementCount;
			announcementCount = com.renrilor.south.florida.mobile.campuslife.NotificationCounter.countAnnouncementItems(AppContext.context);
			currentCount = announcementCount;

		} else if (Analytics.ASSIGNMENTS.equals(notificationKey)) {
			previousCount = assignmentCount;
			assignmentCount = com.renrilor.south.florida.mobile.campuslife.NotificationCounter.countAssignmentItems(AppContext.context);
			currentCount = assignmentCount;

		} else if (Analytics.GRADES.equals(notificationKey)) {
			previousCount = gradeCount;
			gradeCount = com.renrilor.south.florida.mobile.campuslife.NotificationCounter.countGradeItems(AppContext.context);
			currentCount = gradeCount;

		} else if (Analytics.DISCUSSIONS.equals(notificationKey)) {
			previousCount = discussionCount;
			discussionCount = com.renrilor.south.florida.mobile.campuslife.NotificationCounter.countDiscussionItems(AppContext.context);
			currentCount = discussionCount;

		} else if (Analytics.NOTIFICATIONS.equals(notificationKey)) {
			previousCount = notificationCount;
			notificationCount = com.renrilor.south.florida.mobile.campuslife.NotificationCounter.countNewItems(AppContext.context);
			currentCount = notificationCount;

		} else if (Analytics.DASHBOARD.equals(notificationKey)) {
			// The dashboard key refreshes both web module counts and compares their sum. If 106
			// goes from 2 to 3 while 107 goes from 3 to 2, the sum stays 5 and no event is posted.
			previousCount = webModule106Count + webModule107Count;
			webModule106Count = com.renrilor.south.florida.mobile.campuslife.NotificationCounter.getWebModuleBadgeCount("WebModule106", AppContext.context);
			webModule107Count = com.renrilor.south.florida.mobile.campuslife.NotificationCounter.getWebModuleBadgeCount("WebModule107", AppContext.context);
			currentCount = webModule106Count + webModule107Count;

		} else if (Analytics.CHAT.equals(notificationKey)) {
			previousCount = chatCount;
			chatCount = ChatHelper.getUnreadMessageCount();
			currentCount = chatCount;

		} else if (Analytics.EMAIL.equals(notificationKey)) {
			previousCount = emailCount;
			emailCount = MessagesUtils.getUnreadCount();
			currentCount = emailCount;
		}

		// Listeners hear only of real changes, and get the key so they can refresh that module.
		if (previousCount != currentCount) {
			EventBus.getDefault().post(new TitleHolder(notificationKey));
		}
	}

	/**
	 * The check keeps repeated calls from registering the subscriber twice, which EventBus
	 * rejects.
	 */
	public void register() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * Logout clears every count except email. The notification count is cleared only when the
	 * module found for the notifications key is marked private "true". The TitleHolder with an
	 * empty key is posted regardless.
	 */
	@Subscribe
	public void onLoggedOutEvent(LoggedOutEvent event) {
		NotificationCounter.announcementCount = 0;
		NotificationCounter.assignmentCount = 0;
		NotificationCounter.gradeCount = 0;
		NotificationCounter.discussionCount = 0;
		NotificationCounter.webModule106Count = 0;
		NotificationCounter.webModule107Count = 0;
		NotificationCounter.chatCount = 0;
		DirectoryItem toDoModule = HomeModuleManager.findDirectoryModule(Analytics.NOTIFICATIONS);
		if (toDoModule != null && "true".equals(toDoModule.getPrivate())) {
			NotificationCounter.notificationCount = 0;
		}
		EventBus.getDefault().post(new TitleHolder(""));
	}

	/**
	 * A null event is ignored; otherwise the singleton recounts the named module.
	 */
	@Subscribe
	public void onUpdateEvent(CountUpdateEvent event) {
		if (event == null) {
			return;
		}
		getInstance().refreshCount(event.moduleKey);
	}
}
