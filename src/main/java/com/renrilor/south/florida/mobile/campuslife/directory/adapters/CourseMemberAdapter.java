package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.c.a.courses.DirectoryResults;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;

/**
 * List of a course's members: display name and user name.
 */
public class CourseMemberAdapter extends CourseRowAdapter<DirectoryResults.DirectoryEntry> {

    public CourseMemberAdapter(Context context, Fragment fragment) {
        super(context, fragment);
    }

    /** The selected member is also the person the roster's details show (contactToShow). */
    @Override
    public void setSelectedPosition(int selectedPosition) {
        // Stored before super runs, as in the thread adapter, so the store holds the member during
        // selection handling.
        PushNotificationStateStore.contactToShow = getItemAt(selectedPosition);
        super.setSelectedPosition(selectedPosition);
    }

    @Override
    protected void bindItem(RowHolder holder, DirectoryResults.DirectoryEntry member) {
        // members carry no read state
        holder.badgeView.setVisibility(View.GONE);
        // Hidden on every bind, since member rows have no date line.
        holder.text3View.setVisibility(View.GONE);

        String name = member.getDisplayName();
        // Only the display name is trimmed. The user name is shown as it comes.
        holder.text1View.setText(CommonUtils.isBlank(name) ? "" : name.trim());
        String user = member.getUserName();
        holder.text2View.setText(CommonUtils.isBlank(user) ? "" : user);
    }
}
