/*
 * Serves email rows to a RecyclerView from per-tab message lists held in a map. The inbox list
 * comes from the constructor; the read and unread lists are loaded by flag on first request and
 * then cached. Current tab and search query are static, so every instance shares them. Every
 * position-based call goes through getCurrentMessages, which rebuilds the search-filtered,
 * mute-filtered list of the current tab on each call. After a message changes state, moveMessage
 * shifts it between the cached read and unread lists and updates or drops its inbox copy. Binding
 * fills the row, sets the selection margins and swipe state by message id, and hands the row views
 * to the listener.
 */
package com.renrilor.south.florida.mobile.campuslife.email.view;

import android.support.constraint.Guideline;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.RowListener;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessage;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailFormatter;
import com.renrilor.south.florida.mobile.campuslife.email.store.MessagesUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.MuteManager;
import com.renrilor.south.florida.mobile.campuslife.email.store.PrefsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * EmailListAdapter sources email message views to a recycler.
 */
public class EmailListAdapter extends RecyclerView.Adapter {

    // Tab keys of messagesByTab
    private static final int TAB_INBOX = 1;
    /**
     * getMessagesForTab loads this tab with getMessagesByFlag(true); every other non-inbox key,
     * including TAB_UNREAD, loads with false.
     */
    private static final int TAB_READ = 2;
    private static final int TAB_UNREAD = 4;

    // Tab shown by the adapter, shared by all instances
    private static int currentTab = TAB_INBOX;

    // Search query applied to every tab
    private static String searchQuery = null;


    /**
     * Filled together on the first getMarginPx call, from 40dp and 20dp, and then shared by all
     * instances.
     */
    private static Integer selectedMarginPx = null;
    private static Integer unselectedMarginPx = null;

    /**
     * Holds up to three lists; only the inbox entry exists at construction, the others appear on
     * first access.
     */
    private Map<Integer, List<EmailMessage>> messagesByTab;
    private RowListener listener;
    private boolean batchMode;
    private ViewBinderHelper swipeHelper;
    /**
     * Starts at 0, so a first count of 5 reports onSizeChanged(0, 5).
     */
    private int lastCount;


    public EmailListAdapter(List<EmailMessage> msgs,
                            RowListener listener,
                            ViewBinderHelper swipeHelper) {
        // Sorts the caller's list in place; that same list object becomes the inbox, so later
        // inbox removals also show in the caller's list.
        Collections.sort(msgs, new SortUtils.MessageDateComparator());

        this.messagesByTab = new HashMap<>(3);
        messagesByTab.put(TAB_INBOX, msgs);

        this.listener = listener;
        this.swipeHelper = swipeHelper;

        setCurrentTab(currentTab);
    }


    /**
     * Linear match on message id; the needle's id must be non-null, because calling equals on a
     * null id throws.
     */
    private int indexIn(List<EmailMessage> list, EmailMessage needle) {
        String MID = needle.getMessageId();
        int idx = 0;
        for(EmailMessage item: list) {
            String itemMID = item.getMessageId();
            if (MID.equals(itemMID)) {
                return idx;
            }
            idx++;
        }
        return -1;
    }


