package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.courses.VCard.VCardEntry;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.common.IconResult;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ItemLabels;
import com.renrilor.south.florida.mobile.campuslife.tasks.DiningHallTask;

import java.util.ArrayList;
import java.util.List;

/**
 * List of dining halls with a state icon each. allItems holds the halls; the shown ones
 * (visibleItems) are those whose name contains the screen's search text (ItemLabels.getSubtitle;
 * ItemLabels.getIconResId gives the selected day). A row is tagged with its hall and clicks go to
 * the screen. Built with a list and its header view, the adapter keeps the header text
 * (getHeaderText) up to date.
 */
public class FacilityAdapter extends BaseAdapter {

    /**
     * Public and assignable. A direct assignment is filtered only at the next
     * notifyDataSetChanged, which updateItems does.
     */
    public VCardEntry[] allItems = new VCardEntry[0];
    protected VCardEntry[] visibleItems = new VCardEntry[0];

    private Context context;
    private View.OnClickListener clickListener;
    private ItemLabels labels;
    private View[] views;

    public FacilityAdapter(Context context, View.OnClickListener clickListener, ItemLabels labels, VCardEntry[] items) {
        this.context = context;
        this.clickListener = clickListener;
        this.labels = labels;
        // Null becomes an empty array, so the counts are 0 rather than failing.
        this.allItems = (items == null) ? new VCardEntry[0] : items;
        filterVisible();
    }

    /**
     * views: the list this adapter fills and its header.
     */
    public FacilityAdapter(Context context, View.OnClickListener clickListener, ItemLabels labels, View[] views) {
        this.context = context;
        this.clickListener = clickListener;
        this.labels = labels;
        this.views = views;
    }

    /**
     * The header text for count shown halls; null leaves the header as it is.
     */
    protected String getHeaderText(int count) {
        return null;
    }

    /**
     * The state icon of a shown hall: an open meal of the day, else closed.
     */
    protected IconResult getItemIcon(int position) {
        // labels.getIconResId() is the selected day here. With no open meal, the closed icon is
        // shown. The row draws icon.column as the drawable.
        IconResult result = DiningHallTask.findOpenMeal(visibleItems[position], labels.getIconResId());
        return (result == null) ? new IconResult(R.drawable.icon_closed, 1) : result;
    }

    public void updateItems(VCardEntry[] items) {
        this.allItems = (items == null) ? new VCardEntry[0] : items;
        notifyDataSetChanged();
    }

    /**
     * The halls of items that serve a meal on the day dayOffset days from today.
     */
    public List<VCardEntry> collectMatchingItems(VCardEntry[] items, int dayOffset) {
        List<VCardEntry> result = new ArrayList<VCardEntry>();
        if (items == null) {
            return result;
        }
        for (VCardEntry hall : items) {
            if (hall == null) {
                continue;
            }
            // A hall matches if any one of the three meal keys exists for that day.
            if (DiningHallTask.findMealOptionKey("X-DH-BREAKFAST", hall, dayOffset) != null
                    || DiningHallTask.findMealOptionKey("X-DH-LUNCH", hall, dayOffset) != null
                    || DiningHallTask.findMealOptionKey("X-DH-DINNER", hall, dayOffset) != null) {
                result.add(hall);
            }
        }
        return result;
    }

    /**
     * The halls that have an open meal (iconResId R.drawable.icon_open) or a restricted meal
     * (R.drawable.icon_restricted) now on the selected day.
     */
    public VCardEntry[] filterByType(List<VCardEntry> halls, int iconResId) {
        List<VCardEntry> result = new ArrayList<VCardEntry>();
        int day = labels.getIconResId();
        for (VCardEntry hall : halls) {
            // Only icon_restricted uses the restricted lookup. Any other iconResId uses the open
            // lookup. A hall is kept only when the found meal's icon equals iconResId exactly.
            IconResult meal = (iconResId == R.drawable.icon_restricted)
                    ? DiningHallTask.findRestrictedMeal(hall, day)
                    : DiningHallTask.findOpenMeal(hall, day);
            if (meal != null && meal.column == iconResId) {
                result.add(hall);
            }
        }
        return result.toArray(new VCardEntry[0]);
    }

    private void filterVisible() {
        String query = labels.getSubtitle();
        // A blank query shows allItems itself, not a copy.
        if (CommonUtils.isBlank(query)) {
            visibleItems = allItems;
            return;
        }
        // Matching is a case-insensitive substring test. For example, " NORTH " becomes "north"
        // and matches "North Commons". A hall with no name never matches a non-blank query.
        query = query.trim().toLowerCase();
        List<VCardEntry> shown = new ArrayList<VCardEntry>();
        for (VCardEntry hall : allItems) {
            String name = hall.getName();
            if (name != null && name.toLowerCase().contains(query)) {
                shown.add(hall);
            }
        }
        visibleItems = shown.toArray(new VCardEntry[0]);
    }

    @Override
    public void notifyDataSetChanged() {
        // Filtering first makes the header count and getCount agree with the rows the list redraws
        // after super.
        filterVisible();
        // The header is written only when views holds at least two entries and the second is a
        // TextView.
        if (views != null && views.length > 1 && views[1] instanceof TextView) {
            String header = getHeaderText(visibleItems.length);
            if (header != null) {
                ((TextView) views[1]).setText(header);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleItems.length;
    }

    @Override
    public Object getItem(int position) {
        return visibleItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.widget_facility_list_item, null);
        }
        VCardEntry hall = visibleItems[position];

        TextView nameView = (TextView) convertView.findViewById(R.id.facility_item_text1_id);
        nameView.setText(hall.getName());

        TextView campusView = (TextView) convertView.findViewById(R.id.facility_item_text2_id);
        String campus = hall.getString("X-D-CATEGORY-NAME");
        campusView.setText(campus);
        // Visibility is set on every bind because rows are recycled. A blank campus hides the
        // line.
        campusView.setVisibility(CommonUtils.isBlank(campus) ? View.GONE : View.VISIBLE);

        ImageView iconView = (ImageView) convertView.findViewById(R.id.facility_item_icon_id);
        IconResult icon = getItemIcon(position);
        iconView.setImageResource(icon.column);

        // The shared click listener finds the tapped hall through this tag.
        convertView.setTag(hall);
        convertView.setOnClickListener(clickListener);
        return convertView;
    }
}
