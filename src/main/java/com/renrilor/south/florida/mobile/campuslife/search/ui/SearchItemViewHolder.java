/*
 * Binds a SearchItem to a row with a tinted radio button and a label that is bold when the item is
 * selected. Tapping the row checks the radio, and each checked change writes item.selected and
 * posts a SelectedModelEvent carrying the item on the default EventBus.
 */
package com.renrilor.south.florida.mobile.campuslife.search.ui;

import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.search.model.SearchItem;

import org.greenrobot.eventbus.EventBus;

public class SearchItemViewHolder extends BaseViewHolder<SearchItem>{

    private SearchItem item;
    /**
     * Fires on both checking and unchecking, and posts an event either way.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = (v, selected) -> {
        item.selected = selected;
        EventBus.getDefault().post(new SelectedModelEvent(){{
            this.model = item;
        }});
    };
    private final TextView descriptionView;
    private AppCompatRadioButton radioButton;

    public SearchItemViewHolder(View view) {
        super(view);
        radioButton = view.findViewById(R.id.radioButton);
        descriptionView = (TextView) view.findViewById(R.id.description);
    }

    private void updateStyle(SearchItem item) {
        int style = item.selected ? Typeface.BOLD : Typeface.NORMAL;
        descriptionView.setTypeface(null, style);
    }

    @Override
    public void bindItem(SearchItem item) {
        // Checking a radio that is already checked raises no change, so a second tap does nothing.
        this.itemView.setOnClickListener(v -> radioButton.setChecked(true));
        this.item = item;
        ThemeTint.tintRadioButton(radioButton, item.color, item.color);
        // Set before the listener is attached, so binding a row does not post an event.
        radioButton.setChecked(item.selected);
        radioButton.setOnCheckedChangeListener(checkedListener);
        updateStyle(item);
        descriptionView.setText(item.description);
    }

    @Override
    public void clearData() {
        // Detaching the listener keeps a recycled holder from posting for its old item.
        radioButton.setOnCheckedChangeListener(null);
        descriptionView.setTypeface(null, Typeface.NORMAL);
    }

    public static class SelectedModelEvent {
        public SearchItem model;
    }
}
