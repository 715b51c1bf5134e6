/*
 * Supplies a spinner of event sources. The closed spinner always shows the selected source's title
 * in the highlight color, while the drop-down lists every source and gives the selected one a
 * check mark and an accent color. The selection is an index into the sources list, set directly
 * with setSelectedIndex or by title with selectSource, and each change refreshes both views.
 * Although it extends ArrayAdapter, its rows come from its own sources list through the overridden
 * count and item lookups.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.courses.PlistDict;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.ArrayList;
import java.util.List;

public class EventSourceAdapter extends ArrayAdapter {
    private Context context;
    private List<PlistDict.Shortcut> sources = new ArrayList<PlistDict.Shortcut>();
    private int selectedIndex;
    /**
     * Read once from the action bar overflow color and used for both the text and the arrow tint
     * of the closed spinner.
     */
    private int highlightColor;

    public EventSourceAdapter(Context context) {
        super(context, 0);
        this.context = context;
        this.highlightColor = Style.getActionbarOverflowColor(context);
    }

    private String getSourceName(int position) {
        PlistDict.Shortcut source = getSource(position);
        return source != null ? source.getTitle() : "";
    }


    public PlistDict.Shortcut getSource(int position) {
        return sources.get(position);
    }

    /**
     * @param title - Selects a source given title name
     */
    public void selectSource(String title) {
        // The loop does not stop at a match, so with duplicate titles the last one wins. With no
        // match, selectedIndex keeps its old value.
        for (int i = 0; i < sources.size(); i++) {
            if (getSourceName(i).equals(title)) {
                selectedIndex = i;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the list of event sources for this adapter
     */
    public void setSources(List<PlistDict.Shortcut> sources) {
        // Keeps the caller's list itself, so later changes to that list appear at the next
        // refresh. The list must not be null, since getCount reads its size.
        this.sources = sources;
        notifyDataSetChanged();
    }

    /**
     * Sets the currently selected event source index
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sources.size();
    }

    @Override
    public Object getItem(int position) {
        return getSource(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_events_filter, null);
            vh = new ViewHolder();
            vh.textView = (TextView) convertView.findViewById(R.id.tvText);
            vh.checkView = (ImageView) convertView.findViewById(R.id.ivCheck);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        PlistDict.Shortcut source = getSource(position);
        if (source != null) {
            String text = source.getTitle();
            boolean selected = position == selectedIndex;
            vh.textView.setText(text);
            int textColor = selected ? ContextCompat.getColor(context, R.color.selected_event) : ContextCompat.getColor(context,android.R.color.black);
            vh.textView.setTextColor(textColor);
            // INVISIBLE rather than GONE keeps the check mark's space, so selected and unselected
            // titles stay aligned.
            vh.checkView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_events_source, null);
            vh = new ViewHolder();
            vh.textView = (TextView) convertView.findViewById(R.id.tvText);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // The closed view ignores position and always shows the selected source, so selectedIndex
        // must index an existing source.
        PlistDict.Shortcut source = getSource(selectedIndex);
        if (source != null) {
            String name = source.getTitle();
            vh.textView.setText(name);
            vh.textView.setTextColor(highlightColor);
            // Index 2 of the compound drawables is the end (right) drawable, which the
            // item_events_source text view must define; it is tinted to match the text.
            vh.textView.getCompoundDrawables()[2].setColorFilter(new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP));
            convertView.setId(R.id.spnEventSource);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView textView;
        ImageView checkView;
    }
}
