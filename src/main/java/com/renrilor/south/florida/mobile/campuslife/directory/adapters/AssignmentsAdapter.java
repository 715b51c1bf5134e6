/*
 * Binds a list of course assignments to the rows of a list view. It marks the selected row as
 * activated and shows an unread badge for assignments that are not yet in the viewed-notifications
 * map. setItems replaces the backing list, and setSelectedPosition also publishes the chosen
 * assignment to PushNotificationStateStore; both trigger a redraw through notifyDataSetChanged.
 * getView reuses rows through a ViewHolder tag, then fills in the title, a cleaned-up HTML
 * description and a formatted due date before passing the row to the base class's
 * bindFragmentItem.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.core.DateParser;
import com.c.a.courses.Assignments;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.BaseReadUnreadFragment;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AssignmentsAdapter extends CheckableListAdapter {

    private Context context;
    private BaseReadUnreadFragment fragment;
    private List<Assignments.Assignment> items = new ArrayList<Assignments.Assignment>();
    private boolean isTablet;
    private int selectedPosition;

    public AssignmentsAdapter(Context context, BaseReadUnreadFragment fragment) {
        this.context = context;
        isTablet = TabletHelper.isTablet(context);
        this.fragment = fragment;
    }

    /**
     * Returns false only when HideDetail equals "true" ignoring case; a missing or blank value, or
     * one such as "no", keeps the row's arrow visible. The position argument is not used.
     */
    private boolean isVisible(Assignments.Assignment item, int position) {
        final String isVisible = item.getString("HideDetail");
        return CommonUtils.isBlank(isVisible) || !isVisible.equalsIgnoreCase("true");
    }

    public Assignments.Assignment getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void setItems(List<Object> items) {
        // A null list is ignored and the current items are kept; otherwise the elements are taken
        // to be Assignments.Assignment objects.
        if (items != null) {
            this.items.clear();
            this.items.addAll((List<Assignments.Assignment>) (List<?>) items);
            notifyDataSetChanged();
        }
    }

    @Override
    public void setSelectedPosition(int selectedPosition) {
        // selectedPosition must be a valid index, because getItemAt reads the list at that
        // position.
        this.selectedPosition = selectedPosition;
        PushNotificationStateStore.selectedAssignment = getItemAt(selectedPosition);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when setItems places it at a different
        // index.
        return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Only a freshly inflated row looks up its child views; a recycled row takes them from its
        // tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.widget_list_item_courses_details,null);
            holder = new ViewHolder();

            holder.arrowView = convertView.findViewById(R.id.arrow);
            holder.badgeView = convertView.findViewById(R.id.list_read_image_id);
            holder.titleView = convertView.findViewById(R.id.courses_list_item_text1_id);
            holder.subtitleView = convertView.findViewById(R.id.courses_list_item_text2_id);
            holder.dueDateView = convertView.findViewById(R.id.courses_list_item_text3_id);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Background and activated state are set on every bind because a recycled row may still
        // carry another row's selection.
        int bc = isTablet ? R.drawable.selector_tablet_events_list_item :  R.drawable.selector_events_list_item;
        convertView.setBackgroundResource(bc);
        convertView.setActivated(selectedPosition == position);

        if ( Style.hasThemeColor() ) {
            holder.arrowView.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
        }

        final Assignments.Assignment item = getItemAt(position);

        // Reset to visible first, since a recycled row may have been hidden for an earlier item.
        holder.arrowView.setVisibility(View.VISIBLE);
        if ( !isVisible(item, position) ) {
            holder.arrowView.setVisibility(View.GONE);
        }
        
        if ( holder.badgeView != null ) {
            Drawable counter = context.getResources().getDrawable(R.drawable.count_shape);
            counter.setColorFilter(Style.getModuleBadgeBackgroundColor(context), PorterDuff.Mode.SRC_IN);
            holder.badgeView.setBackgroundDrawable(counter);
            holder.badgeView
                .setShadowLayer(0.1f, 0, 0, Style.getTextModuleIconShadowColor(context));
        }

        // The key is swapped for its value in the viewed map; a blank key, or one absent from the
        // map, leaves the value blank and the badge showing.
        String notificationID = item.getString("AssignmentKey");
        if ( !CommonUtils.isBlank(notificationID) ) {
            Map<String, String> map = PushNotificationStateStore.getViewedMapNotifications(context);
            notificationID = map.get(notificationID);
        }
        // an assignment found in the viewed map has already been read, so no badge
        if ( !CommonUtils.isBlank(notificationID) ) {
            holder.badgeView.setVisibility(View.GONE);
        } else {
            holder.badgeView.setVisibility(View.VISIBLE);
        }

        // Name
        holder.titleView.setText(item.getTitle());

        // Description
        String description = item.getDescription();
        // The subtitle is cleared when the description is blank.
        if (!CommonUtils.isBlank(description)) {
            try {
                // Uses the platform default encoding, so "Lab%201+notes" becomes "Lab 1 notes"; if
                // decoding throws, the undecoded text is kept.
                description = URLDecoder.decode(description);
            } catch (Exception e) {
                Log.w("CampusApp", "AssignmentsFragment.getView() URLDecoder.decode exception:" + e.getMessage());
            }
            
            try {
                // The folder and attachments key strings from resources are swapped for their
                // display labels; any failure leaves the description as it was.
                String folderKey = context.getString(R.string.folder_key_string);
                String attachmentsKey = context.getString(R.string.attachments_key_string);
                if (description.indexOf(folderKey) > -1) {
                    description = description.replace(folderKey, context.getString(R.string.folder_string));
                }
                if (description.indexOf(attachmentsKey) > -1) {
                    description =
                        description.replace(attachmentsKey, context.getString(R.string.attachments_string));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Bold spans are turned into colored font spans before the HTML is rendered; if
                // rendering throws, the subtitle is emptied.
                description = description.replace("<strong>", "<font color=\"#" + "939393" + "\">");
                description = description.replace("</strong>", "</font>");
                holder.subtitleView.setText(Html.fromHtml(description));
            } catch (Exception e) {
                holder.subtitleView.setText(Html.fromHtml(""));
            }
        } else {
            holder.subtitleView.setText("");
        }

        // Due Date
        holder.dueDateView.setVisibility(View.VISIBLE);
        String dueDate = item.getString("DueDate");
        long dueDateLong = item.getLong("DueDateLong");
        // No due date is shown when the numeric value is not positive and the text is null or the
        // literal "null".
        if ( (dueDateLong <= 0) && (dueDate == null || dueDate.equals("null"))) {
            holder.dueDateView.setText("");
        }
        else {
            // A zero numeric date falls back to parsing the text; if that also yields 0, the due
            // label is shown with nothing after it.
            if ( dueDateLong == 0 ) {
                dueDateLong = DateParser.parseDate(dueDate);
            }

            String dueDateString;
            if (dueDateLong == 0) {
                dueDateString = "";
            } else {
                dueDateString =
                    CommonUtil.formatGmtDate("MMM dd, yyyy hh:mm a z", dueDateLong);
            }
            holder.dueDateView.setText(context.getString(R.string.due_string)
                + ":" + " " + dueDateString);
        }

        bindFragmentItem(fragment, convertView, item);
        return convertView;
    }

    private class ViewHolder {
        TextView badgeView;
        ImageView arrowView;
        TextView titleView;
        TextView subtitleView;
        TextView dueDateView;
    }
}
