/*
 * List row wrapping a Notification and its action events. Getters read through to the
 * notification, returning an empty string for empty text and stripping line breaks; the title is
 * also reduced from HTML to plain text. highlighted is a mutable flag kept apart from the
 * notification's own selected state.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.model;

import android.text.TextUtils;

import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class FeedItem extends MenuItem2 {
    public final Notification notification;
    public final List<FeedActionEvent> actions;

    public boolean highlighted;

    public FeedItem(Notification notification, List<FeedActionEvent> actions) {
        this.notification = notification;
        this.actions = actions;
    }

    /**
     * Jsoup.clean with an empty Whitelist drops every tag and keeps only the text, then the line
     * breaks are removed.
     */
    private String sanitize(String html) {
        return removeNewlines(Jsoup.clean(html, new Whitelist()));
    }

    private String removeNewlines(String s) {
        // Matches CRLF before a lone CR or LF, so "a\r\nb" becomes "ab" without a stray character.
        return s.replaceAll("\\r\\n|\\r|\\n", "");
    }

    public long getStartTime() {
        return notification.getStartTime();
    }

    @Override
    public int getKind() {
        return 10;
    }

    public String getTitle() {
        // Only the title goes through HTML cleaning; details and course name just lose their line
        // breaks.
        return TextUtils.isEmpty(notification.getTitle()) ? "" : sanitize(notification.getTitle());
    }

    public String getSubtitle() {
        return "";
    }

    public String getDetails() {
        return TextUtils.isEmpty(notification.getDescriptionDetails()) ? "" : removeNewlines(notification.getDescriptionDetails());
    }

    public String getAction() {
        return notification.getAction();
    }

    public String getCourseName() {
        return TextUtils.isEmpty(notification.getCourseName()) ? "" : removeNewlines(notification.getCourseName());
    }

    public boolean isSelected() {
        return notification.isSelected();
    }

    public boolean isVisible() {
        return notification.isVisible();
    }
}
