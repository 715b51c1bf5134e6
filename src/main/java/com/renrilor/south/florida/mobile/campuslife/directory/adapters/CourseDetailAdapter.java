package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;

import com.c.a.courses.Discussions;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

/**
 * List of a course's discussion threads: title, author and date of the last change, and an unread
 * badge until the thread has been viewed.
 */
public class CourseDetailAdapter extends CourseRowAdapter<Discussions.Discussion> {

    public CourseDetailAdapter(Context context, Fragment fragment) {
        super(context, fragment);
    }

    /**
     * Also publishes the selected thread through the shared store, where the list's host reads it
     * to open the thread (as the announcement and assignment adapters do for theirs).
     */
    @Override
    public void setSelectedPosition(int selectedPosition) {
        // The thread is stored before super runs, so the store already holds it when the selection
        // is handled.
        PushNotificationStateStore.selectedThread = getItemAt(selectedPosition);
        super.setSelectedPosition(selectedPosition);
    }

    @Override
    protected void bindItem(RowHolder holder, Discussions.Discussion thread) {
        String title = thread.getTitle();
        holder.text1View.setText(CommonUtils.isBlank(title) ? "" : Html.fromHtml(title));

        String author = thread.getAuthor();
        holder.text2View.setText(CommonUtils.isBlank(author) ? "" : author);

        // Falls back to the created time when the modified time is 0 or less. When neither is
        // positive, the date is left blank.
        long time = thread.getModified() > 0 ? thread.getModified() : thread.getCreated();
        holder.text3View.setText(time > 0 ? CommonUtil.formatGmtDate("M/d/yy", time) : "");
        holder.text3View.setVisibility(View.VISIBLE);

        Drawable counter = context.getResources().getDrawable(R.drawable.count_shape);
        // SRC_IN keeps the count shape's outline and fills it with the module's badge colour.
        counter.setColorFilter(Style.getModuleBadgeBackgroundColor(context), PorterDuff.Mode.SRC_IN);
        holder.badgeView.setBackgroundDrawable(counter);
        // viewed threads have an entry in the viewed map and show no badge
        String key = thread.getUniqueId();
        // A thread with a blank unique id, or whose viewed-map value is blank, counts as unread
        // and keeps its badge.
        boolean viewed = !CommonUtils.isBlank(key)
                && !CommonUtils.isBlank(PushNotificationStateStore.getViewedMapNotifications(context).get(key));
        holder.badgeView.setVisibility(viewed ? View.GONE : View.VISIBLE);
    }
}