    private void updateGuidelines(EmailItemViewHolder vh, EmailMessage msg) {
        boolean selected = msg.isSelected();

        // A selected row gets a 40dp inset on both guidelines and an unselected row gets 20dp.
        int px = getMarginPx(selected);
        vh.leftGuideline.setGuidelineBegin(px);
        vh.rightGuideline.setGuidelineEnd(px);
        vh.selectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);

    }


    private static int getMarginPx(boolean selected) {
        if (selectedMarginPx == null) {
            // Both values are set in the same step, so checking one for null is enough.
            selectedMarginPx = ThemeTint.dpToPixels(Main.getAppContext(), 40);
            unselectedMarginPx = ThemeTint.dpToPixels(Main.getAppContext(), 20);
        }
        return selected ? selectedMarginPx : unselectedMarginPx;
    }


    /**
     * Move the message to the correct tab after state has changed.
     *
     * @param msg The message to move.
     */
    private void moveMessage(EmailMessage msg) {
        String MID = msg.getMessageId();
        // Without an id the message cannot be matched in any list, so it is ignored.
        if (MID == null) {
            return;
        }

        // The message already carries its new read state; the tab it leaves is derived from this
        // flag.
        boolean haystackRead = msg.isRead();

        boolean isMuted = MuteManager.isMuted(msg.getFrom());
        // search the tab the message was listed in before its state changed
        List<EmailMessage> haystack;
        // A visible message now marked read was listed in unread, so it is searched there, and the
        // reverse. A deleted or muted message is only removed, so it is searched in the tab that
        // matches its current flag.
        if (!msg.isDeleted() && !isMuted) {
            haystack = getStoredMessagesForTab(haystackRead ? TAB_UNREAD : TAB_READ);
        }
        else {
            haystack = getStoredMessagesForTab(haystackRead ? TAB_READ : TAB_UNREAD);
        }

        boolean found = false;
        ListIterator<EmailMessage> it;
        // Removes only the first id match, through the iterator so the loop does not fail on
        // concurrent modification.
        for (it = haystack.listIterator(); it.hasNext();) {
            EmailMessage needle = it.next();
            String itemMID = needle.getMessageId();
            if (MID.equals(itemMID)) {
                it.remove();
                found = true;
                break;
            }
        }
        // If the message was not in the expected tab, nothing changes, including the inbox.
        if (!found) {
            return;
        }

        // Update the inbox copy, or remove it from the inbox
        List<EmailMessage> inbox = getStoredMessagesForTab(TAB_INBOX);
        // Matched by id, since the inbox may hold a different object for the same message.
        int inboxIdx = indexIn(inbox, msg);
        if (!msg.isDeleted() && !isMuted) {
            if (inboxIdx >= 0) {
                EmailMessage in = inbox.get(inboxIdx);
                // Keeps the inbox copy's read flag in step with the tab it moves to.
                in.setRead(haystackRead);
            }

            List<EmailMessage> dest = getStoredMessagesForTab(haystackRead ? TAB_READ : TAB_UNREAD);
            // Appended without a duplicate check, then the list is re-sorted by date to restore
            // order.
            dest.add(msg);
            Collections.sort(dest, new SortUtils.MessageDateComparator());
        }
        else {
            if (inboxIdx >= 0) {
                // A deleted or muted message leaves the inbox and is added to no tab.
                inbox.remove(inboxIdx);
            }
        }
    }


    private List<EmailMessage> getCurrentMessages() {
        // Rebuilt on each call, first with the search filter and then with the mute filter.
        // Adapter positions index this list, so they shift when the query, the mutes or the tab
        // change.
        return MuteManager.filterMuted(getMessagesForTab(getCurrentTab()));
    }


    private List<EmailMessage> getStoredMessagesForTab(int tab) {
        // Loads the tab if needed, then returns the cached list without the search filter.
        getMessagesForTab(tab);
        // Returns the raw cached list, unfiltered, so moveMessage's removals and additions change
        // the cache itself; the filtered list built by getMessagesForTab is discarded.
        return messagesByTab.get(tab);
    }


    private List<EmailMessage> getMessagesForTab(int tab) {
        List<EmailMessage> messages;
        if (tab == TAB_INBOX) {
            // The inbox is never loaded here; it is whatever list the constructor received.
            messages = messagesByTab.get(tab);
        }
        else {
            messages = messagesByTab.get(tab);
            if (messages == null) {
                messages = MessagesUtils.getMessagesByFlag(tab == TAB_READ);
                Collections.sort(messages, new SortUtils.MessageDateComparator());
                messagesByTab.put(tab, messages);
            }
        }

        // The filtered result is not cached; only the unfiltered list is stored in the map.
        return MessagesUtils.filterMessages(messages, searchQuery);
    }


    /**
     * Returns the message count and tells the listener when it has changed.
     *
     * @return The message item count in the current tab.
     */
    @Override
    public int getItemCount() {
        int count = getCurrentMessages().size();

        // Reports only real changes; for example, a drop from 5 to 3 calls onSizeChanged(5, 3)
        // once, and repeated counts of 3 call nothing.
        if (listener != null && count != lastCount) {
            listener.onSizeChanged(lastCount, count);
        }

        lastCount = count;
        return count;
    }


    /**
     * Locate the adapter position for the passed message, searching for a
     * matching message ID.  If no match, returns -1.
     *
     * @param msg The target message to locate.
     * @return The matching adapter position or -1.
     */
    public int positionOf(EmailMessage msg) {
        if (msg == null) {
            return -1;
        }
        // The position is in the filtered current list, the same numbering used for binding.
        return indexIn(getCurrentMessages(), msg);
    }


    public EmailItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.widget_email_list_item, parent, false);

        EmailItemViewHolder viewHolder = new EmailItemViewHolder(view);
        return viewHolder;
    }


    public void setMessageSelected(int position, boolean selected) {
        EmailMessage item = getMessage(position);
        if (item != null) {
            item.setSelected(selected);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((EmailItemViewHolder) viewHolder, i);
    }


    public void bindViewHolder(EmailItemViewHolder vh, int position) {
        // Unlike getMessage, this does no bounds check, so the position must be valid for the
        // current filtered list.
        EmailMessage msg = getCurrentMessages().get(position);

        vh.fromView.setText(EmailFormatter.formatSender(msg));
        vh.subjectView.setText(EmailFormatter.formatText(msg.getSubject()));
        vh.previewView.setText(EmailFormatter.formatText(msg.getBodyPreview()));
        vh.ageView.setText(PrefsStore.formatRelativeTime(msg.getDatetime()));
        vh.attachmentIcon.setVisibility(msg.hasAttachments() ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the badge's space so the row layout does not shift between read and
        // unread.
        vh.badgeView.setVisibility(msg.isRead() ? View.INVISIBLE : View.VISIBLE);

        // tint these icons and text
        ThemeTint.tintText(vh.replyView);
        ThemeTint.tintImage(vh.attachmentIcon);
        ThemeTint.setCountBadge(vh.badgeView);

        updateGuidelines(vh, msg);

        // Restore swipe state on the layout
        swipeHelper.bind(vh.swipeLayout, msg.getMessageId());

        // batch mode changes the swipe state of every row
        if (batchMode) {
            // In batch mode every bound row is closed and locked; rows already on screen keep
            // their old state until they are bound again.
            swipeHelper.closeLayout(msg.getMessageId());
            swipeHelper.lockSwipe(new String[]{msg.getMessageId()});
        }
        else {
            swipeHelper.unlockSwipe(msg.getMessageId());
        }

        /*
          Pass the views of this row and its position to the listener so the
          actions can be handled in the parent container.
         */
        if (listener != null) {
            // The listener receives the views of each row on every bind and attaches its own
            // actions to them.
            listener.onViewAction(vh.attachmentIcon, position);
            listener.onViewAction(vh.container, position);
            listener.onViewAction(vh.replyView, position);
            listener.onViewAction(vh.muteView, position);
        }
    }


    public void setSearchQuery(String query) {
        // Static, so it applies to every tab and instance; nothing notifies the RecyclerView here.
        searchQuery = query;
    }


    /**
     * Moves each of the given messages to the tab that matches its state.
     *
     * @param messages The messages to move, may be null.
     */
    public void addMessages(List<EmailMessage> messages) {
        if (messages == null) {
            return;
        }

        // Each message goes through moveMessage; any message not found in its previous tab is
        // skipped.
        for (EmailMessage message : messages) {
            moveMessage(message);
        }
    }


    public void setBatchMode(boolean isBatch) {
        // Takes effect only for rows bound afterwards.
        this.batchMode = isBatch;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }


    /**
     * Get all messages with the select flag set.
     *
     * @return List of selected messages.
     */
    public List<EmailMessage> getSelectedMessages() {
        List<EmailMessage> selectedList = new ArrayList<>();

        // Scans only the current tab after the search and mute filters, so selected messages
        // hidden by them are not returned.
        for (EmailMessage msg : getCurrentMessages()) {
            if (msg.isSelected()) {
                selectedList.add(msg);
            }
        }

        return selectedList;
    }


    public int getCurrentTab() {
        return currentTab;
    }


    public void moveMessageAt(int i) {
        if (i < 0) {
            return;
        }
        // getMessage returns null for a position past the end of the filtered list.
        EmailMessage msg = getMessage(i);
        // moveMessage is given the message at this position; a null message from an out of range
        // index is skipped.
        if (msg == null) {
            return;
        }
        moveMessage(msg);
    }


    public int countForTab(int tab) {
        // Can trigger the first load of the read or unread list; the count reflects both the
        // search and mute filters.
        List<EmailMessage> messages = getMessagesForTab(tab);
        List<EmailMessage> filtered = MuteManager.filterMuted(messages);
        return filtered.size();
    }


    public String getSearchQuery() {
        return searchQuery;
    }


    public void setCurrentTab(int currentTab) {
        // Writes the static field, so the tab changes for every instance, and nothing notifies the
        // RecyclerView here.
        EmailListAdapter.currentTab = currentTab;
    }


    public EmailMessage getMessage(int position) {
        // Bounds-checked on both sides, returning null instead of throwing.
        if (position < 0) {
            return null;
        }
        List<EmailMessage> messages = getCurrentMessages();
        if (position >= messages.size()) {
            return null;
        }
        return messages.get(position);
    }


    /**
     * Each field is looked up by id once when the holder is created; the casts require the
     * layout's views to have these types.
     */
    static class EmailItemViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView fromView;
        TextView subjectView;
        TextView previewView;
        TextView ageView;
        TextView badgeView;
        ImageView attachmentIcon;
        TextView replyView;
        ImageView selectedIcon;
        SwipeRevealLayout swipeLayout;
        View muteView;
        Guideline leftGuideline;
        Guideline rightGuideline;


        EmailItemViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.email_item_container);
            fromView = (TextView) v.findViewById(R.id.email_item_from);
            subjectView = (TextView) v.findViewById(R.id.email_item_subject);
            previewView = (TextView) v.findViewById(R.id.email_item_preview);
            ageView = (TextView) v.findViewById(R.id.email_item_age);
            badgeView = (TextView) v.findViewById(R.id.email_item_badge);
            attachmentIcon = (ImageView) v.findViewById(R.id.email_item_attachment);
            replyView = (TextView) v.findViewById(R.id.email_item_reply);
            selectedIcon = (ImageView) v.findViewById(R.id.email_item_selected);
            swipeLayout = (SwipeRevealLayout) v.findViewById(R.id.email_item_swipe_layout);
            muteView = v.findViewById(R.id.email_item_mute);
            leftGuideline = (Guideline) v.findViewById(R.id.email_item_left_guideline);
            rightGuideline = (Guideline) v.findViewById(R.id.email_item_right_guideline);

            // tint the selection icon
            ThemeTint.tintImage(selectedIcon);
        }
    }
}
